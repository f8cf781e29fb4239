/*
 * Wraps a library ColorPickerDialog in a DialogFragment, with the picker itself serving as the
 * fragment's dialog. The colour on screen is saved across recreation under "color", and whatever
 * colour the picker holds on dismiss is passed to a SetColorActivity host.
 */
package com.pelredor.whatson.easymindmap.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;

import com.pelredor.whatson.easymindmap.App;
import com.pelredor.whatson.easymindmap.SetColorActivity;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

public class DialogSetColor extends DialogFragment {
	ColorPickerDialog view;
	App app;

	/**
	 * Replaces any picker already made and starts the new one at white (#ffffff).
	 */
	public void setCtx(Context ctx){
		view = new ColorPickerDialog(ctx, Color.parseColor("#ffffff"));
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		app = (App) getActivity().getApplicationContext();
		// Made anew by the system, as on a rotation, setCtx has not run: the picker is made here
		// with the colour it held.
		if (view == null) {
			setCtx(getActivity());
			if (savedInstanceState != null)
				view.setUp(savedInstanceState.getInt("color"));
		}
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that the picker rebuilt in onCreateDialog can start from the colour shown now.
		outState.putInt("color", view.getColor());
	}
	
    @Override
	public ColorPickerDialog getDialog() {
		return view;
	}

	@Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        Activity ac = getActivity();
        if (ac instanceof SetColorActivity) {
            ((SetColorActivity) ac).updateColor(view.getColor());
        }
    }

}
