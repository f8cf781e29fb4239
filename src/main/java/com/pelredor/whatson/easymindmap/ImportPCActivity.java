/*
 * Fetches a folder-and-map listing from the URL passed in the intent, shows it in an expandable
 * list, and saves the user's chosen maps to the database. onCreate sends the request and opens a
 * loading dialog. requsetOnSuccess parses the JSON, then posts it with REQUEST_GET_MAPS to the
 * handler, which fills the shared folders list, refreshes the adapter and closes the dialog on
 * the main thread. Menu actions toggle the selection through import_utils or start
 * AsyncSaveToDB, whose integer result picks the feedback shown.
 */
package com.pelredor.whatson.easymindmap;

import android.app.ActionBar;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import com.pelredor.whatson.easymindmap.adapter.AllFilesAdapter;
import com.pelredor.whatson.easymindmap.dialog.DialogLoading;
import com.pelredor.whatson.easymindmap.models.TransferFolder;
import com.pelredor.whatson.easymindmap.utils.FoldersManager;
import com.pelredor.whatson.easymindmap.utils.ImportUtils;
import com.pelredor.whatson.easymindmap.utils.WebUtils;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class ImportPCActivity extends BaseFragmentActivity implements
		AllFilesAdapter.Update, WebUtils.RequestCallback

{

	public static final int REQUEST_GET_MAPS = 0x3a4;
	ExpandableListView exlv_files;

	AllFilesAdapter allFilesAdapter;
	ArrayList<TransferFolder> folders;

	ImportUtils import_utils;
	String url = "";
	Handler handler;
	DialogLoading dialogLoading;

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

		// getExtras() returns null when the intent carries no extras, so the launching code must
		// always supply "url" or this line throws.
		url = getIntent().getExtras().getString("url");
		setContentView(R.layout.activity_import_pc);
		import_utils = new ImportUtils(ImportPCActivity.this);
		// Created in onCreate, so it is bound to the main looper; the network callback posts here
		// so that adapter and dialog changes happen on the UI thread.
		handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case REQUEST_GET_MAPS:
					if (msg.obj != null)
						updateData((JSONObject) msg.obj);
					allFilesAdapter.notifyDataSetChanged();
					dialogLoading.dismissAllowingStateLoss();
					break;
				}
			};
		};

		folders = new ArrayList<>();
		exlv_files = (ExpandableListView) findViewById(R.id.exlv_files);
		allFilesAdapter = new AllFilesAdapter(this, folders, ImportPCActivity.this);
		exlv_files.setAdapter(allFilesAdapter);
		WebUtils.Request_params params = new WebUtils.Request_params();
		params.api = "static";
		params.method = "get";
		params.url = url;
		params.request_code = REQUEST_GET_MAPS;
		WebUtils.getInstance(this).sendRequest(params, this);
		if (dialogLoading == null)
			dialogLoading = new DialogLoading();
		// This dialog is dismissed by the handler when the REQUEST_GET_MAPS message arrives, which
		// both the reply and a failed request send.
		dialogLoading.show(fm, "loading");
	}

	/**
	 * Refills folders, the same list instance handed to the adapter, in place rather than
	 * assigning a new list; import_utils keeps the parsed state that swapSelect and
	 * saveSelectedMaps later use.
	 */
	private void updateData(JSONObject json) {
		import_utils.parseData(json);
		ArrayList<TransferFolder> new_folders = import_utils.getAllFolders();
		folders.clear();
		for (TransferFolder f : new_folders) {
			folders.add(f);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.import_map, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_select_unselect:
			import_utils.swapSelect();
			if (allFilesAdapter != null)
				allFilesAdapter.notifyDataSetChanged();
			break;
		case android.R.id.home:
			ImportPCActivity.this.finish();
			break;
		case R.id.action_import:
			new AsyncSaveToDB().execute();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void Update() {
		allFilesAdapter.notifyDataSetChanged();

	}

	@Override
	public boolean requsetOnSuccess(Call call, String result,
			String api, int request_code) throws IOException {
		// The message is obtained before parsing. If result is not valid JSON, the stack trace is
		// printed and the message is still sent without the JSON, so the dialog closes and the
		// list keeps its previous contents.
		Message msg = handler.obtainMessage();
		switch (request_code) {
		case REQUEST_GET_MAPS:
			JSONObject json;
			try {
				json = new JSONObject(result);
				msg.obj = json;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			msg.what = REQUEST_GET_MAPS;
			msg.sendToTarget();
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean requestOnError(Call call, IOException e) {
		handler.obtainMessage(REQUEST_GET_MAPS).sendToTarget();
		return false;
	}

	/**
	 * Runs saveSelectedMaps off the main thread. In onPostExecute, 0 means success: counters are
	 * refreshed and the screen closes. 1 means nothing was selected, and 2 means a folder name was
	 * invalid. Any other value shows no message.
	 */
	private class AsyncSaveToDB extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			return import_utils.saveSelectedMaps();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (dialogLoading == null)
				dialogLoading = new DialogLoading();
			// The dialog instance created in onCreate is reused here, so one field tracks both
			// loading phases.
			dialogLoading.show(fm, "loading");
		}

		@Override
		protected void onPostExecute(Integer integer) {
			super.onPostExecute(integer);
			if (dialogLoading != null)
				dialogLoading.dismissAllowingStateLoss();
			switch (integer) {
			case ImportUtils.SUCCESS_IMPORT:
				app.Tip(R.string.feedback_success_in_import_from_pc);
				FoldersManager.getInstance(app).updateAllCounters();
				finish();
				break;

			case ImportUtils.NO_SELECT_FILES:
				app.Tip(R.string.feedback_select_no_files_to_export_or_import);
				break;
			case ImportUtils.WRONG_FOLDER_NAME:
				app.Tip(R.string.feedback_invalid_folder_name);
				break;
			}
		}
	}



}
