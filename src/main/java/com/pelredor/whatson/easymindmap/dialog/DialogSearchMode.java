/*
 * Lets the user choose, on a search screen, whether to match tags or titles and whether matching
 * is exact or vague. When the dialog is built, it reads both settings from the hosting
 * SearchActivity and checks the matching radio buttons. Every later change in either radio group
 * is written straight back through setSearchCont or setVague, so there is no confirm step.
 */
package com.pelredor.whatson.easymindmap.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.SearchActivity;

public class DialogSearchMode extends DialogFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener{
	public static final String TAG = "DialogSearchMode";
	
	RadioGroup typeRg;
	RadioGroup modeRg;

	RadioButton typeTag;
	RadioButton modeExact;
	RadioButton typeTitle;
	RadioButton modeVague;
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.MDialog);

        View view =
                LayoutInflater.from(getActivity())
                        .inflate(R.layout.dialog_search_options, null, false);
        
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.setTitle(R.string.dialog_title_search_options);
		
		typeRg = (RadioGroup) view.findViewById(R.id.typeGroup);
		modeRg = (RadioGroup) view.findViewById(R.id.modeGroup);
		
		// The listeners are attached before the buttons are checked below, so those initial
		// setChecked calls also fire onCheckedChanged and write the same values back to the
		// activity.
		typeRg.setOnCheckedChangeListener(this);
		modeRg.setOnCheckedChangeListener(this);
		
		typeTag = (RadioButton)view.findViewById(R.id.type_first);
		modeExact = (RadioButton)view.findViewById(R.id.mode_first);
		typeTitle = (RadioButton)view.findViewById(R.id.type_second);
		modeVague = (RadioButton)view.findViewById(R.id.mode_second);
		
        Activity ac = getActivity();
        if (ac instanceof SearchActivity) {
        	boolean isVague = ((SearchActivity) ac).isVague();
        	modeExact.setChecked(!isVague);
        	modeVague.setChecked(isVague);
        	
        	int type = ((SearchActivity) ac).getSearchCont();
        	// A stored type equal to neither constant leaves both type buttons unchecked.
        	typeTag.setChecked(type==SearchActivity.SEARCH_TAGS);
        	typeTitle.setChecked(type==SearchActivity.SEARCH_TITLE);
        }

        return dialog;
    }

    @Override
    public void onClick(View v) {

    }

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
        Activity ac = getActivity();
        if (ac instanceof SearchActivity) {
        	// The two groups are told apart by identity. For the mode group, vague is set true
        	// only when mode_second is the checked id.
        	if(group == typeRg){
        		int newType = SearchActivity.SEARCH_TAGS;
        		// Any checked id other than type_first, including -1 when the group is cleared,
        		// selects title search.
        		if(checkedId == R.id.type_first){ 
            		newType = SearchActivity.SEARCH_TAGS;
            	}else{
            		newType = SearchActivity.SEARCH_TITLE;
            	}
        		((SearchActivity) ac).setSearchCont(newType);
        	}else if(group == modeRg){
        		((SearchActivity) ac).setVague(checkedId == R.id.mode_second);
        	}
        }
	}
}
