/*
 * Shows the graph modes from the map_mode string array as a list with the current mode marked, and
 * reports the chosen mode to a SubmitActivity host. The current mode arrives through setArguments
 * under "gmode". onAttach loads the mode names, onCreateDialog builds the list, and updatelist
 * turns each name into a JSON row holding its index and whether it is current. Tapping a row sets
 * the mode, shows a toast and dismisses. onDismiss then passes gmode to the host.
 */
package com.pelredor.whatson.easymindmap.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelredor.whatson.easymindmap.App;
import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.SubmitActivity;
import com.pelredor.whatson.easymindmap.adapter.SetSimpleItemAdapter;
import com.pelredor.whatson.easymindmap.dataObj.Constant;
import com.pelredor.whatson.easymindmap.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogSetGraphMode extends DialogFragment implements AdapterView.OnItemClickListener{
	public static final String TAG = "DialogSetGraphMode";
	
	String[] modes;
	ListView lv;
	SetSimpleItemAdapter adapter;
	/**
	 * Holds this default until setArguments supplies a value.
	 */
	int gmode = Constant.GRAPH_TREE;	//graph mode 0-3: radiation tree step listicle
	/**
	 * Backing list shared with the adapter. updatelist clears and refills it in place, so the
	 * adapter's reference stays valid.
	 */
	ArrayList<JSONObject> arr = new ArrayList<JSONObject>();
	App app;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		app = (App)this.getActivity().getApplicationContext();
        Dialog dialog = new Dialog(getActivity(), R.style.MDialog);

        View view =
                LayoutInflater.from(getActivity()).inflate(R.layout.dialog_set_simple_item,
                        null, false);

        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.setTitle(R.string.dialog_title_set_graph_mode);

		lv = (ListView)view.findViewById(R.id.lv);
		adapter = new SetSimpleItemAdapter(this.getActivity(), arr, R.array.map_mode);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		
		this.updatelist();
		
		return dialog;
	}
	
	private void updatelist(){
		int count =0;
		arr.clear();
		// Only the number of names matters here, since rows carry indexes rather than text. modes
		// is set in onAttach, which must have run first.
		for(String s : modes){
			JSONObject json = new JSONObject();
			try {
				json.put("item", count);
				// For example, with gmode 2 and four names, rows 0 to 3 get isCurrent false,
				// false, true, false.
				json.put("isCurrent", gmode==count);
				count ++;
				arr.add(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		modes = this.getResources().getStringArray(R.array.map_mode);
	}
	
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// This can be called before or after the view exists. The list is rebuilt now only if lv
		// is set; otherwise onCreateDialog later builds it with the new gmode.
		if(args.containsKey("gmode")){
			gmode = args.getInt("gmode");
			if(lv != null)
				this.updatelist();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String str = getString(R.string.feedback_set_graph_mode);
		// Each position maps to a constant case by case. A position outside 0 to 3 keeps the old
		// mode and toasts only the prefix.
		switch(position){
		case 0:
			gmode = Constant.GRAPH_RADIATION;
			str += getString(R.string.pr_sub_graph_mode_radiation);
			break;
		case 1:
			gmode = Constant.GRAPH_TREE;
			str += getString(R.string.pr_sub_graph_mode_tree);
			break;
		case 2:
			gmode = Constant.GRAPH_STEP;
			str += getString(R.string.pr_sub_graph_mode_step);
			break;
		case 3:
			gmode = Constant.GRAPH_LISTICLE;
			str += getString(R.string.pr_sub_graph_mode_listicle);
			break;
		}

		Utils.getInstance().makeToast(str);
		dismiss();
	}
	
    @Override
	public void onDismiss(DialogInterface dialog) {
        // Runs after the dismiss in onItemClick, so the host gets the newly picked mode.
        super.onDismiss(dialog);

        Activity ac = getActivity();
        if (ac instanceof SubmitActivity) {
        	((SubmitActivity) ac).setGmode(gmode);
        }
    }

}
