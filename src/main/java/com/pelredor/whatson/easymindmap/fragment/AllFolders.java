/*
 * Shows every folder in a grid, with a banner counting maps and folders, and turns taps, long
 * presses and context-menu choices into folder actions. onResume calls updateList, which refreshes
 * counters through FoldersManager, refills the list the adapter draws and redraws the banner. A
 * tap or long press stores the folder in selected_folder, the shared state that every later action
 * reads: entering, the password dialogs in MainActivity, renaming, deleting, creating a map and
 * reordering. Reorder actions write through FoldersManager and then call updateList, and
 * positionid keeps the scroll position so each refresh returns to it.
 */
package com.pelredor.whatson.easymindmap.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelredor.whatson.easymindmap.MainActivity;
import com.pelredor.whatson.easymindmap.MapListActivity;
import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.adapter.FolderListAdapter;
import com.pelredor.whatson.easymindmap.db.DBManager;
import com.pelredor.whatson.easymindmap.utils.FoldersManager;
import com.pelredor.whatson.easymindmap.utils.FoldersManager.Folder;
import com.pelredor.whatson.easymindmap.utils.Utils;

import java.util.ArrayList;

/**
 * All folders fragment
 */
public class AllFolders extends BaseFragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        AbsListView.OnScrollListener {

    public static final String TAG = "allfolders";
    public final static String dashLineStr = "------------------------------------------------";

    // Folders list
    ArrayList<Folder> folders = new ArrayList<>();
    LinearLayout.LayoutParams lp;

    // UI Folders
    GridView gv_folders;

    FolderListAdapter adapter;
    /**
     * Folder last tapped or long-pressed. It must be set before enterFolder or any context-menu
     * action runs, and the hosting activity can read it through getSelectedFolder.
     */
    Folder selected_folder;

    // Statistical view
    TextView tv_statistic;

    /*
    * Context menu items
    */
    private static final int MENU_CHANGE = 0;
    /**
     * Each menu id equals the index of its label in R.array.menu_folders, which is how
     * onCreateContextMenu pairs them.
     */
    private final static int MENU_DEL = 1;
    private final static int MENU_CREATE = 2;
    private final static int MENU_PASS = 3;
    private final static int MENU_UP = 4;
    private final static int MENU_DOWN = 5;
    private final static int MENU_TOP = 6;
    private final static int MENU_BOTTOM = 7;

    // First displayed position
    int positionid = 0;

    /*-------------------------- Override functions and callback ---------------------------*/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_folders, null);
        tv_statistic = (TextView)view.findViewById(R.id.tv_statistic);
        gv_folders = (GridView) view.findViewById(R.id.gv_folders);

        adapter = new FolderListAdapter(getActivity(), folders, false);

        gv_folders.setAdapter(adapter);
        gv_folders.setOnItemClickListener(this);
        gv_folders.setOnItemLongClickListener(this);
        gv_folders.setOnScrollListener(this);
        // One column per 400 units of screen width, with a minimum of one. For example, a width of
        // 1080 gives floor(2.7) = 2 columns, and any width under 800 gives 1.
        int num = (int) Math.max(1, Math.floor(Utils.getScreenSize(getActivity())[0] / 400));

        gv_folders.setNumColumns(num);
        // Lets a long press on a grid cell open the menu built in onCreateContextMenu.
        registerForContextMenu(gv_folders);

        return view;
    }

    /**
     * Builds the banner by filling the placeholders "x" and "y" in the string resource with the
     * map and folder counts, colouring and styling each number, then sliding the banner in.
     */
    private void setStatistic(){
        int folder_count = folders.size();
        DBManager db = DBManager.getInstance();
        // The map count is the number of rows in the maps table, whatever folder they belong to.
        Cursor c = db.getmDB().query("maps", new String[]{"_id"}, null, null, null, null, null);
        c.moveToFirst();
        int map_count = c.getCount();
        c.close();
        String raw = app.getString(R.string.attach_file_statistic);
        int color = app.getResources().getColor(R.color.DarkGreen2);
        // Placeholder positions are taken before the replacements, so the spans below have to
        // account for the shift.
        int posx = raw.indexOf("x");
        int posy = raw.indexOf("y");
        int lenx = ("" + map_count).length();
        int leny = ("" + folder_count).length();
        raw = raw.replace("x", "" + map_count);
        raw = raw.replace("y", "" + folder_count);
        SpannableString sstr = new SpannableString(raw);
        sstr.setSpan(new ForegroundColorSpan(color), posx, posx + lenx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Replacing "x" with a number of lenx digits moves "y" by lenx - 1, assuming "x" comes
        // first. For example, with posy 10 and map_count 25, the y span starts at 2 + 10 - 1 = 11,
        // and with folder_count 3 it ends at 10 + 2 + 1 - 1 = 12.
        sstr.setSpan(new ForegroundColorSpan(color), lenx + posy - 1, posy + lenx + leny - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sstr.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), posx, posx + lenx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sstr.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), lenx + posy - 1, posy + lenx + leny - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_statistic.setText(sstr);

        // Drops the banner in from 180 pixels above over 500 ms, with an overshoot at the end.
        TranslateAnimation t_ani = new TranslateAnimation(0, 0, -180, 0);
        t_ani.setRepeatCount(0);
        t_ani.setDuration(500);
        t_ani.setInterpolator(new OvershootInterpolator());
        tv_statistic.startAnimation(t_ani);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateList();
    }

    /**
     * Update the folders and map counters
     */
    public void updateList(){
        // Counters are refreshed before getSortedFolders is read, so the folders copied below
        // already carry the updated values.
        FoldersManager.getInstance(getActivity()).updateAllCounters();
        ArrayList<Folder> folders_copy = FoldersManager.getInstance(getActivity()).getSortedFolders();
        // Refilled in place so the adapter keeps working on the same list object it was given in
        // onCreateView.
        folders.clear();
        for(Folder f : folders_copy){
            folders.add(f);
        }
        adapter.notifyDataSetChanged();
        // Returns the grid to the first visible position recorded in onScrollStateChanged, so
        // reordering or resuming doesn't jump back to the top.
        gv_folders.setSelection(positionid);
        setStatistic();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Remembered first, because hvPass, enterFolder and the password dialogs all read
        // selected_folder.
        selected_folder = adapter.getItem(i);
        // Without a password the tap goes to the adapter's animation, with this fragment passed
        // along. With a password, only a MainActivity host is asked to check it, and any other
        // host does nothing.
        if(!hvPass()){
            adapter.showAni(i, view, this);
        } else {
            // check password before open the folder
            Activity ac = getActivity();
            if(ac instanceof MainActivity){
                ((MainActivity)ac).showFolderPassCheckDialog();
            }
        }
    }

    /**
     * Opens the map list for selected_folder by passing its _id as the "folder_id" extra, so the
     * folder must have been selected beforehand.
     */
    public void enterFolder(){
        Intent intent= new Intent(getActivity(),MapListActivity.class);
        Bundle b = new Bundle();
        b.putInt("folder_id", selected_folder._id);
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * Detect if the selected folder has password
     */
    private boolean hvPass(){
        // A password made only of spaces counts as no password, because of the trim.
        return !selected_folder.password.trim().equals("");
    }

    /**
     * Move folder up or down action
     */
    private void moveFolder(boolean isUp){
        FoldersManager f_manager = FoldersManager.getInstance(getActivity());
        if(isUp){
            // Up maps to moveFolderBack and down maps to moveFolderAHead, with false passed in
            // both cases.
            f_manager.moveFolderBack(selected_folder, false);
        } else {
            f_manager.moveFolderAHead(selected_folder, false);
        }
        updateList();
    }

    /**
     * Move folder to top or bottom
     */
    private void moveToTopOrBottom(boolean to_top){
        FoldersManager f_manager = FoldersManager.getInstance(getActivity());
        if(to_top)
            f_manager.moveFolderToTop(selected_folder);
        else
            f_manager.moveFolderToBottom(selected_folder);
        // Reloads from FoldersManager so the grid and banner show the new order.
        updateList();
    }

    /**
     * Remember the long-pressed folder for the context menu
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        selected_folder = adapter.getItem(i);
        // Returning false leaves the event unconsumed, so the context menu registered on the grid
        // still opens, with selected_folder already set for it.
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        String[] menuStrs = getResources().getStringArray(R.array.menu_folders);
        menu.add(0, MENU_CHANGE, 0, menuStrs[0]);
        menu.add(0, MENU_DEL, 0, menuStrs[1]);
        menu.add(0, MENU_CREATE, 0, menuStrs[2]);
        menu.add(0, MENU_PASS, 0, menuStrs[3]);
        menu.add(0, MENU_UP, 0, menuStrs[4]);
        menu.add(0, MENU_DOWN, 0, menuStrs[5]);
        menu.add(0, MENU_TOP, 0, menuStrs[6]);
        menu.add(0, MENU_BOTTOM, 0, menuStrs[7]);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Activity ac = getActivity();
        // Actions run only when MainActivity hosts this fragment, and super is called in every
        // case.
        if(ac instanceof MainActivity){
            switch (item.getItemId()){
                case MENU_CHANGE:
                    ((MainActivity)ac).switchRenameDialog(true);
                    break;
                case MENU_DEL:
                    ((MainActivity)ac).switchDelDialog(true, selected_folder._id);
                    break;
                case MENU_CREATE:
                    ((MainActivity)ac).createMap(selected_folder.name);
                    break;
                case MENU_PASS:
                    // Sets a password when the folder has none, and otherwise offers to change the
                    // existing one.
                    if(!hvPass()){
                        ((MainActivity)ac).showFolderPassDialog();
                    } else {
                        ((MainActivity)ac).showChangeDialog();
                    }
                    break;
                case MENU_UP:
                    moveFolder(true);
                    break;
                case MENU_DOWN:
                    moveFolder(false);
                    break;
                case MENU_TOP:
                    moveToTopOrBottom(true);
                    break;
                case MENU_BOTTOM:
                    moveToTopOrBottom(false);
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }


    /**
     * Callback function interface
     */
    public interface CallBack{
        public void addFolder(String folderName);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Records the first visible cell whenever the scroll state changes, for updateList to
        // restore.
        positionid = gv_folders.getFirstVisiblePosition();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    public Folder getSelectedFolder(){
        return selected_folder;
    }

}
