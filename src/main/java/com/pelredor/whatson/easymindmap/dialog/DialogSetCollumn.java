/*
 * Lets the user pick how many columns a step graph uses, from 2 to 10, stored as an int in App's
 * preferences under key_collumn_of_step_graph. OK saves the picked number and tells a
 * GraphStepsActivity or StepGraphActivity host to redraw. Every click, OK or Cancel, ends with
 * dismiss.
 */
package com.pelredor.whatson.easymindmap.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.pelredor.whatson.easymindmap.App;
import com.pelredor.whatson.easymindmap.GraphStepsActivity;
import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.StepGraphActivity;

public class DialogSetCollumn extends DialogFragment implements View.OnClickListener {
	public static final String TAG = "DialogSetCollumn";

	App app;
	NumberPicker np;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		Dialog dialog = new Dialog(getActivity(), R.style.MDialog);

		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_set_collumn, null, false);

		dialog.setContentView(view);
		dialog.setCancelable(false);
		dialog.setTitle(R.string.dialog_title_set_collumn);

		np = (NumberPicker) view.findViewById(R.id.np);
		np.setMinValue(2);
		np.setMaxValue(10);
		app = (App) getActivity().getApplicationContext();
		int num = app.getInt(R.string.key_collumn_of_step_graph);
		// Clamps the stored value into the picker's range before showing it. For example, a stored
		// 0 shows as 2 and a stored 15 shows as 10.
		num = Math.max(2, num);
		num = Math.min(10, num);
		np.setValue(num);

		view.findViewById(R.id.btn_ok).setOnClickListener(this);
		view.findViewById(R.id.btn_cancel).setOnClickListener(this);

		return dialog;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			app.setInt(R.string.key_collumn_of_step_graph, np.getValue());
			Activity ac = getActivity();
			// Any other host still gets the value saved, but nothing is redrawn.
			if(ac instanceof GraphStepsActivity){
				((GraphStepsActivity)ac).updateGraph();
			} else if (ac instanceof StepGraphActivity) {
				((StepGraphActivity) ac).updateGraph();
			}
			break;
		}

		// This sits outside the switch, so Cancel and any other click also close the dialog.
		dismiss();
	}
}
