/*
 * Lets the user pick backup map files from the external storage folder pelredor/easymap and import
 * them into the local database. The file list is built once in onCreate, and each row's check
 * state is kept in a shared FObj list. The action bar toggles select-all or starts an ImportTask.
 * That task parses each checked file on a background thread through importData and saveToDB, then
 * returns to MainActivity. The field fn carries the current file name from the task loop into
 * importData.
 */
package com.pelredor.whatson.easymindmap;

import android.app.ActionBar;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelredor.whatson.easymindmap.adapter.FileListAdapter;
import com.pelredor.whatson.easymindmap.db.DBManager;
import com.pelredor.whatson.easymindmap.dialog.DialogLoading;
import com.pelredor.whatson.easymindmap.utils.FileUtils;
import com.pelredor.whatson.easymindmap.utils.FoldersManager;
import com.pelredor.whatson.easymindmap.utils.Structure;
import com.pelredor.whatson.easymindmap.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportActivity extends BaseFragmentActivity implements
		AdapterView.OnItemClickListener {
	private static final int SELECT_ALL = 0;
	private static final int IMPORTMAP = 1;

	public static final String TAG = "importFiles";
	/**
	 * Written on every saveToDB call from structurelizeData's "child" array; no other method here
	 * reads it.
	 */
	private JSONArray resultArr = new JSONArray();// 分解处理结果的保存，JSONArray格式
	private JSONObject resultjson = new JSONObject();
	String fn;
	FileListAdapter adapter;
	boolean isToSelectAll;
	DBManager db;
	ListView lv_file;
	Handler handler;
	DialogLoading dialogLoading;
	/**
	 * Backs the adapter, so flipping isCheck on these objects is how the list's selection is
	 * stored.
	 */
	ArrayList<FObj> arr = new ArrayList<FObj>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayUseLogoEnabled(false);
			ab.setHomeButtonEnabled(true);
			ab.setIcon(R.drawable.logo48);
			ab.setTitle(R.string.page_import);
		}
		setContentView(R.layout.activity_import);
		db = DBManager.getInstance();
		// genAdapter must run before setView, because setView hands the adapter to the list view.
		genAdapter();
		setView();
	}
	
	private void setView(){
		lv_file = (ListView) findViewById(R.id.lv_files);
		lv_file.setDividerHeight(1);
		lv_file.setAdapter(adapter);
		lv_file.setOnItemClickListener(this);
	}

	/**
	 * Leaves adapter null when there is no SD card or the folder listing is empty. startToImport
	 * and batchSelect check for that null. getFileList returns newline-separated paths, and only
	 * the part after the last "/" is kept, so "/x/pelredor/easymap/a.txt" becomes "a.txt".
	 */
	private void genAdapter() {
		if (!FileUtils.checkSDCard()) {
			Utils.getInstance().makeToast(R.string.feedback_no_sdcard);
		} else {
			String SDPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			String filenames = FileUtils.getFileList(SDPath
					+ "/pelredor/easymap");
			if (!filenames.equals("")) {
				String[] strs = filenames.split("\n");
				for (String s : strs) {
					FObj fobj = new FObj();
					fobj.isCheck = false;
					int last = s.lastIndexOf("/");
					s = s.substring(last + 1);
					fobj.fname = s;
					arr.add(fobj);
				}
				adapter = new FileListAdapter(this, arr);
			}
		}
	}

	public static class FObj extends ImportFileActivity.FObj {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Flips the flag, applies it to every row, then rebuilds the menu so onPrepareOptionsMenu
		// can swap the toggle's label and icon.
		case SELECT_ALL:
			isToSelectAll = !isToSelectAll;
			batchSelect(isToSelectAll);
			invalidateOptionsMenu();
			break;
		case IMPORTMAP:
			startToImport();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt on every invalidate, so the toggle item always matches
		// the current flag.
		menu.clear();
		MenuItem toggleItem;
		if (!isToSelectAll) {
			toggleItem = menu.add(0,SELECT_ALL, 0, R.string.menu_select_all);
			toggleItem.setIcon(R.drawable.select_all);
		} else {
			toggleItem = menu.add(0, SELECT_ALL, 0, R.string.menu_unselect_all);
			toggleItem.setIcon(R.drawable.unselect_all);
		}
		toggleItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		MenuItem item = menu.add(0, IMPORTMAP, 0, getString(R.string.menu_import));
		item.setIcon(R.drawable.import_files);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		FObj o = (FObj) parent.getItemAtPosition(position);
		o.isCheck = !o.isCheck;
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Runs the import only when the list exists and at least one row is checked; otherwise the
	 * same "no files available" toast is shown.
	 */
	public void startToImport(){
		if (adapter != null){
			if (checkSelect()) new ImportTask().execute();
			else Utils.getInstance().makeToast(R.string.feedback_no_files_available);
		}else{
			Utils.getInstance().makeToast(R.string.feedback_no_files_available);
		}
	}
	
	public void batchSelect(boolean b){
		if (adapter != null){
			int len = adapter.getCount();
			for (int i=0;i<len;i++){
				FObj fobj = (FObj) adapter.getItem(i);
				fobj.isCheck = b;
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	private boolean checkSelect(){
		int len = adapter.getCount();
		for (int i=0;i<len;i++){
			FObj fobj = (FObj) adapter.getItem(i); 
			if (fobj.isCheck) return true;
		}
		return false;
	}
	
	/**
	 * Runs on a background thread; onPreExecute shows the loading dialog and onPostExecute hides
	 * it, then returns to MainActivity on every outcome.
	 */
	private class ImportTask extends AsyncTask<Void, Void, Integer> {
		public static final int NO_SUITABLE_FILE = 1;
		public static final int FAIL_TO_IMPORT = 2;
		public static final int SUCCESS = 0;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			switchDialogLoading(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int len = adapter.getCount();
			int result = SUCCESS;
			// result turns to FAIL_TO_IMPORT once a file fails, and a later file's success
			// keeps it. A badly named checked file stops the loop at once with
			// NO_SUITABLE_FILE.
			for (int i = 0; i < len; i++) {
				FObj fobj = (FObj) adapter.getItem(i);
				if (fobj.isCheck) {
					fn = fobj.fname;
					// A name must split into at least six "_" parts and contain "easymap_bak_".
					// The third part is the target folder, e.g. "easymap_bak_Work_a_b_c" gives
					// folder "Work".
					String[] temp = fn.split("_");
					if (temp.length < 6) return NO_SUITABLE_FILE;
					if (!fn.contains("easymap_bak_")) return NO_SUITABLE_FILE;
					String folder = temp[2];
					if (importData(folder) != SUCCESS) result = FAIL_TO_IMPORT;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switchDialogLoading(false);
			// The preference flag and the cleared checkboxes are set before the result toast,
			// whatever the result was.
			app.setBool(R.string.key_show_import_success, true);
			clearCheckbox();
			if (result == NO_SUITABLE_FILE){
				Utils.getInstance().makeToast(R.string.feedback_no_files_available);
			}else if (result == SUCCESS){
				Utils.getInstance().makeToast(R.string.feedback_succeed_import);
				FoldersManager.getInstance(ImportActivity.this).updateAllCounters();
			}else if (result == FAIL_TO_IMPORT){
				Utils.getInstance().makeToast(R.string.feedback_fail_import);
			}
			// FLAG_ACTIVITY_CLEAR_TOP with "update" true sends the user back to an existing
			// MainActivity, and finish closes this screen.
			Intent intent = new Intent(ImportActivity.this, MainActivity.class);
			Bundle b = new Bundle();
			b.putBoolean("update", true);
			b.putIntegerArrayList("remindIds", new ArrayList<Integer>());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtras(b);
			startActivity(intent);
			finish();
		}
	}
	
	private void clearCheckbox(){
		int len = adapter.getCount();
		for (int i=0; i<len; i++){
			FObj fobj = (FObj) adapter.getItem(i);
			fobj.isCheck = false;
		}
		adapter.notifyDataSetChanged();
	}

	private void switchDialogLoading(boolean isToShow){
		// The dialog is created lazily and reused; fm is the fragment manager supplied by
		// BaseFragmentActivity.
		if (dialogLoading == null) dialogLoading = new DialogLoading();
		if (isToShow) dialogLoading.show(fm, "");
		else dialogLoading.dismiss();
	}

	// 返回 0 表示成功，FAIL_TO_IMPORT 表示解析失败
	private int importData(String folder) {
		// The folder is registered before the file is read, so it exists even if parsing then
		// fails. The file path is built from the field fn, which the caller must set first.
		addFolderName(folder);
		String SDPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		String jstr = FileUtils.ReadTxtFile(SDPath + "//pelredor/easymap/" + fn);
		try {
			JSONObject json = new JSONObject(jstr);
			JSONArray jarr = json.getJSONArray("map");
			int len = jarr.length();
			for (int index = 0; index < len; index++) {
				JSONObject item = jarr.getJSONObject(index);
				String star = "";
				if (item.has("star"))
					star = item.getString("star");
				String tags = "";
				if (item.has("tags")) {
					String t = item.getString("tags");
					// Normalises tags to a comma list. "[]" becomes empty. A quoted array
					// ["a","b"] is parsed as JSON and joined to "a,b". An unquoted [a,b] just
					// loses its brackets. Anything else, including strings shorter than two
					// characters, is kept as is.
					if (t.length() < 2)
						tags = t;
					else if (t.equals("[]"))
						tags = ""; // 这里如果不加处理，tags列下面被填写的是“[]”
					else if (t.substring(0, 1).equals("[")
							&& t.substring(t.length() - 1, t.length()).equals(
									"]")) {
						if (t.contains("\"")) { // 解析json格式的tags数据
							JSONArray tagsarr = new JSONArray(t);
							if (tagsarr.length() > 0) {
								for (int k = 0; k < tagsarr.length(); k++) {
									if (k > 0)
										tags += "," + tagsarr.getString(k);
									else
										tags = tagsarr.getString(k);
								}
							}
						} else {
							tags = t.substring(1, t.length() - 1);
						}
					} else {
						tags = t;
					}
				}
				String tid = "";
				if (item.has("_id"))
					tid = item.getString("_id");
				String gmode = "1";
				if (item.has("gmode"))
					gmode = item.getString("gmode");

				// Items with a folderid carry numeric times, which are turned into date strings.
				// An empty edittime falls back to the already converted time.
				if (item.has("folderid")) {
					item.put("time",
							Structure.getDateStr(item.getLong("time")));
					if (!item.getString("edittime").equals(""))
						item.put("edittime",
								Structure.getDateStr(item
										.getLong("edittime")));
					else
						item.put("edittime", item.getString("time"));
				}
				saveToDB(item.getString("title"), item.getString("cont"),
						folder, star, tags, tid, gmode,
						item.getString("edittime"));
			}
		} catch (JSONException e) {
			// Any JSONException, from the file text or any item, aborts the rest of that file;
			// items saved before the error remain in the database.
			return ImportTask.FAIL_TO_IMPORT;
		}
		return ImportTask.SUCCESS;
	}

	private void addFolderName(String str) {
		// A blank name only shows a tip, and no folder is added.
		if (str.trim().equals("")) {
			app.Tip(R.string.feedback_invalid_folder_name);
		} else {
			FoldersManager.getInstance(this).addFolder(str);
		}
	}

	/**
	 * Returns false if "list" already has an entry with this name. Otherwise it appends {name,
	 * pass:""} to the list, creating "list" first when it is null, and returns true.
	 */
	private boolean validateFolderName(String str, JSONObject json)
			throws JSONException {
		if (!json.isNull("list")) {
			JSONArray arr = json.getJSONArray("list");
			int len = arr.length();
			for (int i = 0; i < len; i++) {
				JSONObject jn = arr.getJSONObject(i);
				if (jn.getString("name").equals(str))
					return false;
			}
			JSONObject newjson = new JSONObject();
			newjson.put("name", str);
			newjson.put("pass", "");
			arr.put(newjson);
		} else {
			JSONArray newarr = new JSONArray();
			JSONObject jn = new JSONObject();
			jn.put("name", str);
			jn.put("pass", "");
			newarr.put(jn);
			json.put("list", newarr);
		}
		return true;
	}

	private void saveToDB(String title, String cont, String folder,
			String star, String tags, String tid, String gmode, String edittime)
			throws JSONException {
		// The first row with the same title decides the outcome. The backup is inserted only if
		// its edittime is later than that row's, and the existing row is left in place. With no
		// match, for example on an empty table where the loop never runs, type stays 0 and the
		// item is inserted.
		int type = 0;// 0 插入，-1 跳过
		Cursor c = db.getmDB().query("my_map",
				new String[] { "_id", "title", "edittime" }, null, null, null,
				null, null);

		c.moveToFirst();
		while (!c.isAfterLast()) {
			String tl = c.getString(c.getColumnIndex("title"));
			if (tl.equals(title)) {
				if (Structure.convertTimeToLong(edittime) > Structure
								.convertTimeToLong(c.getString(c
										.getColumnIndex("edittime"))))
					type = 0;
				else
					type = -1;
				break;
			}
			c.moveToNext();
		}
		c.close();

		// structurelizeData runs before the insert reads getFirstLevel, getFirstLevelX and
		// getFirstLevelY, and even when the item is skipped.
		resultjson = Structure.structurelizeData(cont, title);
		resultArr = resultjson.getJSONArray("child");

		if (!db.getmDB().isOpen())
			db.open();
		String timeStr = Structure.genDateStr();

		// Both time and edittime are stored as the current time from genDateStr, not the backup's
		// edittime used in the comparison above.
		if (type == 0)
			db.insertData("my_map",
					new String[] { "mid", "time", "title", "cont", "edittime",
							"firstlevel", "tags", "posx", "posy", "folder",
							"star", "remind", "hv_remind", "upload", "_id",
							"gmode" },
					new String[] { "", timeStr, title,
							cont,
							timeStr,
							Structure.getFirstLevel(), tags,
							Structure.getFirstLevelX(),
							Structure.getFirstLevelY(), folder, star, "", "",
							"no", tid, gmode });

	}

}
