/*
 * Shows a mind map as steps in a StepView, loading it the same way as the listicle screen: from
 * the extras for recommended or encyclopedia maps, otherwise from MapsManager by _id.
 * checkUserType then either builds the layout or shows DialogLogin. The menu depends on whether
 * the map is recommended, whether the user passed the check, and on edit mode. Its items save,
 * export, share, switch graph type, toggle edit mode, and set the background color or the columns.
 * Taps on nodes go to callBack for links and to onEdit for editing, and updateGraph and setLock
 * complete each edit.
 */
package com.pelredor.whatson.easymindmap;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.pelredor.whatson.easymindmap.dialog.DialogEditNode;
import com.pelredor.whatson.easymindmap.dialog.DialogGraphBgColor;
import com.pelredor.whatson.easymindmap.dialog.DialogLogin;
import com.pelredor.whatson.easymindmap.dialog.DialogSetCollumn;
import com.pelredor.whatson.easymindmap.dialog.DialogUrls;
import com.pelredor.whatson.easymindmap.interfaces.OnNodeClick;
import com.pelredor.whatson.easymindmap.interfaces.OnSavingBitmap;
import com.pelredor.whatson.easymindmap.models.EMap;
import com.pelredor.whatson.easymindmap.utils.MapsManager;
import com.pelredor.whatson.easymindmap.utils.Utils;
import com.pelredor.whatson.easymindmap.view.StepView;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class GraphStepsActivity extends GraphBaseActivity implements OnNodeClick, OnSavingBitmap {

    StepView stv; // Main step view
    int maxLevel = -1;
    EMap map;
    int _id;
    /**
     * Set by onEdit when the edit dialog opens; only setLock(false) lets another edit start.
     */
    boolean lock;
    boolean isPelredorUser;
    /**
     * Set in onCreate, then fetched again by the edit and browse items before they change the
     * title.
     */
    ActionBar ab;

    /**
     * Created eagerly and reused for every tap on a node with several links.
     */
    DialogUrls dialogUrls = new DialogUrls(); // Dialog for showing choices
    DialogSetCollumn dialogSetCollumn; // Dialog for setting collumns
    DialogGraphBgColor dialogSetStepBgColor; // Dialog for setting step background color

    MapsManager maps_manager = new MapsManager();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView in checkUserType, because window features cannot be
        // requested once content exists.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        ab = getActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayUseLogoEnabled(false);
            ab.setHomeButtonEnabled(true);
            ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_trans_bar));
            ab.setTitle(R.string.page_title_map);
        }

        // Needed on the id path too: the id is stored here before the stored map replaces this
        // object.
        map = new EMap();

        Bundle b = getIntent().getExtras();

        if (b.containsKey("recommended") || b.containsKey("encyclopedia")) {
            // Without MULTILINE, only content that is blank as a whole is replaced; content with
            // any text is kept as is.
            map.content = b.getString("cont").replaceAll("^\\s*$", ""); // Blank content becomes empty
            map.title = b.getString("title");
            map.recommended = true;
        } else {
            map._id = getIntent().getIntExtra("_id", -1);
            // Returning skips checkUserType, so no layout is inflated and stv stays null.
            if (map._id == -1) return; // Invalid id
            // Replaces the temporary map with the record stored under that id.
            map = maps_manager.getMapById(map._id);
            map.edit_mode = b.containsKey("isEdit");
        }

        checkUserType();
    }

    /**
     * Recommended maps always get the step layout. Other maps need isPelredorUser, and the menu
     * also reads it. On the login branch stv is never assigned.
     */
    public void checkUserType() {
        isPelredorUser = Utils.getInstance().isPelredorUser(!map.recommended);
        if (map.recommended || isPelredorUser) {
            // Rebuilds the menu with the loaded map and the current value of isPelredorUser.
            invalidateOptionsMenu();
            setContentView(R.layout.activity_stepgraph);
            stv = (StepView) findViewById(R.id.lnv);
            stv.setData(map);
            stv.setOnNodeClickListener(this);
            stv.setOnSavingBitmap(this);
        } else {
            DialogLogin dialog = new DialogLogin();
            if (!dialog.isAdded()) dialog.show(fm, "dialog");
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Every branch still reaches the superclass handler. Graph-switch items finish this activity
     * after starting the next one.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        case R.id.action_save:
            Intent intent = new Intent(this, SubmitActivity.class);
            Bundle b = new Bundle();
            b.putInt("type", SubmitActivity.FLAG_SAVE_REC);
            b.putString("title", map.title);
            b.putString("content", map.content);
            // 2 is this activity's gmode; GraphListicleActivity sends 3 for the same action.
            b.putInt("gmode", 2);
            intent.putExtras(b);
            startActivity(intent);
            finish();
            break;
        case R.id.action_export_img:
            // false exports and true shares; progress comes back through the OnSavingBitmap
            // listener registered in checkUserType.
            stv.saveAsBitmap(false);
            break;
        case R.id.action_share:
            stv.saveAsBitmap(true);
            break;
        case R.id.action_graph_tree:
            intent = new Intent(this, GraphTreeActivity.class);
            b = new Bundle();
            b.putInt("_id", map._id);
            // A recommended map has no stored record, so its title and content go with the id for
            // the target's extras branch.
            if (map.recommended) {
                b.putBoolean("recommended", true);
                b.putString("title", map.title);
                b.putString("cont", map.content);
            }
            intent.putExtras(b);
            startActivity(intent);
            finish();
            break;
        case R.id.action_graph_listicle:
            intent = new Intent(this, GraphListicleActivity.class);
            b = new Bundle();
            b.putInt("_id", map._id);
            if (map.recommended) {
                b.putBoolean("recommended", true);
                b.putString("title", map.title);
                b.putString("cont", map.content);
            }
            intent.putExtras(b);
            startActivity(intent);
            finish();
            break;
        case R.id.action_edit:
            // Only the flag and the title change; onPrepareOptionsPanel picks graph_edit on the
            // rebuild.
            map.edit_mode = true;
            invalidateOptionsMenu();
            ab = getActionBar();
            if (ab != null) ab.setTitle(R.string.page_title_map_edit_mode);
            break;
        case R.id.action_browse:
            map.edit_mode = false;
            invalidateOptionsMenu();
            ab = getActionBar();
            if (ab != null) ab.setTitle(R.string.page_title_map);
            break;
        case R.id.action_graph_fdg:
            intent = new Intent(this, GraphForceDirectedActivity.class);
            b = new Bundle();
            b.putInt("_id", map._id);
            if (map.recommended) {
                b.putBoolean("recommended", true);
                b.putString("title", map.title);
                b.putString("cont", map.content);
            }
            intent.putExtras(b);
            startActivity(intent);
            finish();
            break;
        case R.id.action_color:
            if (dialogSetStepBgColor == null)
                dialogSetStepBgColor = new DialogGraphBgColor();
            b = new Bundle();
            b.putInt("type", DialogGraphBgColor.STEP);
            dialogSetStepBgColor.setArguments(b);
            dialogSetStepBgColor.show(fm, "DialogSetStepBgColor");
            break;
        case R.id.action_collumn:
            // Built once and reused, and shown without arguments.
            if (dialogSetCollumn == null) dialogSetCollumn = new DialogSetCollumn();
            dialogSetCollumn.show(fm, "DialogSetCollumn");
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Redraws the current map, and does nothing when stv was never set.
     */
    public void updateGraph() {
        if (stv != null) stv.setData(map);
    }

    /**
     * The menu is cleared and re-inflated on each call. Recommended maps get graph_push_edit. A
     * user who failed checkUserType gets an empty menu, since it was cleared above. Otherwise edit
     * mode chooses graph_edit and browse mode chooses step_display.
     */
    @Override protected boolean onPrepareOptionsPanel(View view, Menu menu) {
        menu.clear();
        MenuInflater inflater = getMenuInflater();

        if (map.recommended)
            inflater.inflate(R.menu.graph_push_edit, menu);
        else {
            if (!isPelredorUser) return super.onPrepareOptionsPanel(view, menu);
            if (map.edit_mode)
                inflater.inflate(R.menu.graph_edit, menu);
            else
                inflater.inflate(R.menu.step_display, menu);
        }
        return super.onPrepareOptionsPanel(view, menu);
    }

    @Override public void onClick(View v) {
        super.onClick(v);
    }

    /**
     * An empty url means no link. "a b" splits into two links and opens the choice dialog, while a
     * single link opens directly.
     */
    @Override public void callBack(String word, int id, String url) {
        if (!url.equals("")) {
            // Check if there is more than 1 url
            String[] group = url.split("\\s+");
            if (group.length == 1) // If there is only one link, open it. If there's more, show a dialog to offer the choice
                openWebPage(url);
            else if (group.length > 1) {
                dialogUrls.setUrls(group);
                dialogUrls.show(fm, "dialog");
            }
        }
    }

    @Override public void onSaveStart() {
        // The isAdded check keeps the same dialog fragment from being shown twice when saves
        // overlap.
        if (!dialogLoading.isAdded()) dialogLoading.show(fm, "dialog");
    }

    @Override public void onSaveEnd(File bmFile, boolean isSaveToShare) {
        // dismissAllowingStateLoss still closes the dialog after the activity state has been
        // saved. Exceptions from sharing are printed, not thrown.
        dialogLoading.dismissAllowingStateLoss();
        try {
            Utils.getInstance().shareImg(this, bmFile, isSaveToShare);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override public void onSaveFailed() {
        dialogLoading.dismissAllowingStateLoss();
        Utils.getInstance().makeToast(R.string.feedback_out_of_memory);
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    /**
     * Keeps cont before start, drops start through end inclusive, and inserts node. For cont
     * "!x!yz", start 2, end 4 and node "!w", the clamp leaves end at 4, the tail is empty, and the
     * result is "!x!w". Nothing happens unless start < end.
     */
    public void updateGraph(String node, int start, int end, String cont, String title) {
        if (start < end) {
            // If end + 1 would pass the length, end becomes length - 1 so that substring(end + 1)
            // yields an empty tail.
            end = (end + 1 > cont.length() ? (cont.length() - 1) : end);
            // Split the content with the edited node as delimiter
            String[] temp = { cont.substring(0, start), cont.substring(end + 1, cont.length()) };
            // Concatenate the two sides of the content with the edited node
            String newcont = temp[0] + node + temp[1];
            // Filter out the line feeds from the content
            map.content = newcont.replaceAll("\n", "");
            map.title = title;
            // Saves, then reloads by id before redrawing. On a JSONException the changed content
            // and title remain only in memory.
            try {
                maps_manager.updateMap(map);
                map = maps_manager.getMapById(map._id);
                map.edit_mode = true;
                stv.setData(map);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * -1 is read as offset 0 and lower values are ignored. Edits run only in edit mode and while
     * unlocked.
     */
    @Override public void onEdit(int start) {
        if (start >= -1) {
            if (start == -1) start = 0;
            if (map.edit_mode && !lock) {
                lock = true; // lock the editing action to prevent from firing bugs
                // Pick up the word
                String temp = map.content.substring(start).replaceAll("！", "!").replaceAll("\n", "");
                // Without this extra '!', the last node has no following marker and the lookahead
                // below could not match it. For example, "!end" becomes "!end!" and matches
                // "!end".
                temp += "!"; // To make sure the last node can be detected
                // One or more '!' and the text before the next '!': "!!sub!x!" gives "!!sub".
                Pattern p = Pattern.compile("!!*[^!]+(?=!)"); // Matching the title(s) in commands
                Matcher m = p.matcher(temp);
                String node = "";
                if (m.find()) // Find the title
                    node = m.group();
                // Show dialog for user to edit
                DialogEditNode dialogEditNode = new DialogEditNode();
                Bundle args = new Bundle();
                args.putString("node", node);
                args.putInt("start", start);
                // The dialog receives the node, its start offset and the full content, which are
                // the values updateGraph needs to splice the edit.
                args.putString("full", map.content);
                args.putString("title", map.title);
                dialogEditNode.setArguments(args);
                dialogEditNode.show(fm, "DialogEditNode");
            }
        }
    }

}
