/*
 * Shows one mind map as a tree in a TreeView, where the user can browse it, edit single nodes,
 * export or share it as an image, or switch to the other graph views. onCreate fills an EMap
 * either from intent extras (recommended or encyclopedia content) or from MapsManager by _id.
 * displayMap then parses the content into a JSON tree, records its depth in maxLevel and hands the
 * map to the view. The view calls back here for node taps, edit requests and bitmap saving, and
 * the public updateGraph splices an edited node back into the content, saves it and redraws.
 */
package com.pelredor.whatson.easymindmap;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

import com.pelredor.whatson.easymindmap.dialog.DialogEditNode;
import com.pelredor.whatson.easymindmap.dialog.DialogUrls;
import com.pelredor.whatson.easymindmap.interfaces.OnNodeClick;
import com.pelredor.whatson.easymindmap.interfaces.OnSavingBitmap;
import com.pelredor.whatson.easymindmap.models.EMap;
import com.pelredor.whatson.easymindmap.utils.MapsManager;
import com.pelredor.whatson.easymindmap.utils.Structure;
import com.pelredor.whatson.easymindmap.utils.Utils;
import com.pelredor.whatson.easymindmap.view.TreeView;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphTreeActivity extends GraphBaseActivity implements OnNodeClick, OnSavingBitmap {
	
	TreeView trv;
	/**
	 * Deepest named node level, with the root at 0; it stays -1 until displayMap runs. Volume-key
	 * zooming works only when it is above 0.
	 */
	int maxLevel = -1;
	MapsManager maps_manager = new MapsManager();
	EMap map;
	/**
	 * Set by onEdit when it opens an edit dialog, so further edit requests are ignored; only
	 * setLock clears it.
	 */
	private boolean lock;
	int treeColorId;
	DialogUrls dialogUrls = new DialogUrls();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayUseLogoEnabled(false);
			ab.setHomeButtonEnabled(true);
			ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_trans_bar));
			ab.setTitle(R.string.page_title_map);
		}
        
		map = new EMap();
		Bundle bundle = getIntent().getExtras();
		if(bundle.containsKey("recommended") || bundle.containsKey("encyclopedia")){
			
			// Without MULTILINE, ^ and $ only match the whole input, so content that is nothing
			// but whitespace becomes empty and any other content is kept unchanged.
			map.content = bundle.getString("cont").replaceAll("^\\s*$", "");
			map.title = bundle.getString("title");
			map.recommended = true;
			invalidateOptionsMenu();
		}else{
			map._id = getIntent().getIntExtra("_id", -1);
			if(map._id == -1) return;
			map = maps_manager.getMapById(map._id);
			map.edit_mode = bundle.containsKey("isEdit");
		}
		treeColorId = app.getInt(R.string.key_tree_color_id);
		setContentView(R.layout.activity_tree);
		trv = (TreeView) findViewById(R.id.trd);
		trv.setOnNodeClickListener(this);
		trv.setOnSavingBitmap(this);
		displayMap();
		trv.setVisibleLevel(maxLevel, false);
	}
	
	/**
	 * Walks the tree depth first and raises maxLevel to the level of every node that has a name; a
	 * node whose name is null is skipped along with its children. Example: a root with one child
	 * that has one child gives levels 0, 1 and 2, so maxLevel becomes 2.
	 */
	private void setMaxLevel(JSONObject json, int level) throws JSONException{
		if(!json.isNull("name")){
			maxLevel = Math.max(maxLevel, level);
			JSONArray jarr = json.getJSONArray("child");
			int len = jarr.length();
			for(int i = 0; i < len; i++){
				JSONObject child = jarr.getJSONObject(i);
				setMaxLevel(child, level + 1);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		// A recommended map always gets this menu, even when edit_mode is set; otherwise the menu
		// follows edit_mode, which action_edit and action_browse toggle before invalidating.
		if(map.recommended){
			inflater.inflate(R.menu.graph_push_edit, menu);
		}else if(map.edit_mode){
			inflater.inflate(R.menu.graph_edit, menu);
		}else{
			inflater.inflate(R.menu.tree_display, menu);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		Bundle bundle;
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			break;
		case R.id.action_save:
			intent = new Intent(GraphTreeActivity.this, SubmitActivity.class);
			bundle = new Bundle();
			bundle.putInt("type", SubmitActivity.FLAG_SAVE_REC);
			bundle.putString("title", map.title);
			bundle.putString("content", map.content);
			bundle.putInt("gmode", 1);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
			break;
		case R.id.action_export_img:
			trv.saveAsBitmap(false);
			break;
		case R.id.action_share:
			trv.saveAsBitmap(true);
			break;
		case R.id.action_graph_step:
			intent = new Intent(GraphTreeActivity.this, GraphStepsActivity.class);
			bundle = new Bundle();
			bundle.putInt("_id", map._id);
			// A recommended map is not loaded by id here, so its title and text are passed in the
			// extras, with the text under the key cont.
			if(map.recommended){
				bundle.putBoolean("recommended", true);
				bundle.putString("title", map.title);
				bundle.putString("cont", map.content);
			}
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
			break;
		case R.id.action_graph_listicle:
			intent = new Intent(GraphTreeActivity.this, GraphListicleActivity.class);
			bundle = new Bundle();
			bundle.putInt("_id", map._id);
			if(map.recommended){
				bundle.putBoolean("recommended", true);
				bundle.putString("title", map.title);
				bundle.putString("cont", map.content);
			}
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
			break;
		case R.id.action_edit:
			map.edit_mode = true;
			invalidateOptionsMenu();
			ActionBar ab = getActionBar();
			if (ab != null) {
				ab.setTitle(R.string.page_title_map_edit_mode);
			}
			break;
		case R.id.action_browse:
			map.edit_mode = false;
			invalidateOptionsMenu();
			ab = getActionBar();
			if (ab != null) {
				ab.setTitle(R.string.page_title_map);
			}
			break;
		case R.id.action_graph_fdg:
			intent = new Intent(GraphTreeActivity.this, GraphForceDirectedActivity.class);
			bundle = new Bundle();
			bundle.putInt("_id", map._id);
			if(map.recommended){
				bundle.putBoolean("recommended", true);
				bundle.putString("title", map.title);
				bundle.putString("cont", map.content);
			}
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int level;
		// Example with maxLevel 3: volume up from 2 shows level 1 and stays at 1 on a further
		// press; volume down from 3 asks for 4, which is above maxLevel, so the key is consumed
		// and nothing changes.
		if(maxLevel > 0){
			switch(keyCode){
			case KeyEvent.KEYCODE_VOLUME_UP:
				level = trv.getVisibleLevel();
				level--;
				if(level < 1){
					level = 1;
				}
				trv.setVisibleLevel(level, true);
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				level = trv.getVisibleLevel();
				level++;
				if(level > maxLevel){
					return true;
				}
				trv.setVisibleLevel(level, true);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSaveStart() {
		dialogLoading.show(fm, "dialog");
	}

	@Override
	public void onSaveEnd(File bmFile, boolean isSaveToShare) {
		dialogLoading.dismiss();
		// isSaveToShare is the flag given to saveAsBitmap: true from action_share, false from
		// action_export_img.
		Utils.getInstance().shareImg(GraphTreeActivity.this, bmFile, isSaveToShare);
	}

	@Override
	public void onSaveFailed() {
		dialogLoading.dismiss();
		Utils.getInstance().makeToast(R.string.feedback_out_of_memory);
	}

	@Override
	public void callBack(String word, int id, String url) {
		// Links open only in browse mode. The url may hold several addresses separated by
		// whitespace: a single one opens directly, and several are offered in a dialog.
		if(map.edit_mode || url.equals("")) return;
		String []group = url.split("\\s+");
		if(group.length == 1){
			openWebPage(url);
		}else if(group.length > 1){
			dialogUrls.setUrls(group);
			dialogUrls.show(fm, "dialog");
		}
	}

	@Override
	public void onEdit(int start) {
		// start is an offset into map.content; -1 means the beginning, and anything lower is
		// ignored.
		if(start < -1) return;
		if(start == -1) start = 0;
		if(map.edit_mode && !lock){
			lock = true;
			String temp = map.content.substring(start);
			// Full-width marks become '!', and a trailing '!' lets the lookahead also close the
			// last node. The match is a run of '!' plus the text up to the next '!'. Example:
			// content "!A!!B" with start 2 gives "!!B!", so the node is "!!B"; with no match node
			// stays empty.
			temp = temp.replaceAll("！", "!");
			temp = temp.replaceAll("\n", "");
			temp += "!";
			Pattern p = Pattern.compile("!!*[^!]+(?=!)");
			Matcher m = p.matcher(temp);
			String node = "";
			
			while(m.find()){
				node = m.group();
				break;
			}
			DialogEditNode dialogEditNode = new DialogEditNode();
			Bundle args = new Bundle();
			args.putString("node", node);
			args.putInt("start", start);
			args.putString("full", map.content);
			args.putString("title", map.title);
			dialogEditNode.setArguments(args);
			dialogEditNode.show(fm, "DialogEditNode");
		}
	}

	public void setLock(boolean locked) {
		lock = locked;
	}

	public void updateGraph(String node, int start, int end, String cont, String title) {
		// Replaces the inclusive range start..end of cont with node: end is raised by one for
		// substring and clamped to the length. Example: cont "!A!!B", start 0, end 1, node "!X"
		// gives "" + "!X" + "!!B" = "!X!!B".
		if(start >= end) return;
		if((end + 1) > cont.length()){
			end = cont.length();
		}else{
			end++;
		}
		String temp[] = new String[2];
		temp[0] = cont.substring(0, start);
		temp[1] = cont.substring(end, cont.length());
		String newcont = temp[0] + node + temp[1];
		map.content = newcont.replaceAll("\n", "");
		map.title = title;
		try {
			maps_manager.updateMap(map);
			// Re-reads the saved map by _id so the redraw shows the stored version.
			map = maps_manager.getMapById(map._id);
			map.edit_mode = true;
			displayMap();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void displayMap(){
		try {
			String jsonStr = Structure.structurelizeData(map.content, map.title).toString();
			JSONObject j = new JSONObject(jsonStr);
			maxLevel = -1;
			setMaxLevel(j, 0);
			// trv is still null if onCreate returned before setContentView, so only maxLevel is
			// updated then.
			if (trv != null) trv.renew(map);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
