/*
 * Non-cancellable dialog that takes a connection code of 6 or 12 digits and hands it, together
 * with the mode, to OptionsActivity.verifyConnection. The field starts with the string saved under
 * key_local_ip when one exists. OK validates the trimmed text: a bad code shows a toast and keeps
 * the dialog open, and a good one is sent and the dialog closes.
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
import com.pelredor.whatson.easymindmap.utils.Utils;

/**
 * @Description 输入连接码的对话框（6或者12位数字的连接码）
 */
public class DialogConnectionCode extends DialogFragment implements View.OnClickListener {
    EditText et_input;
    /**
     * Values for mode; it stays -1 when no "mode" argument was given.
     */
    public static final int EXPORT = 0;
    public static final int IMPORT = 1;
    int mode = -1;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.MDialog);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.dialog_connection_code, null, false);
        et_input = (EditText) v.findViewById(R.id.et_input);

        dialog.setContentView(v);
        dialog.setCancelable(false);
        dialog.setTitle(R.string.dialog_title_connection_code);

        //按钮
        v.findViewById(R.id.btn_ok).setOnClickListener(this);
        v.findViewById(R.id.btn_cancel).setOnClickListener(this);

        //读取已保存的IP地址
        String ip = ((App) getActivity().getApplicationContext()).getStr(R.string.key_local_ip);
        if (!ip.equals("")) {
            et_input.setText(ip);
        }

        return dialog;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args == null) return;

        if (args.containsKey("mode")) {
            mode = args.getInt("mode");
        }
    }

    private boolean validate() {
        String s = et_input.getText().toString().trim();
        // Whole-string match after trimming: " 123456 " and "123456789012" pass, while "12345" and
        // "1234567" fail.
        if (!s.matches("\\d{6}") && !s.matches("\\d{12}")) {
            Utils.getInstance().makeToast(R.string.feedback_wrong_connection_code);
            return false;
        } else return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                if (validate()) {
                    Activity ac = getActivity();
                    // The trimmed text is read again here; once the code is valid the dialog
                    // closes whatever the host type.
                    if (ac instanceof OptionsActivity) {
                        ((OptionsActivity) ac).verifyConnection(et_input.getText().toString().trim(),
                                mode);
                    }
                    dismiss();
                }
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }
}
