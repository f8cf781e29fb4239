/*
 * Shows a non-cancelable loading indicator: an image spun by the loading_rotate animation above a
 * fixed message. It holds no state and reacts to no input, so whoever shows it must also dismiss
 * it.
 */
package com.pelredor.whatson.easymindmap.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelredor.whatson.easymindmap.R;

/*
 * 加载中对话框
 */
public class DialogLoading extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "DialogLoading";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Uses the LoadingDialog style and sets no title, unlike the other dialogs.
        Dialog dialog = new Dialog(getActivity(), R.style.LoadingDialog);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_loading, null, false);
        dialog.setContentView(view);
        dialog.setCancelable(false);

        ImageView iv = (ImageView) view.findViewById(R.id.loading);
        Animation ani = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_rotate);

        // The animation is attached and then started, so the image rotates as soon as it is shown.
        iv.setAnimation(ani);
        iv.startAnimation(ani);

        TextView tv = (TextView) view.findViewById(R.id.info);
        // The message is always the initial-data text, and callers have no way to change it.
        tv.setText(getString(R.string.dialog_info_initial_data));
        return dialog;
    }

    @Override
    public void onClick(View v) {

    }

}
