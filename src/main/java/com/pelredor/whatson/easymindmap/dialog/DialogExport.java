/*
 * Shows a non-cancelable dialog where the user picks an export format with a radio group, then
 * confirms or cancels. onCheckedChanged keeps formatType in step with the radio buttons. On OK,
 * formatType is read once and passed to the hosting OptionsActivity's exportMap. Under any other
 * host, OK only closes the dialog.
 */
package com.pelredor.whatson.easymindmap.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.pelredor.whatson.easymindmap.OptionsActivity;
import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.utils.Utils;

/*
 * 导出文件夹对话框，目前已经的格式有：
 * 1. 纯文本格式
 * 2. json文件
 */
public class DialogExport extends DialogFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    public static final String TAG = "DialogExport";

    /**
     * Format codes handed to exportMap: PLAIN goes with the first radio button and JSON with the
     * second.
     */
    public static final int PLAIN = 0;
    public static final int JSON = 1;

    /**
     * Defaults to JSON, so pressing OK without touching the radio group exports JSON.
     */
    int formatType = JSON;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity(), R.style.MDialog);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_exportall, null, false);
        dialog.setContentView(view);
        // Back press and outside taps are ignored, so only OK or Cancel closes it.
        dialog.setCancelable(false);
        dialog.setTitle(R.string.dialog_title_export_folder);

        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);

        RadioGroup rg = (RadioGroup) view.findViewById(R.id.rGroup);
        rg.setOnCheckedChangeListener(this);
        return dialog;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_ok:
                Activity ac = getActivity();
                if (ac instanceof OptionsActivity) {
                    ((OptionsActivity) ac).exportMap(formatType);
                }
                // Dismissed after exportMap returns, whether or not the host was an
                // OptionsActivity.
                dismiss();
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        if (checkedId == R.id.first) {
            formatType = PLAIN;
            // Choosing plain text also shows a reminder toast, while switching back to JSON shows
            // none.
            Utils.getInstance().makeToast(R.string.attach_export_remind);
        } else if (checkedId == R.id.second) {
            formatType = JSON;
        }
    }
}
