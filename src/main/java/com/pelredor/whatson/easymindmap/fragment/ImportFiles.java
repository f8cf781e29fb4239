/*
 * Lists the files under pelredor/easymap on external storage, lets the user tick them, and imports
 * ticked backups into the my_map table. genAdapter builds arr anew each time the view is made. Row
 * clicks and batchSelect flip the isCheck flags, which ImportTask then reads on a background
 * thread. For each ticked file, the third underscore-separated part of the name becomes a folder
 * added to the folders preference. The text is parsed as JSON with a "map" array, or else as plain
 * text split on dashed lines, and each map goes through saveToDB. The field fn carries the current
 * file name from the task into importData.
 */
package com.pelredor.whatson.easymindmap.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelredor.whatson.easymindmap.MainActivity;
import com.pelredor.whatson.easymindmap.ImportFileActivity;
import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.adapter.FileListAdapter;
import com.pelredor.whatson.easymindmap.dataObj.Constant;
import com.pelredor.whatson.easymindmap.db.DBManager;
import com.pelredor.whatson.easymindmap.utils.FileUtils;
import com.pelredor.whatson.easymindmap.utils.Structure;
import com.pelredor.whatson.easymindmap.utils.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportFiles extends BaseFragment implements
		AdapterView.OnItemClickListener {
	public static final String TAG = "importFiles";
	Handler handler;
	/**
	 * One list row: the file name without its directory, and whether it is ticked.
	 */
	public static class FObj extends ImportFileActivity.FObj {
	}

	/**
	 * Stays null when there is no SD card or the directory lists nothing; startToImport and
	 * batchSelect check for that.
	 */
	FileListAdapter adapter;
	ListView lv_file;
	DBManager db;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.fragment_import, null);
		db = DBManager.getInstance();
		genAdapter();

		setView(view);
		setHandler();
		return view;
	}

	private void setView(View view) {
		lv_file = (ListView) view.findViewById(R.id.lv_files);
		lv_file.setDividerHeight(1);
		lv_file.setAdapter(adapter);
		lv_file.setOnItemClickListener(this);
	}

	private void setHandler() {
	}
	 
	
	private void genAdapter() {
		String filenames;
		arr.clear();
		if (!FileUtils.checkSDCard()) {
			Crouton.makeText(getActivity(), getString(R.string.feedback_no_sdcard), Style.ALERT).show();;
		} else {
			String SD_Card = Environment.getExternalStorageDirectory().getAbsolutePath();
			// The file list comes back as newline-separated paths, with "" meaning none.
			filenames = FileUtils.getFileList(SD_Card+Constant.DIR);
			if (!filenames.equals("")) {
				String[] strs = filenames.split("\n");
				FObj fobj;
				for (String str : strs) {
					fobj = new FObj();
					fobj.isCheck = false;
					// Keeps only the text after the last "/", so ".../easymap/x.txt" becomes
					// "x.txt". lastIndexOf gives -1 when there is no slash, so substring(0) keeps
					// the whole string.
					int la = str.lastIndexOf("/");
					str = str.substring(la + 1);
					fobj.fname = str;
					arr.add(fobj);
				}
				adapter = new FileListAdapter(getActivity(), arr);
			}
		}
	}

	/**
	 * Files listed for import
	 */
	ArrayList<FObj> arr = new ArrayList<FObj>();

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		FObj o = (FObj) parent.getItemAtPosition(position);
		// Toggles the clicked row's tick; the adapter must redraw to show it.
		o.isCheck = !o.isCheck;
		adapter.notifyDataSetChanged();
	}

	/**
	 * Start importing 
	 */
	public void startToImport() {
		// A missing adapter and having nothing ticked give the same message.
		if (adapter != null) {
			if (checkSelect()) {
				new ImportTask().execute();
			} else {
				Crouton.makeText(getActivity(), R.string.feedback_no_files_available, Style.ALERT).show();
			}
		} else {
			Crouton.makeText(getActivity(), R.string.feedback_no_files_available, Style.ALERT).show();
		}
	}

	public void batchSelect(boolean isSelect) {
		if (adapter != null) {
			int len = adapter.getCount();
			FObj fobj;
			for (int i = 0; i < len; i++) {
				fobj = (FObj) adapter.getItem(i);
				fobj.isCheck = isSelect;
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Stops scanning at the first ticked row.
	 */
	private boolean checkSelect() {
		boolean isSelected = false;
		int len = adapter.getCount();
		FObj fobj;
		for (int i = 0; i < len; i++) {
			fobj = (FObj) adapter.getItem(i);
			if (fobj.isCheck) {
				isSelected = true;
				break;
			}
		}
		return isSelected;
	}
	
	/**
	 * Clear all checkbox after importing
	 */
	private void clearCheckbox() {
		int len = adapter.getCount();
		FObj fobj;
		for (int i = 0; i < len; i++) {
			fobj = (FObj) adapter.getItem(i);
			fobj.isCheck = false;
		}
		adapter.notifyDataSetChanged();
	}
	
	private void switchDialogLoading(boolean isToShow) {
		Activity ac = getActivity();
		if (ac instanceof MainActivity) {
			((MainActivity) ac).switchDialogLoading(isToShow);
		}
	}
	
	
	/**
	 * Result codes: SUCCESS 0, NO_SUITABLE_FILE 1, FAIL_TO_IMPORT 2. importData's return value is
	 * compared against these, and pocessPlainData returns SUCCESS or FAIL_TO_IMPORT.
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
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			switchDialogLoading(false);
			// Set to true whatever the result.
			app.setSpBoolean(R.string.key_show_import_success, true);

			clearCheckbox();
			
			if (result == NO_SUITABLE_FILE) {
				Crouton.makeText(getActivity(), R.string.feedback_no_file_name_wrong, Style.ALERT).show();
			} else if (result == SUCCESS) {
		        Crouton.makeText(getActivity(), R.string.feedback_succeed_import, Style.INFO).show();
				// Folder analysis is refreshed only after a success.
				Utils.getInstance().updateFolderAnalysis(app, null);
			} else if (result == FAIL_TO_IMPORT) {
				Crouton.makeText(getActivity(), R.string.feedback_fail_import, Style.ALERT).show();
			}
			
			// After any outcome, the main activity switches to the all-folders list and reloads
			// it.
			Activity ac = getActivity();
			if (ac instanceof MainActivity) {
				((MainActivity) ac).jumpToAllFolders();
				((MainActivity) ac).getFragment_all_folders().updateList();
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int len = adapter.getCount();
			FObj fobj;
			// Holds the outcome of the last ticked file imported. A badly named file stops the
			// loop at once, and files ticked before it stay imported.
			int result = SUCCESS;
			
			for (int i = 0; i < len; i++) {
				fobj = (FObj) adapter.getItem(i);
				if (fobj.isCheck) {
					fn = fobj.fname;
					
					/**
					 * check if there is 
					 * easymap_bak_...txt files
					 */
					String[] temp = fn.split("_");
					// Example: "easymap_bak_Work_a_b_c.txt" splits into 6 parts with temp[2] =
					// "Work". The name needs at least 6 parts and must contain "easymap_bak_"
					// somewhere.
					if (temp.length < 6) {
						result = NO_SUITABLE_FILE;
						break;
					} else {
						if (!fn.contains("easymap_bak_")) {
							result = NO_SUITABLE_FILE;
							break;
						} else {
							/**
							 * if the format is correct
							 * get the folder name
							 */
							String folder = temp[2];
							result = importData(folder);
						}
					}
					
				}
			}
			return result;
		}
		
	}
	
	
	/**
	 * Set by doInBackground just before each importData call.
	 */
	String fn;
	/**
	 * Registers the folder before reading the file. Any JSONException, including one partway
	 * through the "map" array, sends the whole text to pocessPlainData, and its code becomes the
	 * result. The JSON path returns 0.
	 */
	private int importData(String folder) {
		int res = ImportTask.SUCCESS;
		String strJson;
		addFolderName(folder);
		
		String SD_Card = Environment.getExternalStorageDirectory().getAbsolutePath();
		strJson = FileUtils.ReadTxtFile(SD_Card+"/"+Constant.DIR+"/"+fn);
		try {
			/**
			 * check if is a json file
			 */
			JSONObject job = new JSONObject(strJson);
			JSONArray jarr = job.getJSONArray("map");
			int len = jarr.length();
			JSONObject item;
			String title, cont, star;
			
			for (int i = 0; i < len; i++) {
				item = jarr.getJSONObject(i);
				
				star = "";
				/**
				 * 'star' may be missing from an item
				 */
				if (item.has("star")) {
					star = item.getString("star");
				}
				
				// Missing "title" or "cont" throws and leads to the plain-text fallback.
				title = item.getString("title");
				cont = item.getString("cont");
				saveToDB(title, cont, folder, star);
			}
			
		} catch (JSONException e) {
			res = pocessPlainData(strJson, folder);
		}
		
		return res;
	}
	
	/**
	 * To update folder name  
	 * @param str
	 */
	private void addFolderName(String str) {
		// The preference holds {"list":[{"name","pass"}]}. A blank name is only warned about; the
		// import still goes on using that folder string.
		JSONObject json;
		String folderstr = app.getSpString(R.string.key_folders);
		if (str.trim().equals("")) {
			app.Tip(R.string.feedback_invalid_folder_name);
		} else {
			try {
				if (folderstr.equals("")) {
					json = new JSONObject();
				} else {
					json = new JSONObject(folderstr);
				}
				
				if (validateFolderName(str, json)) {
					app.setSpString(R.string.key_folders, json.toString());
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Adds {"name": str, "pass": ""} to json in place unless the name is already listed. Returns
	 * false on a duplicate so the caller skips rewriting the preference. A missing list is created
	 * holding just this entry, which returns true.
	 */
	private boolean validateFolderName(String str, JSONObject json) throws JSONException {
		boolean ok = true;
		
		if (json.isNull("list")) {
			JSONArray newarr = new JSONArray();
			JSONObject jn = new JSONObject();
			jn.put("name", str);
			jn.put("pass", "");
			newarr.put(jn);
			json.put("list", newarr);
		} else {
			JSONArray arr = json.getJSONArray("list");
			JSONObject item;
			String name;
			int len = arr.length();
			for (int i = 0; i< len; i++) {
				item = arr.getJSONObject(i);
				name = item.getString("name");
				if (name.equals(str)) {
					ok = false;
					break;
				}
			}
			
			if (ok) {
				JSONObject newjson = new JSONObject();
				newjson.put("name", str);
				newjson.put("pass", "");
				arr.put(newjson);
			}
			
		}
		
		return ok;
	}
	
	
	private JSONArray resultArr = new JSONArray();
	private JSONObject resultjson = new JSONObject();
	/**
	 * Splits the text on a line of 48 dashes and saves each non-blank chunk. Returns 2 when there
	 * is no separator or a save throws, else 0. Example: the chunk "[Plan]\nA" gives title "Plan"
	 * and content "\nA".
	 */
	private int pocessPlainData(String str, String folder) {
		
		if (str.contains(AllFolders.dashLineStr)) {
			String[] items = str.split(AllFolders.dashLineStr);
			int len = items.length;
			/**
			 * process each item
			 */
			String titleSegment, title, cont;
			for (int i=0; i<len; i++ ) {
				if (!items[i].trim().equals("")) {
					titleSegment = getTitleStr(items[i]);
					// replace removes every occurrence of the title segment. With no bracket, the
					// segment is "no title", so that literal text is removed from the content
					// instead.
					cont = items[i].replace(titleSegment, "") ;
					title = titleSegment.replace("[", "").replace("]", "");
					
					try {
						saveToDB(title, cont, folder, "");
					} catch (JSONException e) {
						e.printStackTrace();
						return ImportTask.FAIL_TO_IMPORT;
					}
				}
			}
			
		} else {
			return ImportTask.FAIL_TO_IMPORT;
		}
		
		return ImportTask.SUCCESS;
	}
	
	private String getTitleStr(String str) {
		String result = "no title";
		
		// "." stops at a line end and ".+" is greedy, so the match runs from the first "[" to the
		// end of that line, and the closing "]" is optional. Example: "[Plan] x" matches whole,
		// and the title becomes "Plan x".
		String pregrex = "\\[.+\\]?";
		Pattern ptn = Pattern.compile(pregrex);
		Matcher m = ptn.matcher(str);
		if (m.find()) {
			result = m.group();
		}

		return result;
	}
	
	private void saveToDB(String title, String cont, String folder, String star) throws JSONException {
		// Throws if the structured result has no "child" array, which the callers treat as a
		// failed item.
		resultjson = Structure.structurelizeData(cont, title);
		resultArr = resultjson.getJSONArray("child");
		// Reopens the shared database if an earlier step closed it.
		if (!db.getmDB().isOpen())
			db.open();
		
		String timeStr = Structure.genDateStr();
		// Columns and values are positional, so both arrays must stay in the same order. time and
		// edittime share one stamp, upload starts as "no", and mid, tags, remind and hv_remind
		// start empty.
		db.insertData("my_map",
				new String[] { "mid", "time", "title", "cont", "edittime",
						"firstlevel", "tags", "posx", "posy", "folder", "star",
						"remind", "hv_remind", "upload" },
				new String[] {
						"",
						timeStr,
						title,
						cont,
						timeStr,
						Structure.getFirstLevel(),
						"",
						Structure.getFirstLevelX(),
						Structure.getFirstLevelY(), 
						folder,
						star, "", "", Constant.UPLOAD_NOT_YET });
	}
}
