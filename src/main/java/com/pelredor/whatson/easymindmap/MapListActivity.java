/*
 * Lists the maps of one folder, whose id comes from the launching intent's "folder_id" extra and
 * whose name becomes the bar title. Every resume or state restore reloads through updateDB. A
 * handler then hides the loading dialog and refreshes the list, adding a tip when nothing was
 * found. The bar toggles between all maps and starred maps only, and can start a new map in this
 * folder.
 */
package com.pelredor.whatson.easymindmap;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

public class MapListActivity extends MapsListBaseActivity {
	private final static int CREATEMAP = 0;
	private final static int ONLYSTAR = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maplist);

		// this activity has to receive a folder_id from other activity
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		if (b != null) {
			if (b.containsKey("folder_id")) {
				folder_id = b.getInt("folder_id");
			}
		}
		
		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayUseLogoEnabled(false);
			ab.setHomeButtonEnabled(true);
			ab.setIcon(R.drawable.logo48);
			ab.setTitle(folders_manager.getNameById(folder_id));
		}
		// Any message first dismisses the loading dialog. Code 312 only refreshes the list. Code
		// 313 also shows a tip whose wording depends on whether only starred maps are being
		// listed.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (dialogLoading != null) {
					dialogLoading.dismissAllowingStateLoss();
				}
				switch (msg.what) {
				case UPDATE_DB_WITH_RESULTS:
					updateList();
					break;
				case UPDATE_DB_NO_RESULTS:
					if (isOnlyStar) {
						app.Tip(R.string.feedback_no_star_map);
					} else {
						app.Tip(R.string.feedback_no_map_yet);
					}
					updateList();
					break;
				}
			}
		};
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		updateDB();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		updateDB();
	}


	/**
	 * Id 0 starts SubmitActivity with this folder's name, home finishes, and ONLYSTAR flips the
	 * filter, rebuilds the menu and reloads.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == CREATEMAP) {
			Intent intent = new Intent(this, SubmitActivity.class);
			Bundle b = new Bundle();
			b.putString("folder", folders_manager.getNameById(folder_id));
			intent.putExtras(b);
			startActivity(intent);
		} else if (item.getItemId() == android.R.id.home) {
			finish();
		} else if(item.getItemId() == ONLYSTAR) {
			isOnlyStar = !isOnlyStar;
			invalidateOptionsMenu();
			updateDB();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The star item's label and icon show the current filter: with only starred maps listed it
	 * offers "show all" with a filled star, otherwise a hollow star.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		MenuItem starItem = null;
		if (isOnlyStar) {
			starItem = menu.add(0, ONLYSTAR, 0, R.string.menu_show_all);
			starItem.setIcon(R.drawable.star);
		} else {
			starItem = menu.add(0, ONLYSTAR, 0, R.string.menu_show_star);
			starItem.setIcon(R.drawable.star_hollow);
		}
		MenuItem createItem = menu.add(0, CREATEMAP, 0, R.string.menu_create_map);
		createItem.setIcon(R.drawable.createmap);
		starItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		createItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onPrepareOptionsMenu(menu);
	}
	
}
