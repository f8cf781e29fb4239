/*
 * Shows a mind map as a ListicleView, either a stored map chosen by tid or a map passed in as
 * title and "cont" text. Passed-in text is structured right away and stored in key_transfer_map
 * before the view loads. checkUserType then either shows DialogLogin, leaving no view, or sets the
 * layout and loads the view. This is why the menu actions check lsv for null. Node editing works
 * as in the force graph: onEdit opens DialogEditNode on the raw text, and updateGraph writes the
 * changed text back and reloads the view.
 */
package com.pelredor.whatson.easymindmap;

import android.app.ActionBar;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.pelredor.whatson.easymindmap.db.DBManager;
import com.pelredor.whatson.easymindmap.dialog.DialogEditNode;
import com.pelredor.whatson.easymindmap.dialog.DialogGraphBgColor;
import com.pelredor.whatson.easymindmap.dialog.DialogLoading;
import com.pelredor.whatson.easymindmap.dialog.DialogLogin;
import com.pelredor.whatson.easymindmap.dialog.DialogUrls;
import com.pelredor.whatson.easymindmap.interfaces.OnNodeClick;
import com.pelredor.whatson.easymindmap.interfaces.OnSavingBitmap;
import com.pelredor.whatson.easymindmap.utils.Structure;
import com.pelredor.whatson.easymindmap.utils.Utils;
import com.pelredor.whatson.easymindmap.view.ListicleView;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ListicleActivity extends GraphBaseActivity implements OnNodeClick,
		OnSavingBitmap {
	ListicleView lsv;
	/**
	 * Shared dialog that lists the links when a node carries more than one url.
	 */
	DialogUrls dialogUrls = new DialogUrls();
	/**
	 * Created lazily in onSaveStart; onSaveEnd and onSaveFailed assume it already exists.
	 */
	DialogLoading dialogLoading;
	DialogGraphBgColor dialogGraphBgColor;
	boolean isEditMode;
	int tid;
	boolean isPelredorUser;
	/**
	 * True when the launching extras contain "cont", meaning the map comes from the intent and not
	 * from the database.
	 */
	boolean isRecommend;
	String recTitle;
	String recCont;
	JSONObject recJson;
	boolean lock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		Bundle b = this.getIntent().getExtras();
		// The presence of the key, not its value, decides the mode.
		isRecommend = b.containsKey("cont");

		if (isRecommend) {
			recTitle = b.getString("title");
			recCont = b.getString("cont");
			// Without MULTILINE the anchors match only the whole string, so this empties text made
			// only of whitespace; for example, "  \n" becomes "".
			recCont = recCont.replaceAll("^\\s*$", "");

			recJson = Structure.structurelizeData(recCont, recTitle.trim());
			// Stored before checkUserType runs, so the structure is in place before setData is
			// called.
			app.setSpString(R.string.key_transfer_map, recJson.toString());
		}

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

		tid = getIntent().getExtras().getInt("tid");

		checkUserType();
	}

	public void checkUserType() {
		// A recommended map passes false here. Without a recommendation, a non-Pelredor user gets
		// only the login dialog and no content view.
		isPelredorUser = Utils.getInstance().isPelredorUser(!isRecommend);
		if (!isRecommend && !isPelredorUser) {
			DialogLogin dialog = new DialogLogin();
			dialog.show(fm, "dialog");
		} else {
			invalidateOptionsMenu();

			// The layout is set only on this branch, so lsv stays null when the login dialog is
			// shown.
			setContentView(R.layout.activity_listicle);
			lsv = (ListicleView) findViewById(R.id.lsv);
			lsv.setOnNodeClickListener(this);
			lsv.setOnSavingBitmap(this);
			lsv.setData(Utils.getTransferMap());
		}
	}

	@Override
	protected boolean onPrepareOptionsPanel(View view, Menu menu) {
		menu.clear();
		MenuInflater inflater = getMenuInflater();

		// Recommended maps always get the push/edit menu, whatever isEditMode holds.
		if (isRecommend) {
			inflater.inflate(R.menu.graph_push_edit, menu);
		} else {
			if (isEditMode) {
				inflater.inflate(R.menu.graph_edit, menu);
			} else {
				inflater.inflate(R.menu.listicle_display, menu);
			}
		}
		return super.onPrepareOptionsPanel(view, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_save:
			Intent intent = new Intent(this, SubmitActivity.class);
			Bundle b = new Bundle();
			b.putInt("type", SubmitActivity.FLAG_SAVE_REC);
			b.putString("title", recTitle);
			b.putString("content", recCont);
			// This hands the recommended text to SubmitActivity, not a tid, and closes this
			// screen.
			b.putInt("gmode", 3);
			intent.putExtras(b);
			startActivity(intent);
			finish();
			break;
		case R.id.action_graph_fdg:
			intent = new Intent(this, ForceGraphActivity.class);
			b = new Bundle();
			b.putInt("tid", tid);
			intent.putExtras(b);
			startActivity(intent);
			finish();
			break;
		case R.id.action_graph_step:
			intent = new Intent(this, StepGraphActivity.class);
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
		case R.id.action_export_img:
			if (lsv != null) {
				lsv.saveAsBitmap(false);
			}
			break;
		case R.id.action_share:
			if (lsv != null) {
				lsv.saveAsBitmap(true);
			}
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
		case R.id.action_color:
			// The dialog is reused; its arguments are reset with type 1 before every show.
			if (dialogGraphBgColor == null) {
				dialogGraphBgColor = new DialogGraphBgColor();
			}
			b = new Bundle();
			b.putInt("type", DialogGraphBgColor.LISTICLE);
			dialogGraphBgColor.setArguments(b);
			dialogGraphBgColor.show(fm, "DialogSetStepBgColor");
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void updateGraph() {
		if (lsv != null) {
			// Reloads the view from the current data. Nothing happens when the layout was never
			// set.
			lsv.setData(Utils.getTransferMap());
		}
	}

	public void updateGraph(String node, int start, int end, String cont, String title) {

		if (start < end) {
			// end is the inclusive index of the last replaced character, capped at the final
			// index. For example, with a length of 10, start 2 and end 5, the result is cont[0,2)
			// + node + cont[6,10).
			int i = end + 1 > cont.length() ? cont.length() - 1 : end;
			String[] temp = { cont.substring(0, start), cont.substring(i + 1, cont.length()) };
			String newcont = temp[0] + node + temp[1];
			newcont = newcont.replaceAll("\n", "");

			String result = Utils.formatCont(newcont);

			try {

				Utils.updateMapData(tid, title, result);

				String jsonStr = Structure.structurelizeData(result, title).toString();
				// The rebuilt JSON is stored before updateGraph() reloads the view.
				app.setSpString(R.string.key_transfer_map, jsonStr);

				new JSONObject(jsonStr);
				updateGraph();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	public void setLock(boolean lock) {
		// Lets the edit dialog's owner release the lock that onEdit sets, so the next edit can
		// open.
		this.lock = lock;
	}

	@Override
	public void onSaveStart() {
		if (dialogLoading == null) {
			dialogLoading = new DialogLoading();
		}
		dialogLoading.show(fm, "dialog");
	}

	@Override
	public void onSaveEnd(File bmFile, boolean isSaveToShare) {
		dialogLoading.dismiss();
		Utils.getInstance().shareImg(bmFile, isSaveToShare);
	}

	@Override
	public void onSaveFailed() {
		dialogLoading.dismiss();
		Utils.getInstance().makeToast(R.string.feedback_out_of_memory);
	}

	@Override
	public void callBack(String word, int id, String url) {
		// Unlike the force graph, links open in edit mode as well. One whitespace-free url opens
		// directly; several are listed in DialogUrls.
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
	public void onEdit(int start) {

		// -1 is treated as the start of the text; values below -1 are ignored.
		if (start < -1)
			return;

		if (start == -1) {
			start = 0;
		}

		// The lock keeps a second tap from opening another dialog until setLock(false) is called.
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
				// Full-width exclamation marks become '!' and newlines are dropped so the node can
				// be matched from offset start.
				String temp = cont.substring(start);
				temp = temp.replaceAll("！", "!");
				temp = temp.replaceAll("\n", "");
				temp = temp + "!";

				// The match is leading '!' marks plus the node text up to the next '!'. The '!'
				// added above lets the last node match. For example, "!A" becomes "!A!" and yields
				// "!A".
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
				// The cursor is closed on both branches once its values have been copied out.
				c.close();
			} else {
				c.close();
				lock = false;
			}
		}
	}
}
