/*
 * Lists exported map files from the pelredor/easymap folder on external storage, lets the user
 * check some, and imports the checked ones into the app's store. Storage permissions are requested
 * first, and ImportUtils, the database handle, the file list and the ListView are set up only once
 * they are granted. Each row is an FObj whose isCheck flag is flipped in place by taps or by the
 * select-all menu item. ImportTask later reads those same flags in the background, merges the
 * chosen files into one folders/maps JSON object for ImportUtils, and returns to MainActivity on
 * success.
 */
package com.pelredor.whatson.easymindmap;

import android.Manifest;
import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.pelredor.whatson.easymindmap.adapter.FileListAdapter;
import com.pelredor.whatson.easymindmap.db.DBManager;
import com.pelredor.whatson.easymindmap.dialog.DialogLoading;
import com.pelredor.whatson.easymindmap.utils.FileUtils;
import com.pelredor.whatson.easymindmap.utils.FoldersManager;
import com.pelredor.whatson.easymindmap.utils.ImportUtils;
import com.pelredor.whatson.easymindmap.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportFileActivity extends BaseFragmentActivity implements android.widget.AdapterView.OnItemClickListener {
	public static final String TAG = "importFiles";
	/**
	 * Rows handed to FileListAdapter; the checked state lives on these FObj objects, not in the
	 * row views.
	 */
	ArrayList<FObj> arr = new ArrayList<FObj>();
	FileListAdapter adapter;
	DialogLoading dialogLoading;
	Handler handler;
	ListView lv_file;
	DBManager db;
	ImportUtils import_utils;
	/**
	 * Flipped on every press of the SELECT_ALL item; it is passed to batchSelect and picks that
	 * item's label and icon.
	 */
	boolean isToSelectAll;
	/**
	 * Ids of the two menu items that onPrepareOptionsMenu adds in code and onOptionsItemSelected
	 * matches.
	 */
	private static final int SELECT_ALL = 0;
    private static final int IMPORTMAP = 1;
	
	public static class FObj {
		public String fname;
		public boolean isCheck;
	}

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
		// Everything else is set up only after permission is granted, so on denial adapter stays
		// null and the import action only shows its no-files toast.
		PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this,
				new String[]
                {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                },
                new PermissionsResultAction() {

                    @Override
                    public void onGranted() {
						import_utils = new ImportUtils(ImportFileActivity.this);
						db = DBManager.getInstance();
						genAdapter();
						setView();
                    }

                    @Override
                    public void onDenied(String permission) {
						app.Tip(R.string.tip_need_right_to_export_map);
                    }
                }
        );
	}
	
	private void setView(){
		lv_file = (ListView) findViewById(R.id.lv_files);
		lv_file.setDividerHeight(1);
		lv_file.setAdapter(adapter);
		lv_file.setOnItemClickListener(this);
	}

	private void genAdapter() {
		boolean isExisted = FileUtils.checkSDCard();
		if (!isExisted) {
			Utils.getInstance().makeToast(R.string.feedback_no_sdcard);
		} else {
			String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			// getFileList gives full paths separated by newlines. Only the part after the last '/'
			// is kept, and the folder is prefixed again when a file is read. An empty result
			// leaves adapter null.
			String filenames = FileUtils.getFileList(SDPath + "/pelredor/easymap");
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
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
		menu.clear();
		MenuItem selectItem;
		if(!isToSelectAll){
			selectItem = menu.add(Menu.NONE, SELECT_ALL , Menu.NONE, R.string.menu_select_all);
			selectItem.setIcon(R.drawable.select_all);
		}else{
			selectItem = menu.add(Menu.NONE, SELECT_ALL, Menu.NONE, R.string.menu_unselect_all);
			selectItem.setIcon(R.drawable.unselect_all);
		}
		selectItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		MenuItem enterItem = menu.add(Menu.NONE, IMPORTMAP, Menu.NONE, getString(R.string.menu_import));
		enterItem.setIcon(R.drawable.import_files);
		enterItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FObj o = (FObj) parent.getItemAtPosition(position);
		// Flips the tapped row's flag and redraws the list so its checkbox follows.
		o.isCheck = !o.isCheck;
		adapter.notifyDataSetChanged();
	}

	public void startToImport() {
		if (adapter != null) {
			// The task starts only with a non-null adapter and at least one checked row.
			// checkSelect and the task's clearCheckbox rely on this guard, since they use adapter
			// without a null check.
			if (checkSelect()) {
				new ImportTask().execute();
			} else {
				Utils.getInstance().makeToast(R.string.feedback_no_files_available);
			}
		} else {
			Utils.getInstance().makeToast(R.string.feedback_no_files_available);
		}
	}

	public void batchSelect(boolean isSelect) {
		if (adapter != null) {
			int len = adapter.getCount();
			for (int i = 0; i < len; i++) {
				FObj fobj = adapter.getItem(i);
				fobj.isCheck = isSelect;
			}
			adapter.notifyDataSetChanged();
		}
	}

	private boolean checkSelect() {
		int len = adapter.getCount();
		for (int i = 0; i < len; i++) {
			FObj fobj = adapter.getItem(i);
			if (fobj.isCheck) {
				return true;
			}
		}
		return false;
	}

	private void clearCheckbox() {
		int len = adapter.getCount();
		for (int i = 0; i < len; i++) {
			FObj fobj = adapter.getItem(i);
			fobj.isCheck = false;
		}
		adapter.notifyDataSetChanged();
	}

	private void switchDialogLoading(boolean isToShow) {
		// Created lazily on first use and reused afterwards.
		if (dialogLoading == null)
			dialogLoading = new DialogLoading();
		if (isToShow) {
			dialogLoading.show(fm, "");
		} else {
			dialogLoading.dismiss();
		}
	}

	private class ImportTask extends AsyncTask<Void, Void, Integer> {
		public final static int SUCCESS = 0;
		public final static int NO_SUITABLE_FILE = 1;
		public final static int FAIL_TO_IMPORT = 2;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			switchDialogLoading(true);
		}

		@Override
		protected void onPostExecute(Integer integer) {
			super.onPostExecute(integer);
			// The success flag is stored and all checks are cleared whatever the result code is.
			app.setBool(R.string.key_show_import_success, true);
			clearCheckbox();
			if (ImportFileActivity.this.dialogLoading != null)
				ImportFileActivity.this.dialogLoading.dismissAllowingStateLoss();
			// On SUCCESS the folder counters are recounted and MainActivity is brought back with
			// CLEAR_TOP, closing the activities above it, and told to update.
			switch (integer) {
			case SUCCESS:
				app.Tip(R.string.feedback_success_in_import_from_pc);
				FoldersManager.getInstance(app).updateAllCounters();
				Intent intent = new Intent(ImportFileActivity.this, MainActivity.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("update", true);
				bundle.putIntegerArrayList("remindIds", new ArrayList<Integer>());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;
			case NO_SUITABLE_FILE:
				app.Tip(R.string.feedback_select_no_files_to_export_or_import);
				break;
			case FAIL_TO_IMPORT:
				app.Tip(R.string.feedback_invalid_folder_name);
				break;
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int len = adapter.getCount();
			int result = SUCCESS;
			String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			try {
				JSONArray jmaps = new JSONArray();
				JSONArray jfolders = new JSONArray();
				for (int i = 0; i < len; i++) {
					FObj fobj = adapter.getItem(i);
					if (fobj.isCheck) {
						String s = FileUtils.ReadTxtFile(SDPath + "/pelredor/easymap" + "/" + fobj.fname);
						JSONObject map_json = new JSONObject(s);
						JSONObject folders_json = new JSONObject();
						JSONArray tmp_maps = map_json.getJSONArray("map");
						int count = tmp_maps.length();
						for (int index = 0; index < count; index++) {
							JSONObject json = tmp_maps.getJSONObject(index);
							// A string star value becomes 1 for yes and 0 for anything else;
							// non-string values are kept as they are.
							if (json.has("star")) {
								Object o = json.get("star");
								if (o instanceof String) {
									if (((String) o).equals("yes"))
										json.put("star", 1);
									else
										json.put("star", 0);
								}
							}
							// the maps of a file join the folder of that file
							json.put("pc_folder_id", fobj.fname);
							jmaps.put(json);
							// the folder of a file is taken from its last map
							if (index == count - 1) {
								json = tmp_maps.getJSONObject(index);
								// folder is required: a last map without it throws JSONException
								// and ends the whole loop.
								folders_json.put("_id", fobj.fname);
								folders_json.put("name", json.getString("folder"));
							}
						}
						// a file without maps names no folder
						if (count > 0)
							jfolders.put(folders_json);
					}
				}
				JSONObject output_json = new JSONObject();
				output_json.put("folders", jfolders);
				output_json.put("maps", jmaps);
				// The merged object has two keys, folders and maps. It is parsed and then saved
				// through ImportUtils, and the code saveSelectedMaps returns becomes the task
				// result.
				import_utils.parseData(output_json, true);
				result = import_utils.saveSelectedMaps(true);
			} catch (JSONException e) {
				e.printStackTrace();
				result = FAIL_TO_IMPORT;
			}
			return result;
		}

	}

}
