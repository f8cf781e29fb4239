/*
 * Collects a new folder name in a non-cancelable dialog for a MainActivity host. OK passes the
 * typed text to addFolderName. Both OK and Cancel then call switchCreateFolderDialog(false, this),
 * so the host closes the dialog and this fragment never calls dismiss. Under any other host
 * neither button does anything, and the dialog stays open.
 */
package com.pelredor.whatson.easymindmap.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.pelredor.whatson.easymindmap.MainActivity;
import com.pelredor.whatson.easymindmap.R;

public class DialogInput extends DialogFragment implements View.OnClickListener {

    EditText et_input;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The superclass dialog is built and then ignored; the one created below is returned.
        super.onCreateDialog(savedInstanceState);
        Dialog dialog = new Dialog(getActivity(), R.style.MDialog);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_input, null, false);
        et_input = (EditText) view.findViewById(R.id.et_input);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.setTitle(R.string.dialog_title_create_folder);

        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);

        return dialog;
    }

    @Override
    public void onClick(View v) {

        Activity ac = getActivity();
        switch (v.getId()) {
            case R.id.btn_ok:
                if (ac instanceof MainActivity) {
                    ((MainActivity) ac).addFolderName(et_input.getText().toString());
                    ((MainActivity) ac).switchCreateFolderDialog(false, this);
                }

                break;
            case R.id.btn_cancel:
                if (ac instanceof MainActivity) {
                    ((MainActivity) ac).switchCreateFolderDialog(false, this);
                }
                break;
        }
    }
}
