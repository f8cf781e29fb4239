/*
 * Sets the app's local password. OK trims the typed text, stores it in App's preferences under
 * key_prefer_pass and, for an OptionsActivity host, passes it to setLocalPass. Cancel just closes.
 */
package com.pelredor.whatson.easymindmap.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.pelredor.whatson.easymindmap.App;
import com.pelredor.whatson.easymindmap.OptionsActivity;
import com.pelredor.whatson.easymindmap.R;

public class DialogSetPass extends DialogFragment implements
        View.OnClickListener {
    EditText et_input;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.MDialog);

        View view =
                LayoutInflater.from(getActivity()).inflate(R.layout.dialog_input,
                        null, false);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.setTitle(R.string.dialog_title_set_pass);

        et_input = (EditText) view.findViewById(R.id.et_input);
        et_input.setHint(this.getString(R.string.hint_set_pass));

        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);

        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                // The text is trimmed, so "  abc " is saved as "abc", and blank input saves an
                // empty string.
                String fillstr = et_input.getText().toString().trim();

                Activity ac = getActivity();
                App app = (App) ac.getApplicationContext();
                // Stored before the host check, so the value is saved whichever activity shows the
                // dialog.
                app.setStr(R.string.key_prefer_pass, fillstr);

                if (ac instanceof OptionsActivity) {
                    ((OptionsActivity) ac).setLocalPass(fillstr);
                }
                // OK and Cancel both close the dialog. setCancelable(false) leaves these two
                // buttons as the only way out.
                dismiss();
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }
}
