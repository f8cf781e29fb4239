/*
 * Lets the user pick folders and maps and send them as one JSON post to the address passed in the
 * launching intent's "url" extra. Nothing is loaded until storage permission is granted; only then
 * are the folder tree, its adapter, the sync manager and the Handler created. The export menu
 * action gathers the selected folders and their checked maps, shows a loading dialog and posts the
 * result through WebUtils. The web callbacks turn every outcome into a Message for the Handler,
 * which always closes the dialog and, on success, shows a tip and finishes.
 */
package com.pelredor.whatson.easymindmap;

import android.Manifest;
import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.pelredor.whatson.easymindmap.adapter.AllFilesAdapter;
import com.pelredor.whatson.easymindmap.dialog.DialogLoading;
import com.pelredor.whatson.easymindmap.models.EMap;
import com.pelredor.whatson.easymindmap.models.TransferFolder;
import com.pelredor.whatson.easymindmap.models.TransferMap;
import com.pelredor.whatson.easymindmap.utils.ExportUtils;
import com.pelredor.whatson.easymindmap.utils.FoldersManager;
import com.pelredor.whatson.easymindmap.utils.MapSyncManager;
import com.pelredor.whatson.easymindmap.utils.MapsManager;
import com.pelredor.whatson.easymindmap.utils.WebUtils;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExportPcActivity extends BaseFragmentActivity implements AllFilesAdapter.Update, WebUtils.RequestCallback {
	AllFilesAdapter allFilesAdapter;
	MapSyncManager map_sync_manager;
	ExportUtils export_utils;

	/**
	 * Stays null until the permission callback runs; both web callbacks post to it.
	 */
	Handler handler;
	ExpandableListView exlv_files;
	ArrayList<TransferFolder> folders = new ArrayList<TransferFolder>();
	DialogLoading dialogLoading;
	/**
	 * Target address of the post, read from the intent extra "url" in onCreate.
	 */
	String url = "";
	/**
	 * These codes serve both as the WebUtils request code and as Message.what values read by the
	 * Handler.
	 */
	public static final int REQUEST_ERROR = 232;
	public static final int REQUEST_SEMD_MAPS = 278;

	@Override
	public void Update() {
		// Called through AllFilesAdapter.Update so the list redraws after its data changes.
		allFilesAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = getActionBar();
		if(ab != null){
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayUseLogoEnabled(false);
			ab.setHomeButtonEnabled(true);
			ab.setIcon(R.drawable.logo48);
			ab.setTitle(R.string.page_export);
		}

		this.export_utils = new ExportUtils(this);
		setContentView(R.layout.activity_export_pc);
		this.url = this.getIntent().getExtras().getString("url");

		PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, new String[]{
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE

		}, new PermissionsResultAction() {
			@Override
			public void onGranted() {
				// Maps are attached to the folders before the adapter is built, so the list shows
				// the whole tree from the start.
				folders = export_utils.getAllFolders();
				export_utils.addMapsForFolder(folders);
				setFileList();

				map_sync_manager = new MapSyncManager(ExportPcActivity.this);

				handler = new Handler(){
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						// Runs for every outcome, including errors and a reply whose status is not
						// "ok" (what stays 0).
						if(dialogLoading != null){
							// Unlike plain dismiss, this does not throw if the message arrives
							// after the activity's state is saved.
							dialogLoading.dismissAllowingStateLoss();
						}

						switch(msg.what){
							case REQUEST_SEMD_MAPS:
								app.Tip(R.string.feedback_success_in_exporting_to_pc);
								finish();
								break;
						}
					}
				};
			}

			@Override
			public void onDenied(String permission) {
				app.Tip(R.string.tip_need_right_to_export_map);
			}
		});
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		this.getMenuInflater().inflate(R.menu.export_map, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			break;
		case R.id.action_export:
			sendMaps();
			break;
		case R.id.action_select_unselect:
			// The selection state lives in export_utils, so the adapter has to be told to redraw
			// the new check marks.
			export_utils.swapSelect();
			if(allFilesAdapter != null){
				allFilesAdapter.notifyDataSetChanged();
			}
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void sendMaps(){
		if(this.validateData()){
			FoldersManager folders_manager = FoldersManager.getInstance(this);
			MapsManager maps_manager = new MapsManager();
			JSONObject result = new JSONObject();
			try {
				ArrayList<TransferFolder> selected_folders = export_utils.getSelectedFolders();
				JSONArray f_arr = new JSONArray();
				// Payload shape is {"folders":[...],"maps":[...]}; the folder array holds only
				// selected folders.
				for (TransferFolder f : selected_folders) {
					f_arr.put(folders_manager.folderToJson(f));
				}
				result.put("folders", f_arr);

				ArrayList<EMap> selected_maps = new ArrayList<EMap>();
				// Maps are taken only from selected folders and only when checked, so a checked
				// map inside an unselected folder is not sent.
				for(TransferFolder f: selected_folders){
					for(TransferMap tm: f.maps){
						if(tm.checked){
							selected_maps.add(tm);
						}
					}
				}
				JSONArray m_arr = new JSONArray();
				for (EMap map : selected_maps) {
					m_arr.put(maps_manager.mapToJson(map, this));
				}
				result.put("maps", m_arr);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// One dialog instance is kept and shown again on each export.
			if(dialogLoading == null){
				dialogLoading = new DialogLoading();
			}
			dialogLoading.show(fm, "loading");

			WebUtils.Request_params params = new WebUtils.Request_params();
			params.api = "static";
			params.method = "post";
			params.url = this.url;
			params.data = result;
			params.request_code = REQUEST_SEMD_MAPS;
			WebUtils.getInstance(this).sendRequest(params, this);
		}
	}

	private boolean validateData(){
		boolean res = true;
		if(export_utils.getSelectedFolders().size() == 0){
			app.Tip(R.string.feedback_select_no_files_to_export_or_import);
			res = false;
		}

		return res;
	}

	private void setFileList(){
		exlv_files = (ExpandableListView) findViewById(R.id.exlv_files);
		allFilesAdapter = new AllFilesAdapter(this, folders, this);
		exlv_files.setAdapter(allFilesAdapter);
	}

	@Override
	public boolean requsetOnSuccess(Call call, String result, String api, int request_code) throws IOException {
		Message msg = handler.obtainMessage();
		try {
			// Only a reply whose "status" is "ok" sets the success code; unparseable JSON sets
			// REQUEST_ERROR.
			JSONObject json = new JSONObject(result);
			String status = json.getString("status");
			if(status.equals("ok")){
				msg.what = REQUEST_SEMD_MAPS;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			msg.what = REQUEST_ERROR;
		}

		msg.sendToTarget();
		return false;
	}

	@Override
	public boolean requestOnError(Call call, IOException e) {
		// Network failures go through the same Handler path so the loading dialog is still closed.
		Message msg = handler.obtainMessage();
		msg.what = REQUEST_ERROR;
		msg.sendToTarget();
		return false;
	}
}
