/*
 * Lists every folder with its maps in an expandable checkbox list and writes the checked maps of
 * each checked folder to a file. ExportUtils builds the folder tree and holds the selection state.
 * AllFilesAdapter displays that tree and calls Update to refresh after a change. Export turns each
 * chosen folder into {"map":[...]} using MapsManager and writes it under the folder's name through
 * FileUtils.
 */
package com.pelredor.whatson.easymindmap;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import com.pelredor.whatson.easymindmap.adapter.AllFilesAdapter;
import com.pelredor.whatson.easymindmap.dialog.DialogLoading;
import com.pelredor.whatson.easymindmap.models.TransferFolder;
import com.pelredor.whatson.easymindmap.models.TransferMap;
import com.pelredor.whatson.easymindmap.utils.ExportUtils;
import com.pelredor.whatson.easymindmap.utils.FileUtils;
import com.pelredor.whatson.easymindmap.utils.FoldersManager;
import com.pelredor.whatson.easymindmap.utils.MapsManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExportFileActivity extends BaseFragmentActivity implements
		AllFilesAdapter.Update {
	/**
	 * This list is replaced by the ExportUtils folder list in onCreate, and the adapter is given
	 * that list.
	 */
	ArrayList<TransferFolder> folders = new ArrayList<TransferFolder>();
	ExportUtils export_utils;
	ExpandableListView exlv_files;
	AllFilesAdapter allFilesAdapter;
	Handler handler;
	DialogLoading dialogLoading;

	@Override
	public void Update() {
		allFilesAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setDisplayShowHomeEnabled(false); // Remove Application's icon
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayUseLogoEnabled(false);
			ab.setHomeButtonEnabled(true);
			ab.setIcon(R.drawable.logo48);
			ab.setTitle(R.string.page_export);
		}
		export_utils = new ExportUtils(this);
		setContentView(R.layout.activity_export_file);

		// Set all folders
		folders = export_utils.getAllFolders();
		// Maps are attached to every folder before setFileList, so the adapter receives the full
		// tree from the start.
		export_utils.addMapsForFolder(folders);
		setFileList();

		handler = new Handler() {
			@SuppressLint("DefaultLocale")
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Any message closes the loading dialog. Only what == 0 also shows the success tip
				// and closes the screen.
				if (dialogLoading != null)
					dialogLoading.dismissAllowingStateLoss();
				switch (msg.what) {
				case 0:
					app.Tip(R.string.feedback_success_in_exporting_to_pc);
					finish();
					break;
				}
			}
		};
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.export_map, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: // app icon in action bar clicked, go home
			finish();
			break;
		case R.id.action_export:
			exportMapsToFiles();
			break;
		case R.id.action_select_unselect:
			// Toggles the selection inside export_utils, then redraws the list so the checkboxes
			// show the change.
			export_utils.swapSelect();
			if (allFilesAdapter != null)
				allFilesAdapter.notifyDataSetChanged();
		}
		return super.onOptionsItemSelected(item);
	}

	private void exportMapsToFiles() {
		if (validateData()) {
			FoldersManager.getInstance(this);
			MapsManager maps_manager = new MapsManager();
			try {
				ArrayList<TransferFolder> selected_folders = export_utils.getSelectedFolders();
				for (TransferFolder f : selected_folders) {
					// Folders are filtered by checked again here. A checked folder with no checked
					// maps still writes {"map":[]}.
					if (f.checked) {
						JSONObject result = new JSONObject();
						JSONArray maps_arr = new JSONArray();
						for (TransferMap map : f.maps) {
							if (map.checked) {
								JSONObject map_json = maps_manager.mapToJson(map, this);
								maps_arr.put(map_json);
							}
						}
						result.put("map", maps_arr);
						// Example: folder "Work" with map A checked and map B unchecked gives a
						// file named Work containing {"map":[<A's JSON>]}.
						FileUtils.writeFile(result.toString(), f.name);
					}
				}
				// The tip is shown only after every folder is written. A JSONException stops the
				// loop, so files already written remain and no tip appears.
				app.Tip(R.string.feedback_success_in_exporting_to_pc);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private boolean validateData() {
		boolean valid = true;
		if (export_utils.getSelectedFolders().size() == 0) {
			app.Tip(R.string.feedback_select_no_files_to_export_or_import);
			valid = false;
		}
		return valid;
	}

	/** Set the ListView for files according their Folders */
	private void setFileList() {
		exlv_files = (ExpandableListView) findViewById(R.id.exlv_files);
		// This activity is passed as both the context and the Update listener.
		allFilesAdapter = new AllFilesAdapter(this, folders, this);
		exlv_files.setAdapter(allFilesAdapter);
	}

}
