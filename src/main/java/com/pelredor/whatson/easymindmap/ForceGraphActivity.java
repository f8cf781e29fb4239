/*
 * Shows one stored mind map as a graph in EasyRView and lets the user browse it, edit nodes, save
 * or clear the layout, export it as an image, or switch to another view of the same map. onCreate
 * reads the structured map JSON from the shared string key_transfer_map to find its depth, which
 * the volume keys then use to limit the visible level. onEdit reads the raw "cont" text of row tid
 * and opens DialogEditNode on one node. updateGraph splices the edited text back in, saves it,
 * rewrites key_transfer_map and renews the view. The menu is rebuilt from isEditMode and whether a
 * saved position exists.
 */
package com.pelredor.whatson.easymindmap;

import android.app.ActionBar;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.pelredor.whatson.easymindmap.db.DBManager;
import com.pelredor.whatson.easymindmap.dialog.DialogEditNode;
import com.pelredor.whatson.easymindmap.dialog.DialogUrls;
import com.pelredor.whatson.easymindmap.interfaces.OnNodeClick;
import com.pelredor.whatson.easymindmap.interfaces.OnSavingBitmap;
import com.pelredor.whatson.easymindmap.utils.Structure;
import com.pelredor.whatson.easymindmap.utils.Utils;
import com.pelredor.whatson.easymindmap.view.EasyRView;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForceGraphActivity extends GraphBaseActivity implements OnNodeClick,
		OnSavingBitmap {

	EasyRView erv;
	boolean isEditMode;
	/**
	 * Row id in the my_map table, used for position saving, node editing and for handing the map
	 * to other activities.
	 */
	int tid;
	DialogUrls dialogUrls = new DialogUrls();
	/**
	 * Deepest node level found by setMaxLevel, with the root at 0; it stays -1 if the root JSON
	 * has no name.
	 */
	int maxLevel = -1;
	/**
	 * Set when an edit dialog is opened and cleared only through setLock, so repeated onEdit calls
	 * do nothing until then.
	 */
	boolean lock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature has to be requested before setContentView adds content, or Android
		// throws.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		// 设置 action bar 相关
		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayUseLogoEnabled(false);
			ab.setHomeButtonEnabled(true);
			ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_trans_bar));
			ab.setTitle(R.string.page_title_map);
		}

		setContentView(R.layout.activity_forcegraph);

		// A parse failure is only logged, which leaves maxLevel at -1 and turns off the volume-key
		// level control.
		try {
			JSONObject j = new JSONObject(app.getSpString(R.string.key_transfer_map));
			setMaxLevel(j, 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		erv = (EasyRView) findViewById(R.id.erv);
		erv.setOnNodeClickListener(this);
		erv.setOnSavingBitmap(this);
		// Listeners are attached before setData, so callbacks raised while loading reach this
		// activity.
		erv.setData();
		erv.setVisibleLevel(maxLevel);

		// getExtras() must not be null here; every view switch in this app passes "tid" in a
		// Bundle.
		tid = getIntent().getExtras().getInt("tid");
		invalidateOptionsMenu();
	}

	private boolean hvPosition() {
		// A non-empty saved position selects the menu with the clear-position action instead of
		// the save-position action.
		return !app.getSpString(R.string.key_force_graph_position).equals("");
	}

	private void clearPosition() {

		DBManager db = DBManager.getInstance();
		// Blanks both the fgposition column and the cached string, so hvPosition returns false and
		// the next menu rebuild offers saving again.
		db.updateData("my_map", "_id", tid, new String[] { "fgposition" }, new String[] { "" });
		app.setSpString(R.string.key_force_graph_position, "");

		Utils.getInstance().makeToast(R.string.feedback_sucess_clear_position);
	}

	private void setMaxLevel(JSONObject json, int level) throws JSONException {
		// A node with a null name ends the descent and its children are skipped; a node with a
		// name must have a "child" array, or a JSONException propagates.
		if (json.isNull("name")) {
			return;
		} else {
			// For example, a root whose child has one named grandchild gives maxLevel 2.
			maxLevel = Math.max(maxLevel, level);

			json.getString("name");
			JSONArray jarr = json.getJSONArray("child");
			int len = jarr.length();

			for (int i = 0; i < len; ++i) {
				JSONObject child = jarr.getJSONObject(i);
				setMaxLevel(child, level + 1);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the view's work flag once the activity is torn down.
		erv.setIsWork(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_fdg_hide_show_text:
			erv.switchTextDisplay();
			break;
		case R.id.action_fdg_hide_show_num:
			erv.setShowNum(!erv.isShowNum());
			break;
		case R.id.action_del_pos:
			clearPosition();
			invalidateOptionsMenu();
			break;
		case R.id.action_graph_step:
			Intent intent = new Intent(this, StepGraphActivity.class);
			Bundle b = new Bundle();
			b.putInt("tid", tid);
			intent.putExtras(b);
			startActivity(intent);
			// Each view switch passes the same tid and finishes this activity, so only one map
			// view stays on the back stack.
			finish();
			break;
		case R.id.action_graph_listicle:
			intent = new Intent(this, ListicleActivity.class);
			b = new Bundle();
			b.putInt("tid", tid);
			intent.putExtras(b);
			startActivity(intent);
			finish();
			break;
		case R.id.action_edit:
			isEditMode = true;
			invalidateOptionsMenu();

			ActionBar ab = getActionBar();
			if (ab != null) {
				ab.setTitle(R.string.page_title_map_edit_mode);
			}
			break;
		case R.id.action_save_pos:
			// The menu is rebuilt afterwards so the save action is swapped for the clear action.
			erv.savePosition(tid);
			invalidateOptionsMenu();
			break;
		case R.id.action_export_img:
			erv.saveAsBitmap(false);
			break;
		case R.id.action_share:
			erv.saveAsBitmap(true);
			break;
		case R.id.action_browse:
			isEditMode = false;
			invalidateOptionsMenu();

			ab = getActionBar();
			if (ab != null) {
				ab.setTitle(R.string.page_title_map);
			}
			break;
		case R.id.action_graph_tree:
			intent = new Intent(this, TreeActivity.class);
			b = new Bundle();
			b.putInt("tid", tid);
			intent.putExtras(b);
			startActivity(intent);
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean onPrepareOptionsPanel(View view, Menu menu) {
		// The menu is cleared and inflated again on every prepare, so invalidateOptionsMenu is
		// enough to switch between the three menus.
		menu.clear();
		MenuInflater inflater = getMenuInflater();

		if (isEditMode) {
			inflater.inflate(R.menu.graph_edit, menu);
		} else {
			if (hvPosition()) {
				inflater.inflate(R.menu.fdg_display_del_pos, menu);
			} else {
				inflater.inflate(R.menu.fdg_display_save_pos, menu);
			}
		}
		return super.onPrepareOptionsPanel(view, menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// With a one-level map or a failed parse the volume keys keep their normal behaviour.
		if (maxLevel > 0) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				int level = erv.getVisibleLevel() + 1;
				// The event is still consumed at the limit. For example, with maxLevel 3 and level
				// 3 shown, volume down gives 4 and the level stays at 3.
				if (level > maxLevel) {
					return true;
				}
				erv.setVisibleLevel(level);
				return true;
			case KeyEvent.KEYCODE_VOLUME_UP:
				level = erv.getVisibleLevel() - 1;
				// Level 1 is the lowest level volume up can reach.
				if (level < 1) {
					level = 1;
				}
				erv.setVisibleLevel(level);
				return true;
			default:
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
	}

	@Override
	public void callBack(String word, int id, String url) {

		// Links open only in browse mode. The url field may hold several whitespace-separated
		// links: one link opens directly, several are offered in DialogUrls.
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

	public void openWebPage(String url) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

	@Override
	public void onSaveStart() {
		// onSaveFailed and onSaveEnd dismiss this dialog, so the view must call onSaveStart first.
		dialogLoading.show(fm, "dialog");
	}

	@Override
	public void onSaveFailed() {
		dialogLoading.dismiss();
		Utils.getInstance().makeToast(R.string.feedback_out_of_memory);
	}

	@Override
	public void onSaveEnd(File bmFile, boolean isSaveToShare) {
		dialogLoading.dismiss();
		Utils.getInstance().shareImg(bmFile, isSaveToShare);
	}

	@Override
	public void onEdit(int start) {

		// -1 is treated as the start of the text; any lower value is ignored.
		if (start < -1)
			return;

		if (start == -1) {
			start = 0;
		}

		if (isEditMode && !lock) {
			lock = true;

			DBManager db = DBManager.getInstance();
			Cursor c = db.getmDB().query("my_map",
					new String[] { "_id", "title", "cont", "folder" },
					"_id=" + tid, null, null, null, null);
			c.moveToFirst();

			if (c.getCount() > 0) {
				String cont = c.getString(c.getColumnIndex("cont"));
				String title = c.getString(c.getColumnIndex("title"));
				// The node is found in the raw text from offset start. Full-width exclamation
				// marks are turned into '!' and newlines are removed before matching.
				String temp = cont.substring(start);
				temp = temp.replaceAll("！", "!");
				temp = temp.replaceAll("\n", "");
				temp = temp + "!";

				// The match is one or more '!' followed by non-'!' text up to the next '!'. The
				// '!' added above lets the last node match. For example, "!!B" becomes "!!B!" and
				// yields "!!B".
				Pattern p = Pattern.compile("!!*[^!]+(?=!)");
				Matcher m = p.matcher(temp);
				String node = "";
				if (m.find()) {
					node = m.group();
				}

				DialogEditNode dialogEditNode = new DialogEditNode();
				Bundle args = new Bundle();
				args.putString("node", node);
				args.putInt("start", start);
				args.putString("full", cont);
				args.putString("title", title);
				dialogEditNode.setArguments(args);
				dialogEditNode.show(fm, "DialogEditNode");
				c.close();
			} else {
				c.close();
				lock = false;
			}
		}
	}

	public void setLock(boolean locked) {
		lock = locked;
	}

	public void updateGraph(String node, int start, int end, String cont, String title) {

		if (start < end) {
			// end is the inclusive index of the last replaced character, and i is capped at the
			// final index. For example, with a length of 10, start 2 and end 5, the result is
			// cont[0,2) + node + cont[6,10). With end at 9 or more, the tail is empty.
			int i = end + 1 > cont.length() ? cont.length() - 1 : end;
			String[] temp = { cont.substring(0, start), cont.substring(i + 1, cont.length()) };
			String newcont = temp[0] + node + temp[1];
			newcont = newcont.replaceAll("\n", "");

			String result = Utils.formatCont(newcont);

			try {

				Utils.updateMapData(tid, title, result);

				String jsonStr = Structure.structurelizeData(result, title).toString();
				// The new structure replaces the cached JSON that onCreate reads. maxLevel is then
				// recomputed from it before the view renews.
				app.setSpString(R.string.key_transfer_map, jsonStr);

				JSONObject j = new JSONObject(jsonStr);
				maxLevel = -1;
				setMaxLevel(j, 0);

				if (erv != null) {
					erv.renew();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
}
