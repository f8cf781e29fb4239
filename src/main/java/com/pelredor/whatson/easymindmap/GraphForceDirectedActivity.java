/*
 * Shows one mind map as a force-directed graph in an EasyRView and lets the user browse or edit
 * it, save or clear its node layout, export or share it as an image, or switch to other graph
 * views. The map comes from the database by "_id", or straight from the intent's "cont" and
 * "title" extras for recommended or encyclopedia content. onCreate turns the content into a JSON
 * tree to find the deepest level, which bounds how far the volume keys can expand the visible
 * levels. Node taps either open the node's links or, in edit mode, open DialogEditNode on the node
 * text at a given offset; the dialog's result comes back through updateGraph, which splices the
 * edited text into the content, stores it and redraws. The menu is rebuilt from isEditMode and the
 * saved layout on each invalidateOptionsMenu call.
 */
package com.pelredor.whatson.easymindmap;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.pelredor.whatson.easymindmap.dialog.DialogEditNode;
import com.pelredor.whatson.easymindmap.dialog.DialogUrls;
import com.pelredor.whatson.easymindmap.interfaces.OnNodeClick;
import com.pelredor.whatson.easymindmap.interfaces.OnSavingBitmap;
import com.pelredor.whatson.easymindmap.models.EMap;
import com.pelredor.whatson.easymindmap.utils.MapsManager;
import com.pelredor.whatson.easymindmap.utils.Structure;
import com.pelredor.whatson.easymindmap.utils.Utils;
import com.pelredor.whatson.easymindmap.view.EasyRView;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphForceDirectedActivity extends GraphBaseActivity implements OnNodeClick, OnSavingBitmap {
	EasyRView erv;
	/**
	 * Set when an edit dialog opens so a second tap cannot open another; cleared from outside
	 * through setLock.
	 */
	boolean lock;
	DialogUrls dialogUrls = new DialogUrls();
	boolean isEditMode;

	EMap map;
	MapsManager maps_manager = new MapsManager();

	/**
	 * Deepest node level found by setMaxLevel, root at 0; stays -1 if the tree has no named root.
	 */
	int maxLevel = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		ActionBar ab = getActionBar();
		if(ab != null){
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayUseLogoEnabled(false);
			ab.setHomeButtonEnabled(true);
			ab.setBackgroundDrawable(this.getResources()
					.getDrawable(R.drawable.bg_trans_bar));
			ab.setTitle(R.string.page_title_map);
		}
		setContentView(R.layout.activity_forcegraph);

		this.map = new EMap();
		Bundle b = this.getIntent().getExtras();
		// Content from these sources is shown from the extras; every other launch needs a valid
		// "_id" and loads the map from MapsManager.
		if (b.containsKey("recommended") || b.containsKey("encyclopedia")) {
			map.content = b.getString("cont").replaceAll("^\\s*$", ""); 
			map.title = b.getString("title");
			map.recommended = true;
		} else {
			map._id = this.getIntent().getIntExtra("_id", -1);
			if (map._id == -1) {
				return;
			}
			isEditMode = b.containsKey("isEdit");
			map = maps_manager.getMapById(map._id);
		}

		erv = (EasyRView) findViewById(R.id.erv);
		erv.initView(map);

		// Example: a root with children that have their own children gives maxLevel 2, so all
		// levels start visible.
		try {
			this.setMaxLevel(
					Structure.structurelizeData(map.content, map.title), 0);
			erv.setVisibleLevel(maxLevel);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		erv.setOnNodeClickListener(this);
		erv.setOnSavingBitmap(this);

		this.invalidateOptionsMenu();
	}

	private void clearPosition() {
		// An empty position string means no saved layout, which also makes the menu offer the save
		// action again.
		map.force_graph_position = "";
		try {
			maps_manager.updateMap(map);
			erv.updateMap(map);
			app.Tip(R.string.feedback_sucess_clear_position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Depth-first walk over "child" arrays; a node whose "name" is null stops the descent there
	 * and is not counted.
	 */
	private void setMaxLevel(JSONObject json, int level) throws JSONException {
		if (!json.isNull("name")) {
			maxLevel = Math.max(maxLevel, level);
			JSONArray jarr = json.getJSONArray("child");
			int len = jarr.length();
			for (int i = 0; i < len; i++) {
				JSONObject child = jarr.getJSONObject(i);
				setMaxLevel(child, level + 1);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Tells the view to stop its work once the activity is gone.
		if (erv != null) erv.setIsWork(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		Bundle b;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_edit:
		case R.id.action_edit_del:
			// Both the normal and the "_del" menu variants map to the same action, since the
			// displayed menu file depends on whether a layout is saved.
			isEditMode = true;
			this.invalidateOptionsMenu();
			ActionBar ab = getActionBar();
			if(ab != null){
				ab.setTitle(R.string.page_title_map_edit_mode);
			}
			break;
		case R.id.action_browse:
			isEditMode = false;
			this.invalidateOptionsMenu();
			ab = getActionBar();
			if(ab != null){
				ab.setTitle(R.string.page_title_map);
			}
			break;
		case R.id.action_save_pos:
			erv.savePosition(map._id);
			// The menu is rebuilt so it swaps between the save-layout and clear-layout variants.
			this.invalidateOptionsMenu();
			break;
		case R.id.action_del_pos:
			clearPosition();
			this.invalidateOptionsMenu();
			break;
		case R.id.action_export_img:
		case R.id.action_save_as_image_del:
			erv.saveAsBitmap(false);
			break;
		case R.id.action_share:
			erv.saveAsBitmap(true);
			break;
		case R.id.action_fdg_hide_show_text:
		case R.id.action_fdg_hide_show_text_del:
			erv.switchTextDisplay();
			break;
		case R.id.action_fdg_hide_show_num:
		case R.id.action_fdg_hide_show_num_del:
			erv.setShowNum(!erv.isShowNum());
			break;
		case R.id.action_graph_tree:
		case R.id.action_graph_tree_del:
			// Maps from content extras carry their title and content along so the target view can
			// show them without a database entry; finishing here keeps only one graph view open.
			intent = new Intent(this, GraphTreeActivity.class);
			b = new Bundle();
			b.putInt("_id", map._id);
			if (map.recommended) {
				b.putBoolean("recommended", true);
				b.putString("title", map.title);
				b.putString("cont", map.content);
			}
			intent.putExtras(b);
			this.startActivity(intent);
			this.finish();
			break;
		case R.id.action_graph_step:
		case R.id.action_graph_step_del:
			intent = new Intent(this, GraphStepsActivity.class);
			b = new Bundle();
			b.putInt("_id", map._id);
			if (map.recommended) {
				b.putBoolean("recommended", true);
				b.putString("title", map.title);
				b.putString("cont", map.content);
			}
			intent.putExtras(b);
			this.startActivity(intent);
			this.finish();
			break;
		case R.id.action_graph_listicle:
		case R.id.action_graph_listicle_del:
			intent = new Intent(this, GraphListicleActivity.class);
			b = new Bundle();
			b.putInt("_id", map._id);
			if (map.recommended) {
				b.putBoolean("recommended", true);
				b.putString("title", map.title);
				b.putString("cont", map.content);
			}
			intent.putExtras(b);
			this.startActivity(intent);
			this.finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean onPrepareOptionsPanel(View view, Menu menu) {
		// The panel is cleared and inflated again each time, choosing the edit menu or one of the
		// two display menus by whether force_graph_position holds a saved layout.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		if (isEditMode) {
			inflater.inflate(R.menu.graph_edit, menu);
		} else { 
			if (!map.force_graph_position.equals("")) {
				inflater.inflate(R.menu.fdg_display_del_pos, menu);
			} else {
				inflater.inflate(R.menu.fdg_display_save_pos, menu);
			}
		}
		return super.onPrepareOptionsPanel(view, menu);
	}

	// Volume keys change how many levels of the graph are visible
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a map deeper than its root uses the volume keys; otherwise they keep their normal
		// behavior.
		if (maxLevel > 0) {
			int level = -1;
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				// Volume up folds one level, never below 1; for example visible level 3 becomes 2.
				level = erv.getVisibleLevel() - 1;
				if (level < 1) {
					level = 1;
				}
				erv.setVisibleLevel(level);
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				level = erv.getVisibleLevel() + 1;
				// Volume down shows one more level; at maxLevel the key is consumed with no
				// change.
				if (level > maxLevel) {
					level = maxLevel;
					return true;
				}
				erv.setVisibleLevel(level);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View arg0) {
		super.onClick(arg0);
	}
 
	@Override
	public void callBack(String word, int id, String url) {
		// Taps open links only outside edit mode; several whitespace-separated URLs go to a
		// chooser dialog, a single one opens directly.
		if (!isEditMode && !url.equals("")) { 
			String[] group = url.split("\\s+");
			if (group.length == 1) { 
				openWebPage(url);
			} else if (group.length > 1) { 
				dialogUrls.setUrls(group);
				dialogUrls.show(fm, "dialog");
			}
		}
	}

	@Override
	public void onSaveStart() {
		dialogLoading.show(fm, "dialog");
	}

	@Override
	public void onSaveFailed() {
		dialogLoading.dismiss();
		app.Tip(R.string.feedback_out_of_memory);
	}

	@Override
	public void onSaveEnd(File bmFile, boolean isSaveToShare) {
		dialogLoading.dismiss();
		Utils.getInstance().shareImg(this, bmFile, isSaveToShare);
	}

	@Override
	public void onEdit(int start) {
		// Offsets below -1 are ignored and -1 is treated as the start of the content.
		if (start < -1) {
			return;
		} else if (start == -1) {
			start = 0;
		}
		if (isEditMode && !lock) { 
			lock = true;
			String temp = "";
			String node = "";
			String full = map.content;

			temp = map.content.substring(start);
			// Full-width exclamation marks are treated as node markers and line breaks are
			// dropped; the appended "!" lets the last node match the lookahead. Example:
			// "!!Child\n!!!Leaf" becomes "!!Child!!!Leaf!" and the match is "!!Child".
			temp = temp.replaceAll("！", "!").replaceAll("\n", "");
			temp += "!";

			// The node text runs from its leading "!" markers up to the next "!"
			Pattern p = Pattern.compile("!!*[^!]+(?=!)");
			Matcher m = p.matcher(temp);
			if (m.find()) {
				node = m.group();
			}

			DialogEditNode dialogEditNode = new DialogEditNode();
			Bundle args = new Bundle();
			args.putString("node", node);
			args.putInt("start", start);
			args.putString("full", full);
			args.putString("title", map.title);
			dialogEditNode.setArguments(args);
			dialogEditNode.show(fm, "DialogEditNode");
		}
	}

	public void setLock(boolean locked) {
		this.lock = locked;
	}

	public void updateGraph(String node, int start, int end, String cont,
			String title) {
		// end is the inclusive index of the node's last character, so one is added before cutting,
		// clamped to the content length. Example: content "!A!!B!!C", start 2, end 4 keeps "!A"
		// and "!!C" around the new node.
		if (start < end) { 
			if (end + 1 > cont.length()) {
				end = cont.length();
			} else {
				end += 1;
			}
			String temp[] = { cont.substring(0, start),
					cont.substring(end, cont.length()) };
			String newcont = temp[0] + node + temp[1];
			newcont = newcont.replaceAll("\n", "");
			map.content = Utils.formatCont(newcont);
			map.title = title;
			try {
				this.maps_manager.updateMap(map);
				// The map is read back after saving so the view is redrawn from the stored form.
				map = maps_manager.getMapById(map._id);
				erv.updateMap(map);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
