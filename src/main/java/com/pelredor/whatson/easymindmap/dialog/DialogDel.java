/*
 * Delete confirmation whose OK depends on the host. In MainActivity it calls delFolder; in
 * MapListActivity, SearchActivity and RemindsActivity it reports the stored id and position to the
 * listener set with setOnDelDialogConfirm. Cancel only closes it, and on any other host neither
 * button does anything. newInstance stores id and position in the arguments bundle, and the
 * overridden setArguments copies them into fields.
 */
package com.pelredor.whatson.easymindmap.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.pelredor.whatson.easymindmap.MainActivity;
import com.pelredor.whatson.easymindmap.MapListActivity;
import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.RemindsActivity;
import com.pelredor.whatson.easymindmap.SearchActivity;

/**
 * @Description 确认删除的提醒框
 */
public class DialogDel extends DialogFragment implements View.OnClickListener {
    //interface
    private OnDelDialogConfirm onDelDialogConfirm;

    //data
    private int id;
    /**
     * Both id and position default to 0 when the matching key is absent from the arguments.
     */
    private int position;

    /**
     * Position goes under the key "arg1", which setArguments reads back; renaming a key means
     * changing both places.
     */
    public static DialogDel newInstance(int id, int position) {
        DialogDel dialog_del = new DialogDel();

        Bundle b = new Bundle();
        b.putInt("id", id);
        b.putInt("arg1", position);
        dialog_del.setArguments(b);//必须通过bundle在dialog被重新装载时把参数传进去

        return dialog_del;
    }


    @Override
    public void onClick(View v) {
        Activity ac = getActivity();

        // This branch closes with dismissAllowingStateLoss, which does not throw if the host has
        // already saved its state; the plain dismiss used below does throw in that case.
        if (ac instanceof MainActivity) {
            switch (v.getId()) {
                case R.id.btn_ok:
                    ((MainActivity) ac).delFolder();
                    dismissAllowingStateLoss();
                    break;
                case R.id.btn_cancel:
                    dismissAllowingStateLoss();
                    break;
            }
        } else if (ac instanceof MapListActivity) {
            switch (v.getId()) {
                case R.id.btn_ok:
                    // The listener must be set through setOnDelDialogConfirm before OK is tapped;
                    // it is a plain field, not part of the arguments.
                    onDelDialogConfirm.onDelDialogConfirm(id, position);
                    dismiss();
                    break;
                case R.id.btn_cancel:
                    dismiss();
                    break;
            }
        } else if (ac instanceof SearchActivity || ac instanceof RemindsActivity) {
            switch (v.getId()) {
                case R.id.btn_ok:
                    onDelDialogConfirm.onDelDialogConfirm(id, position);
                    dismiss();
                    break;
                case R.id.btn_cancel:
                    dismiss();
                    break;
            }
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Reads the bundle just stored by super rather than args directly.
        Bundle b = getArguments();
        if (b.containsKey("id"))
            id = b.getInt("id");
        if (b.containsKey("arg1"))
            position = b.getInt("arg1");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        final Dialog dialog = new Dialog(getActivity(), R.style.MDialog);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.dialog_confirm, null, false);
        dialog.setContentView(v);
        dialog.setCancelable(false);
        dialog.setTitle(R.string.dialog_title_del);

        //按钮
        v.findViewById(R.id.btn_ok).setOnClickListener(this);
        v.findViewById(R.id.btn_cancel).setOnClickListener(this);

        return dialog;
    }

    /**
     * Receives the id and position given to newInstance when the user confirms.
     */
    public interface OnDelDialogConfirm {
        void onDelDialogConfirm(int id, int position);

        void onDelDialogCancel(int id);
    }

    //setter
    public void setOnDelDialogConfirm(OnDelDialogConfirm onDelDialogConfirm) {
        this.onDelDialogConfirm = onDelDialogConfirm;
    }
}
