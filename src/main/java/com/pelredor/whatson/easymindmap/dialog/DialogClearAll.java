/*
 * Confirmation dialog for wiping all data: OK closes the dialog and then calls clearAllData on the
 * host when it is an OptionsActivity, while Cancel only closes it.
 */
package com.pelredor.whatson.easymindmap.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.pelredor.whatson.easymindmap.OptionsActivity;
import com.pelredor.whatson.easymindmap.R;

public class DialogClearAll extends DialogFragment implements View.OnClickListener {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        final Dialog dialog = new Dialog(getActivity(), R.style.MDialog);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.dialog_confirm, null, false);
        dialog.setContentView(v);
        // Not cancellable, so back or an outside touch does not close it; one of the two buttons
        // must be pressed.
        dialog.setCancelable(false);
        dialog.setTitle(R.string.dialog_title_clear_all);

        //按钮
        v.findViewById(R.id.btn_ok).setOnClickListener(this);
        v.findViewById(R.id.btn_cancel).setOnClickListener(this);

        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                // Dismissed before the host check, so the dialog closes even when the host is not
                // an OptionsActivity and nothing is cleared.
                dismiss();

                Activity ac = getActivity();
                if (ac instanceof OptionsActivity) {
                    ((OptionsActivity) ac).clearAllData();
                }
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }
}
