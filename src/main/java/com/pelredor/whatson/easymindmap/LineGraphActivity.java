/*
 * Shows a map held as JSON in shared preferences through a LineView, under a see-through action
 * bar. onCreate walks the map JSON to find its deepest level, registers this activity for the
 * view's node-click and bitmap-saving callbacks, and shows every level. The volume keys then
 * narrow or widen the visible depth. The menu is rebuilt on every prepare, so the position entry's
 * label follows whether a saved position exists. The intent's "tid" picks the map row used for
 * saving or clearing the position and for switching to the tree view.
 */
package com.pelredor.whatson.easymindmap;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.pelredor.whatson.easymindmap.db.DBManager;
import com.pelredor.whatson.easymindmap.dialog.DialogUrls;
import com.pelredor.whatson.easymindmap.view.LineView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LineGraphActivity extends GraphBaseActivity implements LineView.OnNodeClick, LineView.OnSavingBitmap {

	/**
	 * Reused each time a clicked node carries more than one url.
	 */
	DialogUrls dialogUrls = new DialogUrls();
	
	/**
	 * These ids are passed to menu.add and matched in onOptionsItemSelected, whose switch also
	 * handles android.R.id.home, so they must stay distinct from it.
	 */
	static final int ITEM_IMG = 0;
	static final int ITEM_HIDE = 1;
	static final int ITEM_NUM = 2;
	static final int ITEM_TREE = 3;
	static final int ITEM_POSITION = 4;
	
	/**
	 * Stays -1 until setMaxLevel sees a named node. The root is level 0, so a root with one layer
	 * of children gives 1. Volume-key depth changes only work when this is above 0.
	 */
	int maxLevel = -1;
	LineView erv;
	int tid;
	String bmFilePath;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/**
		 * Lay the action bar over the content
		 */
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayUseLogoEnabled(false);
			ab.setHomeButtonEnabled(true);
			ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_actionbar_trans));
			ab.setTitle(R.string.page_title_map);
		}
		
		// Comes after requestFeature, because window features must be requested before content is
		// set.
		setContentView(R.layout.activity_linegraph);
		
		try {
			// On malformed JSON the error is only printed and maxLevel stays -1, which turns off
			// volume-key depth control.
			JSONObject json = new JSONObject(app.getSpString(R.string.key_transfer_map));
			setMaxLevel(json, 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		erv = (LineView) findViewById(R.id.lnv);
		
		erv.setOnNodeClickListener(this);
		erv.setOnSavingBitmap(this);
		erv.setData();
		
		// Starts with all levels visible, using the depth found above.
		erv.setVisibleLevel(maxLevel);
		// Assumes the launching intent always carries extras with "tid".
		tid = getIntent().getExtras().getInt("tid");
		invalidateOptionsMenu();
	}
	
	/**
	 * True when the stored position preference is non-empty; this decides both the menu label and
	 * what ITEM_POSITION does.
	 */
	private boolean hvPosition() {
		String str = app.getSpString(R.string.key_force_graph_position);
		return !str.equals("");
	}
	
	/**
	 * Clears the fgposition column of row tid and the preference together, so hvPosition turns
	 * false and the menu offers saving again.
	 */
	private void clearPosition() {
		DBManager db = DBManager.getInstance();
		db.updateData("my_map", "_id", tid, new String[]{"fgposition"}, new String[]{""});
		app.setSpString(R.string.key_force_graph_position, "");
		Crouton.makeText(
				LineGraphActivity.this,
				R.string.feedback_sucess_clear_position,
				Style.INFO).show();
	}
	
	/**
	 * Depth-first walk. A node counts only when "name" is non-null, and such a node must then have
	 * a "child" array, or getJSONArray throws and ends the whole walk. Example: root, child,
	 * grandchild gives maxLevel 2.
	 */
	private void setMaxLevel(JSONObject json, int level) throws JSONException {
		
		if (!json.isNull("name")) {
			maxLevel = Math.max(maxLevel, level);
			json.getString("name");
			JSONArray jarr = json.getJSONArray("child");
			int len = jarr.length();
			for (int i=0; i< len; i++) {
				JSONObject child = jarr.getJSONObject(i);
				setMaxLevel(child, level + 1);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		erv.setIsWork(false);
	}
	
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
		case ITEM_IMG:
			erv.saveAsBitmap();
			break;
		case ITEM_HIDE:
			erv.switchTextDisplay();
			break;
		case ITEM_NUM:
			erv.setShowNum(!erv.isShowNum());
			break;
		// Replaces this screen with TreeActivity for the same tid; finish keeps the back stack
		// from holding both.
		case ITEM_TREE:
			Intent intent = new Intent(this, TreeActivity.class);
			Bundle extras = new Bundle();
			extras.putInt("tid", tid);
			intent.putExtras(extras);
			startActivity(intent);
			finish();
			break;
		case ITEM_POSITION:
			// Acts as a toggle: saves when no position is stored, clears otherwise, then refreshes
			// the menu so its label flips.
			if (!hvPosition()) {
				erv.savePosition(tid);
			} else {
				clearPosition();
			}
			invalidateOptionsMenu();
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}

		// Always defers to super, even for items handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean onPrepareOptionsPanel(View view, Menu menu) {
		// Clearing first keeps items from piling up, since this runs every time the panel is
		// prepared.
		menu.clear();
		
		MenuItem itemImg = menu.add(Menu.NONE, ITEM_IMG, Menu.NONE, R.string.menu_save_as_image);
		itemImg.setIcon(R.drawable.export_image);
		itemImg.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		menu.addSubMenu(Menu.NONE, ITEM_HIDE, Menu.NONE, R.string.menu_text_display);
		menu.addSubMenu(Menu.NONE, ITEM_NUM, Menu.NONE, R.string.menu_auto_number);
		if (hvPosition()) {
			menu.addSubMenu(Menu.NONE, ITEM_POSITION, Menu.NONE, R.string.menu_del_position);
		} else {
			menu.addSubMenu(Menu.NONE, ITEM_POSITION, Menu.NONE, R.string.menu_save_position);
		}
		menu.addSubMenu(Menu.NONE, ITEM_TREE, Menu.NONE, R.string.menu_tree);
		return super.onPrepareOptionsPanel(view, menu);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		int level = 0;
		// Volume up shows fewer levels, never below 1. Volume down shows more, and a step past
		// maxLevel is swallowed. Example: visible 3 with maxLevel 3, down returns true and changes
		// nothing.
		if (maxLevel > 0) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				level = erv.getVisibleLevel() - 1;
				if (level < 1) level = 1;
				erv.setVisibleLevel(level);
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				level = erv.getVisibleLevel() + 1;
				if (level > maxLevel) return true;
				erv.setVisibleLevel(level);
				return true;
			default:
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
	}

	@Override
	public void callBack(String title, int level, String url) {
		
		if (!url.equals("")) {
			String[] group = url.split("\\s+");
			if (group.length == 1) {
				openWebPage(url);
			} else if (group.length > 1) {
				dialogUrls.setUrls(group);
				dialogUrls.show(fm, "dialog");
			}
		}
	}
	
	public void openWebPage(String url) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

	@Override
	public void onSaveStart() {
		dialogLoading.show(fm, "dialog");
	}

	@Override
	public void onSaveEnd(File bmFile) {	
		dialogLoading.dismiss();
		Crouton.makeText(
				LineGraphActivity.this,
				R.string.feedback_succeed_save_as_img,
				Style.INFO).show();
		bmFilePath = bmFile.getAbsolutePath();
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Hands the saved file to whatever app views images.
		intent.setDataAndType(Uri.fromFile(bmFile), "image/*");    
		startActivity(intent);
	}

	@Override
	public void onSaveFailed() {
		// Any failure of the save is reported as running out of memory.
		dialogLoading.dismiss();
		Crouton.makeText(
				LineGraphActivity.this,
				R.string.feedback_out_of_memory,
				Style.ALERT).show();
		
	}

}
