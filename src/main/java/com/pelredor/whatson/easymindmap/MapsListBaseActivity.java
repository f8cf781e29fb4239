/*
 * Shows one folder's maps in a grid and handles the actions the adapter reports for each map:
 * open, star, edit, delete, set a reminder and sync. The `maps` list is shared by reference with
 * the adapter, so every change is made to that list and then followed by notifyDataSetChanged.
 * updateDB loads the list on a background thread and refills it on the UI thread through
 * `handler`, which is never assigned in this class and must be set before updateDB is called. The
 * sync callbacks refresh the matching entry in place and close the loading dialog.
 */
package com.pelredor.whatson.easymindmap;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.GridView;

import com.pelredor.whatson.easymindmap.adapter.MapsAdapter;
import com.pelredor.whatson.easymindmap.db.DBManager;
import com.pelredor.whatson.easymindmap.dialog.DialogDel;
import com.pelredor.whatson.easymindmap.dialog.DialogLoading;
import com.pelredor.whatson.easymindmap.dialog.DialogLogin;
import com.pelredor.whatson.easymindmap.models.EMap;
import com.pelredor.whatson.easymindmap.utils.DblogUploadManager;
import com.pelredor.whatson.easymindmap.utils.FoldersManager;
import com.pelredor.whatson.easymindmap.utils.MapSyncManager;
import com.pelredor.whatson.easymindmap.utils.MapsManager;
import com.pelredor.whatson.easymindmap.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;

public class MapsListBaseActivity extends BaseFragmentActivity implements AbsListView.OnScrollListener,
	DatePickerDialog.OnDateSetListener, DblogUploadManager.OnUploadFinish, MapsAdapter.MapClickListener,
	DialogDel.OnDelDialogConfirm, MapSyncManager.SyncEvents {
	
	/**
	 * Used for storage calls on the UI thread, while updateDB builds its own MapsManager on the
	 * worker thread.
	 */
	protected MapsManager maps_manager = new MapsManager();
	protected MapsAdapter adapter;
	protected DBManager db;
	protected Handler handler;
	protected DatePickerDialog dpDialog;
	protected boolean isOnlyStar;
	/**
	 * The adapter built in updateList holds this same instance, so it is refilled in place and
	 * never replaced.
	 */
	protected ArrayList<EMap> maps = new ArrayList<EMap>();
	protected int folder_id;
	protected DialogLoading dialogLoading = new DialogLoading();
	/**
	 * Codes that updateDB posts to `handler` once the list is refilled, telling the receiver
	 * whether any maps were found.
	 */
	public static final int UPDATE_DB_WITH_RESULTS = 312;
	public static final int UPDATE_DB_NO_RESULTS = 313;

	protected DialogLogin dialogLogin;

	protected Calendar cld = Calendar.getInstance();

	protected GridView gv;

	protected FoldersManager folders_manager;
	protected int last_position = 0;
	protected MapSyncManager map_sync_manager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = DBManager.getInstance();
		map_sync_manager = new MapSyncManager(this);
		map_sync_manager.setSyncEvents(this);
		folders_manager = FoldersManager.getInstance(this);
	}
	

	public void updateDB(){
		if(dialogLoading == null){
			dialogLoading = new DialogLoading();
		}
		// The isAdded check keeps a second tap from showing a fragment that is already on screen.
		if(!dialogLoading.isAdded()){
			dialogLoading.show(fm, "");
		}
		new Thread(){
			public void run(){
				super.run();
				MapsManager manager = new MapsManager();
				// folder_id and isOnlyStar are read when the thread runs, not when updateDB is
				// called.
				final ArrayList<EMap> tmp_maps = manager.getMapsByFolderId(folder_id, isOnlyStar);
				//the grid's list changes on the UI thread only, where the grid reads it
				handler.post(new Runnable(){
					public void run(){
						maps.clear();
						for(EMap m : tmp_maps){
							maps.add(m);
						}
						// The message is sent only after the list is refilled, so whatever handles
						// it already sees the new contents.
						Message msg = handler.obtainMessage();
						if(maps.size() > 0){
							msg.what = UPDATE_DB_WITH_RESULTS;
						}else{
							msg.what = UPDATE_DB_NO_RESULTS;
						}
						msg.sendToTarget();
					}
				});
			}
		}.start();
	}

	/**
	 * The reminder is stored as the picked local day at 00:00:01, in whole seconds since the
	 * epoch. Calendar months start at zero, so picking March gives monthOfYear 2 and the tip shows
	 * 3.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		//set time and date
		cld = Calendar.getInstance();
		cld.set(Calendar.YEAR, year);
		cld.set(Calendar.MONTH, monthOfYear);
		cld.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		cld.set(Calendar.HOUR_OF_DAY, 0);
		cld.set(Calendar.MINUTE, 0);
		cld.set(Calendar.SECOND, 1);
		int remind_at = (int)(cld.getTimeInMillis()/1000);

		// Reads the map id that setRemindDay stored on this view, so setRemindDay must run before
		// the picker can call back here.
		View v = dpDialog.getDatePicker().getChildAt(0);
		int _id = (Integer)v.getTag();

		maps_manager.updateRemindInfo(_id, remind_at);
		app.Tip(getString(R.string.feedback_success_setting_remind) + cld.get(Calendar.YEAR) + "-" + (cld.get(Calendar.MONTH) + 1 )+ "-" + cld.get(Calendar.DAY_OF_MONTH));

		// After the folder counters are updated, the map is reloaded from storage and its fields
		// are copied into the list entry the grid shows.
		FoldersManager.getInstance(MapsListBaseActivity.this).updateAllCounters();
		this.findAndUpdateMapInList(maps_manager.getMapById(_id));
		adapter.notifyDataSetChanged();
		return;
	}

	public void setRemindDay(int id){
		cld.setTimeInMillis(System.currentTimeMillis());
		// The dialog is built once and then reused, so today's date is preset only the first time;
		// later shows open on the date last picked.
		if(dpDialog == null){
			dpDialog = new DatePickerDialog(this, this, cld.get(Calendar.YEAR), cld.get(Calendar.MONTH), cld.get(Calendar.DAY_OF_MONTH));
			dpDialog.setCanceledOnTouchOutside(true);
		}
		//the map id is kept on the picker so onDateSet knows which map to update
		View v = dpDialog.getDatePicker().getChildAt(0);
		v.setTag(id);
		dpDialog.setTitle(getString(R.string.dialog_title_setRemindDay));
		long currentTime = System.currentTimeMillis();
		// Setting the minimum one second in the past keeps today selectable while earlier days are
		// blocked.
		dpDialog.getDatePicker().setMinDate(currentTime-1000);		
		dpDialog.show();
	}

	@Override
    public void onUploadFinish(DblogUploadManager.UploadDblogBean dblog, boolean is_finish_all) {
		if(dialogLoading != null){ 
			dialogLoading.dismissAllowingStateLoss();
		}
	}
	
	public static final int MAPVIEW_CLICK = 4099;
	@Override
	public void onMapClicked(int position) {
        System.out.println(String.format("map clicked %d", position));
        EMap map = maps.get(position);
        Intent intent = null;
		// gmode 0 to 3 chooses which graph screen opens, and each screen receives the map's _id as
		// the "_id" extra.
		switch (map.gmode) {
            case 0:
                intent = new Intent(this, GraphForceDirectedActivity.class);
				break;
            case 1:
                intent = new Intent(this, GraphTreeActivity.class);
				break;
			case 2:
				intent = new Intent(this, GraphStepsActivity.class);
				break;
			case 3:
				intent = new Intent(this, GraphListicleActivity.class);
				break;
            default:
				break;
		}
		intent.putExtra("_id", map._id);
		startActivity(intent);
	}
	
	@Override
	public void onRemindClicked(int position) {
        System.out.println(String.format("remind clicked %d", position));
        EMap map = maps.get(position);
        setRemindDay(map._id);
	}

	@Override
	public void onStarClicked(int position) {
        System.out.println(String.format("star is clicked %d", position));
        EMap map = maps.get(position);
        // The map object from the list is passed in directly, so this method refreshes only the
        // adapter.
        maps_manager.changeStarStatus(map);
	    adapter.notifyDataSetChanged();
	}

	public static final int EDIT = 4098;
	@Override
	public void onEditClicked(int position) {
        System.out.println(String.format("edit is clicked %d", position));
        EMap map = maps.get(position);
		Intent intent = new Intent(this, SubmitActivity.class);
		intent.putExtra("type", SubmitActivity.FLAG_EDIT);
		intent.putExtra("_id", map._id);
		startActivity(intent);
	}

	public static final int DEL = 4096;
	@Override
	public void onDelClicked(int position) {
        System.out.println(String.format("del is clicked %d", position));
        EMap map = maps.get(position);
		// The dialog carries both values back: the id to delete from storage and the position to
		// remove from the list.
		DialogDel dialogDel = DialogDel.newInstance(map._id, position);
		dialogDel.setOnDelDialogConfirm(this);
		dialogDel.show(fm, "del");
	}

	public static final int UPLOAD = 4100;
	@Override
	public void onUploadClicked(int position) {
        System.out.println(String.format("upload is clicked %d", position));
        EMap map = maps.get(position);
		// The loading dialog is shown only if the pre-check passes; the sync callbacks below
		// dismiss it.
		if(map_sync_manager.syncMapPreCheck(map)){
			dialogLoading.show(fm, "loading");
		}
	}

	@Override
	public void onFolderNameClicked(int position) {
		
	}

	@Override
	public void onDelDialogConfirm(int id, int position) {
		// The map is looked up again by id, and position is assumed to still point at the same
		// entry in `maps`.
		EMap map = maps_manager.getMapById(id);
		maps_manager.delMap(map);
		maps.remove(position);
		adapter.notifyDataSetChanged();
	}


	@Override
	public void onDelDialogCancel(int id) {

	}
	
	@Override
	public void onGuest() {
		if(dialogLogin == null){
			dialogLogin = new DialogLogin();
		}
		dialogLogin.show(fm, "login dialog");
		dialogLoading.dismissAllowingStateLoss();
	}

	@Override
	public void onDblogIdFound(final EMap map) {
		String[] items = getResources().getStringArray(R.array.upload_or_download);
		new AlertDialog.Builder(this)
			.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Choice 0 pushes the local map and choice 1 pulls the remote copy, so the
					// order of the upload_or_download array must match these branches.
					if(which == 0){//upload/update
						map_sync_manager.updateDblog(map);
						dialogLoading.show(fm, "loading");
					}else if(which == 1){//download
						map_sync_manager.downloadDblog(map);
						dialogLoading.show(fm, "loading");
					}
					dialog.dismiss();
				}
			})
			.show();
	}
	@Override
	public void onDblogUploaded(EMap map) {
		findAndUpdateMapInList(map);
		dialogLoading.dismissAllowingStateLoss();
	}
	@Override
	public void onDblogDownloaded(EMap map) {
		findAndUpdateMapInList(map);
		dialogLoading.dismissAllowingStateLoss();
	}

	/**
	 * Scans the list for an entry with the same _id and copies the given map's fields into it. The
	 * list entry is updated rather than replaced, so the adapter keeps its reference. If _id
	 * repeats, the last match wins; if nothing matches, nothing changes.
	 */
	public void findAndUpdateMapInList(EMap map){
		EMap downloaded_map = null;
		for(EMap m : maps){
			if(m._id == map._id){
				downloaded_map = m;
			}
		}
		if(downloaded_map != null){
			maps_manager.copyEMapInstance(downloaded_map, map);
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	public void updateList(){
		// The grid and adapter are created only on the first call; later calls only recompute the
		// column count and refresh.
		if(gv == null){
			gv = (GridView)findViewById(R.id.gv);
			adapter = new MapsAdapter(this, maps, false);
			adapter.setMapClickListener(this);
			gv.setAdapter(adapter);
			gv.setOnScrollListener(this);
		}
		//one column per 600px of screen width, at least one, at most one per map
		int num = (int)Math.max(1, Math.floor(Utils.getScreenSize(this)[0] / (200 * 3)));
		if(maps.size() > 0){
			num = Math.min(maps.size(), num);
		}
        gv.setNumColumns(num);
        // Restores the scroll position to last_position, which this class only reads.
        gv.setSelection(last_position);
		adapter.notifyDataSetChanged();
	}
}
