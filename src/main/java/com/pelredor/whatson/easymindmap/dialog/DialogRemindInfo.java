/*
 * Shows the current reminder time as a title line above Edit and Delete buttons. The dialog has no
 * title bar and can be closed by back press or an outside tap. The time comes from the static
 * remind_time, read when the dialog is created, so it must be set beforehand to show a value.
 */
package com.pelredor.whatson.easymindmap.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelredor.whatson.easymindmap.MapListActivity;
import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.SearchActivity;

/*
 * 提醒信息对话框
 */
public class DialogRemindInfo extends DialogFragment implements View.OnClickListener {

    /**
     * Static and public, so every instance shares it and it keeps its last value between showings;
     * empty by default, leaving only the label text.
     */
    public static String remind_time = "";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity(), R.style.MDialogNoTitle);
        View dialogview = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_remind_info, null);

        dialog.setContentView(dialogview);

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        TextView tv_title = (TextView) dialogview.findViewById(R.id.tv_title);
        // Label and time are joined directly, so any separator must come from the label string or
        // the time value.
        tv_title.setText(getString(R.string.attach_current_remind_time_is) + remind_time);

        dialogview.findViewById(R.id.btn_edit).setOnClickListener(this);
        dialogview.findViewById(R.id.btn_del).setOnClickListener(this);

        return dialog;
    }

    @Override
    public void onClick(View v) {

        Activity ac = getActivity();

        switch (v.getId()) {
            case R.id.btn_edit:
                if (!(ac instanceof MapListActivity) && ac instanceof SearchActivity) {
                }

                break;
            case R.id.btn_del:
                if (!(ac instanceof MapListActivity) && ac instanceof SearchActivity) {
                }
                break;
        }

        // Runs after the switch, so every click closes the dialog.
        dismiss();
    }
}
