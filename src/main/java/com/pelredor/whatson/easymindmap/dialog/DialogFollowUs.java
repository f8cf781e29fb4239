/*
 * Shows a titled, non-cancelable dialog from the dialog_follow_us layout, with no listeners wired
 * in this class.
 */
package com.pelredor.whatson.easymindmap.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.pelredor.whatson.easymindmap.R;

/*
 * 关注我们对话框
 */
public class DialogFollowUs extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The superclass builds its default dialog, which is then discarded; the custom-styled one
        // below is returned instead.
        super.onCreateDialog(savedInstanceState);

        Dialog dialog = new Dialog(getActivity(), R.style.MDialog);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_follow_us, null, false);

        dialog.setContentView(view);
        // Back press and outside taps do not close it.
        dialog.setCancelable(false);
        dialog.setTitle(R.string.dialog_title_follow_us);

        return dialog;
    }

}
