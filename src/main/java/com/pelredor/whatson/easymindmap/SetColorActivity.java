/*
 * Shows one list row per colour slot and lets the user change or reset them. Each row is a JSON
 * object whose "name" comes from the menu_color string array and whose "color" comes from the
 * comma-separated key_color_set preference. One extra final row with an empty colour acts as the
 * reset entry. Tapping a normal row records its position in itemId and opens a DialogSetColor
 * preloaded with that colour. updateColor then writes the picked colour into that row, refreshes
 * the list and saves every row's colour back to the preference.
 */
package com.pelredor.whatson.easymindmap;

import android.app.ActionBar;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelredor.whatson.easymindmap.adapter.ColorSetAdapter;
import com.pelredor.whatson.easymindmap.dialog.DialogSetColor;
import com.pelredor.whatson.easymindmap.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SetColorActivity extends BaseFragmentActivity implements
		AdapterView.OnItemClickListener{
	ListView lv;
	ColorSetAdapter adapter;
	
	
	/**
	 * Backing list shared with the adapter; it is cleared and refilled in place so the adapter
	 * keeps the same reference.
	 */
	ArrayList<JSONObject> arr = new ArrayList<>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = getActionBar();
		if(ab != null){
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayUseLogoEnabled(false);
			ab.setHomeButtonEnabled(true);
			ab.setIcon(R.drawable.logo48);
			ab.setTitle(R.string.page_title_color);
		}
		setContentView(R.layout.activity_set_color);
		
		// The adapter must exist before setView, which attaches it and calls updateData, which
		// notifies it.
		adapter = new ColorSetAdapter(this, arr);
		setView();
		
		// A picker shown again after a rotation writes into the row it was opened for.
		if(savedInstanceState != null)
			itemId = savedInstanceState.getInt("itemId");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("itemId", itemId);
	}
	
	private void updateData(){
		arr.clear();
		String[] names = getResources().getStringArray(R.array.menu_color);
		String[] colors = app.getStr(R.string.key_color_set).split(",");
		
		try {
			int len = colors.length;
			// Runs one step past the stored colours to add the trailing reset row with an empty
			// colour; with three stored colours, rows 0–2 get them and row 3 gets "".
			for(int i = 0; i < len + 1; i++){
				JSONObject json = new JSONObject();
				json.put("name", names[i]);
				if(i < len)
					json.put("color", colors[i]);
				else
					json.put("color", "");
				arr.add(json);
			}
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	
	private void setView() {
		lv = (ListView) findViewById(R.id.lv);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		updateData();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
            	finish();
            	break;
            default:
            	break;
        }
        return super.onOptionsItemSelected(item);
    }



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The last row is the reset entry: it passes an empty set to recoverColorSet and reloads
		// the rows from the preference.
		if(position == parent.getCount() -1){
			Utils.getInstance().recoverColorSet("");
			updateData();
		} else {
			itemId = position;
			
			if(dialogColor == null)
				dialogColor = new DialogSetColor();
	        dialogColor.setCtx(this);
			dialogColor.show(fm, "dialog");
			
			JSONObject object = arr.get(position);
			try {
				// Only normal rows reach this point, so the empty colour of the reset row is never
				// parsed here.
				int color = Color.parseColor(object.getString("color"));
				dialogColor.getDialog().setUp(color);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	DialogSetColor dialogColor;
	/**
	 * Position of the row being edited; updateColor writes into this row.
	 */
	int itemId;
	
	public void updateColor(int color) {  
		// Drops the alpha byte from the eight-digit hex form, so 0xFF3366CC becomes "ff3366cc" and
		// then "#3366cc".
		String hex = Integer.toHexString(color).substring(2);
		hex = "#" + hex;
		JSONObject object = arr.get(itemId);
		try {
			object.put("color", hex);
			adapter.notifyDataSetChanged();
			
			String colorSet = "";
			// Joins every row's colour, including the reset row's empty one, so colours #111111,
			// #222222 and "" give "#111111,#222222,"; String.split drops the trailing empty piece
			// when the preference is read back.
			for(JSONObject j : arr){
				if(colorSet.equals(""))
					colorSet = j.getString("color");
				else
					colorSet += "," + j.getString("color");
					
			}
			app.setStr(R.string.key_color_set, colorSet);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		

	}
}
