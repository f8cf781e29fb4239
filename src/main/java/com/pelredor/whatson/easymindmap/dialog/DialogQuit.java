package com.pelredor.whatson.easymindmap.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.pelredor.whatson.easymindmap.R;

/**
 * @Description 退出程序的确认框
 */
public class DialogQuit extends DialogFragment implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                // MainActivity is the root of the task, so finishing it leaves the app.
                getActivity().finish();
                dismiss();
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        final Dialog dialog = new Dialog(getActivity(), R.style.MDialog);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.dialog_confirm, null, false);
        dialog.setContentView(v);
        dialog.setCancelable(false);
        dialog.setTitle(R.string.dialog_title_quit);

        //按钮
        v.findViewById(R.id.btn_ok).setOnClickListener(this);
        v.findViewById(R.id.btn_cancel).setOnClickListener(this);

        return dialog;
    }
}
