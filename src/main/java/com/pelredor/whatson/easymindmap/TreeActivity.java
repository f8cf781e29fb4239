/*
 * Shows a mind map as a tree view and lets the user switch between browsing and editing it.
 * onCreate reads the map as JSON from a shared-preference string, first writing it there when the
 * intent carries recommended "cont" text. It then works out the tree depth with setMaxLevel and
 * gives that depth to the TreeView. The volume keys then move the visible depth between 1 and
 * maxLevel. In edit mode, tapping a node opens DialogEditNode on the stored syntax of the "my_map"
 * row for tid, and updateGraph splices the edited node back in, saves it, rebuilds the JSON and
 * renews the view.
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
import android.view.Window;

import com.pelredor.whatson.easymindmap.db.DBManager;
import com.pelredor.whatson.easymindmap.dialog.DialogEditNode;
import com.pelredor.whatson.easymindmap.dialog.DialogUrls;
import com.pelredor.whatson.easymindmap.interfaces.OnNodeClick;
import com.pelredor.whatson.easymindmap.interfaces.OnSavingBitmap;
import com.pelredor.whatson.easymindmap.utils.Structure;
import com.pelredor.whatson.easymindmap.utils.Utils;
import com.pelredor.whatson.easymindmap.view.TreeView;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TreeActivity extends GraphBaseActivity implements
		OnNodeClick, OnSavingBitmap {

	TreeView trv;
	int maxLevel = -1; // the depth of the tree
	int tid;  // the ID of the tree if retrieved from database
	
	// If user taps on the actionbar of 'edit', isEditMode will be 'true'.
	private boolean isEditMode; 
	
	/**
	 * True when the intent carried "cont"; it selects the graph_push_edit menu and makes the title
	 * and content available to action_save.
	 */
	boolean isRecommend;
	String recTitle; 
	String recCont;
	JSONObject recJson;
	int treeColorId; 
	/**
	 * One dialog instance, reused each time a node holds several urls.
	 */
	DialogUrls dialogUrls = new DialogUrls();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);	
		Bundle b = getIntent().getExtras();
		isRecommend = b.containsKey("cont");
		if(isRecommend)  
		{
			recTitle = b.getString("title");
			recCont = b.getString("cont");
			// Without MULTILINE, ^ and $ match only the ends of the whole string, so this empties
			// the content only when all of it is whitespace.
			recCont = recCont.replaceAll("^\\s*$", "");
			recJson = Structure.structurelizeData(recCont, recTitle.trim());
			// Storing the structured JSON here means the read below loads the recommended map
			// rather than the one stored earlier.
			app.setSpString(R.string.key_transfer_map, recJson.toString());
		}
		
		if (b.containsKey("isEdit")) {
			isEditMode = b.getBoolean("isEdit");
		}
		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayUseLogoEnabled(false);
			ab.setHomeButtonEnabled(true);
			ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_trans_bar));
			ab.setTitle(R.string.page_title_map);
		}
		JSONObject j = null;
		try {
			// If parsing fails, maxLevel stays -1 and onKeyDown ignores the volume keys.
			j = new JSONObject(app.getSpString(R.string.key_transfer_map));
			setMaxLevel(j, 0);
		} catch (JSONException e) {e.printStackTrace();}
		
		tid = getIntent().getExtras().getInt("tid");
		treeColorId = app.getSpInt(R.string.key_tree_color_id);
		setContentView(R.layout.activity_tree);
		trv = (TreeView) findViewById(R.id.trd);
		trv.setOnNodeClickListener(this);
		trv.setOnSavingBitmap(this);
		// The view starts with every level of the tree visible.
		trv.setVisibleLevel(maxLevel, false);
		trv.renew(Utils.getTransferMap());
	}

	/**
	 * Walks the tree depth-first, with the root at level 0, and keeps the deepest level reached in
	 * maxLevel. A node whose "name" is null or missing is skipped along with its subtree, and each
	 * visited node needs a "child" array or a JSONException is thrown. Example: a root with two
	 * children, one of which has a child of its own, gives maxLevel 2.
	 */
	private void setMaxLevel(JSONObject json, int level) throws JSONException {
		if(json.isNull("name")) return;
		maxLevel = Math.max(maxLevel, level);
		json.getString("name");
		JSONArray jarr = json.getJSONArray("child");
		int len = jarr.length();
		
		for (int i = 0; i < len; i++) {
			 JSONObject child = jarr.getJSONObject(i);
			 setMaxLevel(child, level+1);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared first so that calling invalidateOptionsMenu after isEditMode changes
		// replaces the items rather than adding more.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		if(isRecommend)
		{
			inflater.inflate(R.menu.graph_push_edit, menu);
		} else 
		{
			if (isEditMode) {
				inflater.inflate(R.menu.graph_edit, menu);
			} else {
				inflater.inflate(R.menu.tree_display, menu);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	} 

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		case R.id.action_save:
			// Hands the recommended title and content to SubmitActivity with type 0 and gmode 1,
			// then closes this screen.
			Intent intent = new Intent(this, SubmitActivity.class);
			Bundle b = new Bundle();
			b.putInt("type", SubmitActivity.FLAG_SAVE_REC);
			b.putString("title", recTitle);
			b.putString("content", recCont);
			b.putInt("gmode", 1);
			intent.putExtras(b);
			startActivity(intent);
			this.finish();
			break;
		case R.id.action_graph_fdg:
			// The graph views get only tid, and finish() keeps this screen off the back stack.
			intent = new Intent(this, ForceGraphActivity.class);
			b = new Bundle();
			b.putInt("tid", tid);
			intent.putExtras(b);
			startActivity(intent);
			this.finish();
			break;
		case R.id.action_graph_step:
			intent = new Intent(this, StepGraphActivity.class);
			b = new Bundle();
			b.putInt("tid", tid);
			intent.putExtras(b);
			startActivity(intent);
			this.finish();
			break;	
		case R.id.action_graph_listicle:
			intent = new Intent(this, ListicleActivity.class);
			b = new Bundle();
			b.putInt("tid", tid);
			intent.putExtras(b);
			startActivity(intent);
			this.finish();
			break;
		case R.id.action_edit:
			// invalidateOptionsMenu makes onPrepareOptionsMenu run again, which swaps in the
			// graph_edit menu.
			isEditMode = true;
			invalidateOptionsMenu();
			
			ActionBar ab = getActionBar();
			if (ab != null) {
				ab.setTitle(R.string.page_title_map_edit_mode);
			}
			break;
		case R.id.action_export_img:
			trv.saveAsBitmap(false);
			break;
		case R.id.action_share:
			trv.saveAsBitmap(true);
			break;	
		case R.id.action_browse:
			isEditMode = false;
			invalidateOptionsMenu();
			ab = getActionBar();
			if (ab != null) {
				ab.setTitle(R.string.page_title_map);
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int level;
		// Returning true consumes the key, so the volume buttons change the tree depth instead of
		// the sound. Up hides one level, down to a minimum of 1. Down shows one more level, up to
		// maxLevel. Example: with maxLevel 3 and 3 levels visible, down computes 4, which is more
		// than 3, so the key is consumed and nothing changes.
		if (maxLevel > 0) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				level = trv.getVisibleLevel() - 1;
				if (level < 1)
					level = 1;
				trv.setVisibleLevel(level, true);
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				level = trv.getVisibleLevel() + 1;
				if ((level > this.maxLevel)) {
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
		// The loading dialog stays up until onSaveEnd or onSaveFailed dismisses it.
		dialogLoading.show(fm, "dialog");
	}

	@Override
	public void onSaveEnd(File bmFile, boolean isSaveToShare) {
		dialogLoading.dismiss();
		// isSaveToShare is true when the save began from action_share.
		Utils.getInstance().shareImg(bmFile, isSaveToShare);
	}

	@Override
	public void onSaveFailed() {
		dialogLoading.dismiss();
		// Every failure is reported as out of memory.
		Utils.getInstance().makeToast(R.string.feedback_out_of_memory);
	}

	@Override
	public void callBack(String word, int id, String url) {
		// Links open only in browse mode. The url string is split on whitespace: a single token is
		// opened directly, and several tokens are offered in dialogUrls.
		if(!isEditMode && !url.equals("")) { // url is a single url or a group of urls
			String[] group = url.split("\\s+"); 
			if(group.length == 1) {
				openWebPage(url);
			} else if(group.length > 1) {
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

	
	private boolean lock; // As long as the locker is locked, no edit dialog can be opened.
	@Override
	public void onEdit(int start) {
		// Values below -1 are ignored, and -1 means the start of the content. The lock stays set
		// after the dialog opens until setLock(false) is called.
		if(start < -1) return;
		if(start == -1) start = 0;
		if(isEditMode && !lock) { 
			lock = true;
			DBManager db = DBManager.getInstance();
			// Reads the raw syntax of the map row whose _id is tid.
			Cursor c = db.getmDB().query("my_map", new String[] {
					"_id", "title", "cont",
					"folder" }, "_id=" + tid, null,
					null, null, null);
			c.moveToFirst();
			if (c.getCount() > 0) {
				String cont = c.getString(c.getColumnIndex("cont"));
				String title = c.getString(c.getColumnIndex("title"));
				// Full-width exclamation marks become "!" and newlines are removed. A trailing "!"
				// is added so the last node also has a following "!" for the lookahead to match.
				// Example: "!!B!!!C" becomes "!!B!!!C!", and the pattern returns "!!B". If nothing
				// matches, the dialog gets an empty node.
				String temp = cont.substring(start);
				temp = temp.replaceAll("！", "!");
				temp = temp.replaceAll("\n", "");
				temp += "!";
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
		this.lock = locked;
	}

	/**
	 * @param cont the whole syntax
	 */

	public void updateGraph(String node, int start, int end, String cont,
			String title) {
		// Nothing happens unless start < end. end is moved one place on so the character at end is
		// replaced too, and it is limited to the content length. Example: cont "!A!!B!!C" with
		// start 2 and end 4 keeps "!A" and "!!C" around the new node.
		if (start < end) {
			if (end + 1 > cont.length()) {
				end = cont.length();
			} else {
				end = end + 1;
			}
			String[] temp = new String[] { cont.substring(0, start),
					cont.substring(end, cont.length()) };
			cont = temp[0] + node + temp[1];
			// The spliced text has its newlines removed and is formatted, then saved to the map
			// row. It is then turned into JSON again, stored for the view, and its depth is
			// measured before the view is renewed.
			cont = Utils.formatCont(cont.replaceAll("\n", ""));
			try {
				Utils.updateMapData(tid, title, cont);
				String jsonStr = Structure.structurelizeData(cont, title)
						.toString();
				app.setSpString(R.string.key_transfer_map, jsonStr);
				JSONObject j = new JSONObject(jsonStr);
				maxLevel = -1;
				setMaxLevel(j, 0);
				if (trv != null) {
					trv.renew(Utils.getTransferMap());
				}
			} catch (JSONException e) {
				e.printStackTrace();

			}
		}
	}
}
