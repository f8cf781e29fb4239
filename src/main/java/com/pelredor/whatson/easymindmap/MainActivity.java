/*
 * Hosts the app's main screen: a left navigation drawer whose entries either swap in the folder
 * list fragment or start other activities, and an action bar whose items depend on the current
 * drawer entry. On launch it marks the maps whose reminders are due today, posts one notification
 * for them, and then installs AllFolders as the visible fragment. Dialogs and the AllFolders
 * fragment call back into the public folder methods here (add, rename, delete, set or check a
 * password). Those methods act on the folder that AllFolders has selected, persist the change
 * through FoldersManager and then refresh the fragment's list.
 */
package com.pelredor.whatson.easymindmap;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelredor.whatson.easymindmap.adapter.RootMenuAdapter;
import com.pelredor.whatson.easymindmap.dialog.DialogChangeFolderPass;
import com.pelredor.whatson.easymindmap.dialog.DialogDel;
import com.pelredor.whatson.easymindmap.dialog.DialogFillPass;
import com.pelredor.whatson.easymindmap.dialog.DialogFollowUs;
import com.pelredor.whatson.easymindmap.dialog.DialogInput;
import com.pelredor.whatson.easymindmap.dialog.DialogQuit;
import com.pelredor.whatson.easymindmap.dialog.DialogRename;
import com.pelredor.whatson.easymindmap.dialog.DialogSetFolderPass;
import com.pelredor.whatson.easymindmap.fragment.AllFolders;
import com.pelredor.whatson.easymindmap.models.EMap;
import com.pelredor.whatson.easymindmap.utils.FoldersManager;
import com.pelredor.whatson.easymindmap.utils.MapsManager;
import com.pelredor.whatson.easymindmap.utils.NotificationUtils;
import com.umeng.update.UmengUpdateAgent;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseFragmentActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * Drawer entry indexes, counted after the header row; they must follow the order of the
	 * menu_root string array and of icons.
	 */
	private final static int FOLDERS = 0;
	private final static int ENCY = 1;
	private final static int TAGSLIST = 2;
	private final static int REMINDS = 3;
	private final static int SETTINGS = 4;
	private final static int FOLLOWUS = 5;
	/**
	 * SEARCH and CREATE are action-bar item ids, kept apart from the drawer indexes and from the
	 * id 0 used by the create-folder item.
	 */
	private final static int SEARCH = 8192;
	private final static int CREATE = 8193;
	Fragment currentFg; // current visible fragment
	/**
	 * Set from the drawer position and used to choose the bar title and menu items; its default of
	 * 0 means the folders page.
	 */
	int currentFragmentId; // id of current visible fragment
	DrawerLayout dl;
	ActionBarDrawerToggle mDrawerToggle;
	MapsManager maps_manager = new MapsManager();
	AllFolders fragment_all_folders;
    DialogInput dialogCreateFolder = new DialogInput();
    DialogRename dialogRename = new DialogRename();
    DialogQuit dialogQuit = new DialogQuit();
    DialogDel dialogDel;
    DialogFollowUs dialogFollowUs;
    DialogSetFolderPass dialogFolderPass = new DialogSetFolderPass();
    DialogFillPass dialogPass = new DialogFillPass();
    DialogChangeFolderPass dialogChangePass = new DialogChangeFolderPass();
    /**
     * Reloaded each time the create-map item is tapped.
     */
    ArrayList<FoldersManager.Folder> folders = new ArrayList<FoldersManager.Folder>();
	/**
	 * Icon for each drawer entry, matched by index to the string at the same position in
	 * menu_root.
	 */
	final int[] icons = new int[] { R.raw.list, R.raw.btn_encyclopedia, R.raw.sidemenu_tag,
			R.raw.alarm, R.raw.settings, R.raw.about };

    private static final int REQUEST_ENABLE = 0x1001;

    // Create a BroadcastReceiver for ACTION_FOUND
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Ids of maps whose reminders fall due today, handed in by whatever started this activity.
		final ArrayList<Integer> remind_taday_ids = getIntent()
				.getIntegerArrayListExtra("remindIds");
		if (remind_taday_ids.size() > 0) {
			for (int id : remind_taday_ids) {
				EMap map = maps_manager.getMapById(id);
				if (map != null) {
					// Each map is stored again with remind set to 3 before the notification goes
					// up; a map whose id no longer resolves is skipped.
					map.remind = 3;
					try {
						maps_manager.updateMap(map);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// Tapping the notification opens the reminders list, and FLAG_UPDATE_CURRENT makes a
			// new posting reuse the pending intent.
			Intent pageIntent = new Intent(this, RemindsActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this,
					R.string.notification_remind_id, pageIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			String title = getString(R.string.notification_remind_id);
			String content = getString(R.string.notification_remind,
					remind_taday_ids.size());
			NotificationUtils.getInstance(this, remind_taday_ids.size())
					.showMsg(contentIntent, title, content);
		}

        ActionBar ab = getActionBar();
        if (ab != null ) {
			ab.setDisplayShowHomeEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayUseLogoEnabled(false);
			ab.setHomeButtonEnabled(true);
			ab.setIcon(R.drawable.logo48);
			invalidateOptionsMenu();
		}

		// The layout must be set before setView, which looks up the drawer and the menu list in
		// it.
		setContentView(R.layout.activity_main);
		setView();
		FragmentTransaction ft = fm.beginTransaction();
		// On a fresh instance the field is always null, so AllFolders is placed under the tag
		// "allfolders" and updateBar titles the bar with menu_root[0].
		if (fragment_all_folders == null) {
			fragment_all_folders = new AllFolders();
			ft.replace(R.id.fgm_cont, fragment_all_folders, "allfolders");
			currentFg = fragment_all_folders;
			ft.commitAllowingStateLoss();
			updateBar();
		}

		// initial app tutorial
		if (!app.getBool(R.string.key_initial_tutorial)) {
			// The flag is saved before the tutorial starts, so the tutorial and the opened drawer
			// appear only on the first launch.
			app.setBool(R.string.key_initial_tutorial, true);
			startActivity(new Intent(this, TutorialActivity.class));
			dl.openDrawer(Gravity.LEFT);
		}
        UmengUpdateAgent.update(this);
        // Passes MiPush SDK log lines to Logcat at debug level with an empty tag and ignores tag
        // changes.
        LoggerInterface newLogger = new LoggerInterface() {

            @Override
            public void setTag(String tag) {
                // ignore
            }

            @Override
            public void log(String content, Throwable t) {
                Log.d("", content, t);
            }

            @Override
            public void log(String content) {
                Log.d("", content);
            }
        };
        Logger.setLogger(this, newLogger);
	}

    /**
     * An intent with the extra "update" set to true returns to the folders page and reloads its
     * list.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle b = intent.getExtras();
        if (b != null) {
            if (b.containsKey("update") && b.getBoolean("update")) {
                jumpToAllFolders();
                getFragment_all_folders().updateList();
            }
        }
    }

    /**
     * Wires the drawer toggle and fills the drawer list. Each row is a JSON object holding a title
     * from menu_root and the icon at the same index.
     */
    @SuppressLint("NewApi")
	private void setView() {
		dl = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerToggle = new ActionBarDrawerToggle(this, dl,
                R.drawable.icon_ab_sidemenu, R.string.app_name,
                R.string.drawer_open) {

					public void onDrawerClosed(View view) {
						super.onDrawerClosed(view);
					}

					public void onDrawerOpened(View drawerView) {
						super.onDrawerOpened(drawerView);
					}
				};

		dl.setDrawerListener(mDrawerToggle);
		ListView lv_menu = (ListView) findViewById(R.id.lv_menu);
		lv_menu.setDivider(null);
		View header = LayoutInflater.from(this).inflate(
				R.layout.header_menu_main, null);
		// The header takes list position 0, which is why onItemClick subtracts one from each
		// position.
		lv_menu.addHeaderView(header);

		final String[] menuStrs = getResources().getStringArray(
				R.array.menu_root);
		ArrayList<JSONObject> arrlist = new ArrayList<JSONObject>();
		try {
			for (int i = 0, len = menuStrs.length; i < len; i++) {
				JSONObject json = new JSONObject();
				json.put("title", menuStrs[i]);
				json.put("icon", icons[i]);
				arrlist.add(json);
			}
			final RootMenuAdapter menuAdapter = new RootMenuAdapter(
					MainActivity.this, arrlist);
			lv_menu.setAdapter(menuAdapter);
			lv_menu.setOnItemClickListener(this);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The range check keeps the current title when the id is not a valid index, such as -1 after a
	 * header tap.
	 */
	private void changeTitle(int position) {
        ActionBar ab = getActionBar();
		final String[] arr = getResources().getStringArray(R.array.menu_root);
		if (position >= 0 && position < arr.length)
			ab.setTitle(arr[position]);
	}

	/**
	 * Closes the drawer, then acts on the tapped entry. For example, position 1 gives
	 * currentFragmentId 0 (FOLDERS) and shows the folder list, while position 3 gives 2 and starts
	 * TagsActivity. A tap on the header gives -1, which matches no case.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		dl.closeDrawers();
		if (parent.getId() == R.id.lv_menu) {
			currentFragmentId = position - 1;
			switch (currentFragmentId) {
			case FOLDERS:
				switchFragment(fragment_all_folders, "allfolders");
				updateBar();
				break;
			case ENCY:
				startActivity(new Intent(this, EncyActivity.class));
				break;
			case TAGSLIST:
				startActivity(new Intent(this, TagsActivity.class));
				break;
			case REMINDS:
				startActivity(new Intent(this, RemindsActivity.class));
				break;
			case SETTINGS:
				startActivity(new Intent(this, OptionsActivity.class));
				break;
			case FOLLOWUS:
				if (dialogFollowUs == null)
					dialogFollowUs = new DialogFollowUs();
				dialogFollowUs.show(fm, "");
				break;
			}
		}
	}

	/**
	 * Rebuilds the action-bar items through onPrepareOptionsMenu and then sets the title, so both
	 * follow currentFragmentId.
	 */
	private void updateBar() {
		invalidateOptionsMenu();
		changeTitle(currentFragmentId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case SEARCH:
			startActivity(new Intent(this, SearchActivity.class));
			break;
		case CREATE:
			Intent intent = new Intent(this, SubmitActivity.class);
			// create map under first folder
			// if there is no folder, create the default one; the sorted list is reloaded on each
			// tap, so get(0) below is the first folder as it is now.
			FoldersManager.getInstance(this).initDefaultFolder();
			folders = FoldersManager.getInstance(this).getSortedFolders();
			// A new map always goes into the first folder of the sorted list.
			FoldersManager.Folder first_folder = folders.get(0);
			Bundle b = new Bundle();
			b.putString("folder", first_folder.name);
			intent.putExtras(b);
			startActivity(intent);
			break;
		case 0:
			switchCreateFolderDialog(true, dialogCreateFolder);
			break;
		case android.R.id.home:
			if (dl.isDrawerOpen(Gravity.LEFT)) {
				dl.closeDrawers();
			} else {
				dl.openDrawer(Gravity.LEFT);
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Rebuilds the menu on every invalidate. Only the folders page gets items: create folder (id
	 * 0), create map and search, all shown in the bar.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		MenuItem item = null;
		if (currentFragmentId != CREATE) {
			if (currentFragmentId == FOLDERS) {
				item = menu.add(0, 0, 0, "createfolder");
				item.setIcon(R.drawable.createfolder);
                MenuItem createItem = menu.add(0, CREATE, 0, R.string.btn_create);
                createItem.setIcon(R.drawable.createmap);
                createItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				MenuItem searchItem = menu.add(0, SEARCH, 0, R.string.menu_search);
				searchItem.setIcon(R.drawable.search);
				searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			} else if (currentFragmentId == REMINDS) {
			}
		}
		if (item != null) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Opens the map editor for the named folder with type -1.
	 */
	public void createMap(String fdname) {
		Intent intent = new Intent(this, SubmitActivity.class);
		Bundle b = new Bundle();
		b.putString("folder", fdname);
		b.putInt("type", SubmitActivity.FLAG_CREATE_NEW);
		intent.putExtras(b);
		startActivity(intent);
	}

	/**
	 * Back opens the quit dialog, unless it is already added, instead of running the default back
	 * handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!dialogQuit.isAdded()) {
				dialogQuit.show(fm, "dialog");
			}
			return false;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Runs after state restore, so the toggle's indicator matches whether the drawer is open.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
		// switchFragment does nothing when AllFolders is already current, so this only acts after
		// another fragment has replaced it.
		switch (currentFragmentId) {
		case FOLDERS:
			switchFragment(fragment_all_folders, "allfolders");
			break;
		}
	}

	/**
	 * A null name is ignored and a blank one only shows a tip. Otherwise the folder is added and
	 * the list reloaded.
	 */
	public void addFolderName(String folderName) {
		if (folderName != null) {
			if (folderName.trim().equals("")) {
				app.Tip(R.string.feedback_invalid_folder_name);
			} else {
				FoldersManager folders_manager = FoldersManager.getInstance(this);
				folders_manager.addFolder(folderName);
				fragment_all_folders.updateList();
			}
		}
	}

	/**
	 * Does nothing if either fragment is null or the target is already current. The target is
	 * shown if already added, otherwise added under tag; the old fragment is removed in both
	 * cases. Committing with state loss allowed lets this run after the state is saved.
	 */
	public void switchFragment(Fragment to, String tag) {
		if (currentFg != null && to != null && currentFg != to) {
			FragmentTransaction ft = fm.beginTransaction();
			if (to.isAdded()) {
				ft.show(to).remove(currentFg).commitAllowingStateLoss();
			} else {
				ft.add(R.id.fgm_cont, to, tag).remove(currentFg)
						.commitAllowingStateLoss();
			}
			currentFg = to;
		}
	}

	/**
	 * Deletes whichever folder AllFolders has selected, so a folder must be selected first.
	 */
	public void delFolder() {
		FoldersManager.Folder selected_folder = fragment_all_folders.getSelectedFolder();
		FoldersManager.getInstance(this).delFolder(selected_folder);
		fragment_all_folders.updateList();
	}

	/**
	 * The blank check trims, but the untrimmed name is stored. The folder record is saved before
	 * the maps that name it are updated, and the list is reloaded last.
	 */
	public void renameFolder(String newName) {
		FoldersManager.Folder selected_folder = fragment_all_folders.getSelectedFolder();
		if (newName.trim().equals("")) {
			app.Tip(R.string.feedback_invalid_folder_name);
		} else {
			FoldersManager folders_manager = FoldersManager.getInstance(this);
			selected_folder.name = newName;
			folders_manager.updateFolder(selected_folder, true);
			folders_manager.updateFolderNameInMaps(newName, selected_folder);
			fragment_all_folders.updateList();
		}
	}

	/**
	 * The isAdded checks keep a dialog from being shown twice or dismissed when it is not showing.
	 */
	public void switchCreateFolderDialog(boolean isToShow, DialogFragment dialog) {
		if (isToShow) {
			if (!dialog.isAdded()) {
				dialog.show(fm, "dialog");
			}
		} else {
			if (dialog.isAdded()) {
				dialog.dismissAllowingStateLoss();
			}
		}
	}

	/**
	 * Each call to show builds a new DialogDel carrying selected_id and shows it under the tag
	 * "dialog"; a call to hide dismisses the one shown.
	 */
	public void switchDelDialog(boolean isToShow,
			int selected_id) {
		if (isToShow || dialogDel == null) dialogDel = DialogDel.newInstance(selected_id, 0);
		if (isToShow && !dialogDel.isAdded()) {
			dialogDel.show(fm, "dialog");
		} else if (dialogDel.isAdded()) {
			dialogDel.dismissAllowingStateLoss();
		}
	}

	public void switchRenameDialog(boolean isToShow) {
		if (isToShow && !dialogRename.isAdded()) {
			dialogRename.show(fm, "dialog");
		} else if (dialogRename.isAdded()) {
			dialogRename.dismissAllowingStateLoss();
		}
	}
	
	/**
	 * dialogLoading comes from BaseFragmentActivity and shares the "dialog" tag with the other
	 * dialogs here.
	 */
	public void switchDialogLoading(boolean isToShow) {
		if (isToShow && !dialogLoading.isAdded()) {
			dialogLoading.show(fm, "dialog");
		} else if (dialogLoading.isAdded()) {
			dialogLoading.dismissAllowingStateLoss();
		}
	}

	public AllFolders getFragment_all_folders() {
		return fragment_all_folders;
	}

	/**
	 * The id is set before updateBar, so the title and menu show the folders page when the
	 * fragment is swapped in.
	 */
	public void jumpToAllFolders() {
		currentFragmentId = FOLDERS;
		updateBar();
		switchFragment(fragment_all_folders, "allfolders");
	}

	public void showFolderPassDialog() {
		if (!dialogFolderPass.isAdded())
			dialogFolderPass.show(fm, "dialog");
	}

	public void showChangeDialog() {
		if (!dialogChangePass.isAdded())
			dialogChangePass.show(fm, "dialog");
	}

	/**
	 * Saves the password on the selected folder, with false as the second argument to
	 * updateFolder, and then confirms with a tip.
	 */
	public void setFolderPass(String password) {
		FoldersManager.Folder selected_folder = fragment_all_folders.getSelectedFolder();
		selected_folder.password = password;
		FoldersManager.getInstance(this).updateFolder(selected_folder, false);
		fragment_all_folders.updateList();
		app.Tip(R.string.feedback_success_setting_folder_pw);
	}

	public void showFolderPassCheckDialog() {
		if (!dialogPass.isAdded())
			dialogPass.show(fm, "dialog");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Has two modes. With isShowMsg true it is an unlock attempt: a match enters the folder, a
	 * mismatch shows a tip, and it returns true either way. With isShowMsg false it checks the old
	 * password before a change: "abc" against a stored "abd" shows a tip and returns false.
	 */
	public boolean checkFolderPass(String password, boolean isShowMsg) {
		boolean result = true;
		FoldersManager.Folder selected_folder = fragment_all_folders.getSelectedFolder();
		if (isShowMsg) {
			if (selected_folder.password.equals(password)) {
				fragment_all_folders.enterFolder();
			} else {
				app.Tip(R.string.feedback_fail_in_fill_folder_pass);
			}
		} else {
			if (!selected_folder.password.equals(password)) {
				app.Tip(R.string.feedback_fail_in_fill_old_pass);
				result = false;
			}
		}
		return result;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch(requestCode) {
            case REQUEST_ENABLE:
                if (resultCode == RESULT_OK) {
                    // Register the BroadcastReceiver
                    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                    registerReceiver(mReceiver, filter);
                    IntentFilter filter1 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                    registerReceiver(mReceiver, filter1);
                    BluetoothAdapter.getDefaultAdapter();
                }
                break;

        }
    }
}
