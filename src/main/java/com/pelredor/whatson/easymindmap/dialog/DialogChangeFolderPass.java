/*
 * Non-cancellable dialog that changes the folder password using three fields: the old password,
 * the new one, and the new one again. On OK the host MainActivity checks the old password, and
 * then the two new entries must match. Only when both checks pass is the new password stored and
 * the dialog closed; otherwise it stays open for another try. Cancel closes it at once.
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
import com.pelredor.whatson.easymindmap.utils.Utils;

/**
 * @Description 用户修改文件夹密码的对话框
 */
public class DialogChangeFolderPass extends DialogFragment implements View.OnClickListener {
    /**
     * Bound in onCreateDialog; null until the dialog has been created.
     */
    EditText et_old;
    EditText et_new;
    EditText et_again;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.MDialog);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.dialog_change_pw, null, false);
        dialog.setContentView(v);
        dialog.setCancelable(false);
        dialog.setTitle(R.string.dialog_title_folder_pass);

        //输入框
        et_old = (EditText) v.findViewById(R.id.et_old);
        et_new = (EditText) v.findViewById(R.id.et_new1);
        et_again = (EditText) v.findViewById(R.id.et_new2);

        //按钮
        v.findViewById(R.id.btn_ok).setOnClickListener(this);
        v.findViewById(R.id.btn_cancel).setOnClickListener(this);

        return dialog;
    }

    /**
     * Compares the raw text with no trimming, so "abc" and "abc " differ and show the mismatch
     * toast; two empty fields count as equal.
     */
    private boolean isSame() {
        String newpass = et_new.getText().toString();
        String newpassagain = et_again.getText().toString();
        if (newpass.equals(newpassagain)) {
            return true;
        } else {
            Utils.getInstance().makeToast(R.string.feedback_different_pass);
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                String fillstr = et_old.getText().toString();
                Activity ac = getActivity();
                // On any other host OK does nothing. Because of the &&, isSame runs only after the
                // old password is accepted, so the mismatch toast never shows for a wrong old
                // password.
                if (ac instanceof MainActivity) {
                    //比较String不要用==
                    if (((MainActivity) ac).checkFolderPass(fillstr, false) && isSame()) { //和原来密码一样
                        ((MainActivity) ac).setFolderPass(et_new.getText().toString());
                        dismiss();
                    }
                }
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }
}
