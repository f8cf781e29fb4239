/*
 * Asks for the title of an existing map and offers every title stored in the my_map table as
 * autocomplete suggestions. getTitles reads the whole title column through the DBManager singleton
 * once, when the dialog is built. On OK the dialog closes first, then the trimmed text is checked,
 * and an empty title produces a toast; Cancel just closes.
 */
package com.pelredor.whatson.easymindmap.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.SubmitActivity;
import com.pelredor.whatson.easymindmap.db.DBManager;
import com.pelredor.whatson.easymindmap.utils.Utils;

public class DialogSelectEasymap extends DialogFragment implements
		View.OnClickListener{
	public static final String TAG = "DialogSelectEasymap";

	AutoCompleteTextView actv;
	String[] titles;
	DBManager db;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.MDialog);

		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_select_easymap, null, false);
		actv = (AutoCompleteTextView) view.findViewById(R.id.actv);
		// This is null when the table has no rows. In that case no adapter is set and the field
		// offers no suggestions.
		titles = getTitles();

		if (titles != null) {
			ArrayAdapter<String> titleAdapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_dropdown_item_1line,
					titles);
			// The widget treats values below 1 as 1, so one typed character opens the suggestion
			// list.
			actv.setThreshold(0);
			actv.setAdapter(titleAdapter);
		}

		dialog.setContentView(view);
		dialog.setCancelable(false);
		dialog.setTitle(R.string.dialog_title_select_easymap);

		view.findViewById(R.id.btn_ok).setOnClickListener(this);
		view.findViewById(R.id.btn_cancel).setOnClickListener(this);

		return dialog;
	}

	/**
	 * Returns all titles in cursor order, or null rather than an empty array when there are no
	 * rows. The cursor is closed on both paths.
	 */
	private String[] getTitles() {
		String[] titles = null;
		DBManager db = DBManager.getInstance();
		Cursor c = db.getmDB().query("my_map", new String[]{"title"}, null, null, null, null,
				null);
		int len = c.getCount();
		if(len == 0){
			c.close();
		}else{
			// The array is sized from getCount, and the loop walks that many rows, so every slot
			// gets filled.
			titles = new String[len];
			int count = 0;
			c.moveToFirst();
			while(!c.isAfterLast()){
				titles[count] = c.getString(c.getColumnIndex("title"));
				count++;
				c.moveToNext();
			}
			c.close();
		}

		return titles;
	}

	private boolean isValid(String str){
		boolean valid = true;
		
		// Only the empty string fails. The caller trims first, so whitespace-only input fails too:
		// "  " becomes "" and shows the no-title toast.
		if(str.equals("")){
			valid = false;
			Utils.getInstance().makeToast(R.string.feedback_no_title_input);
		}
		
		return valid;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			// The dialog is dismissed before validation, so an empty title still closes it, after
			// the toast.
			dismiss();
			
			String title = actv.getEditableText().toString().trim();
			if (isValid(title)) {
				title.replaceAll("'", "'");
				Activity ac = getActivity();
				if (ac instanceof SubmitActivity) {
				}
			}
			break;
		case R.id.btn_cancel:
			dismiss();
			break;
		}
	}
}
