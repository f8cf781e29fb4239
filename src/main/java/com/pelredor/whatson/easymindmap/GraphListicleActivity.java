/*
 * Shows one mind map as a list in a ListicleView. A recommended or encyclopedia map takes its
 * title and content straight from the intent extras; any other map is loaded by _id through
 * MapsManager. checkUserType then either builds the layout or shows DialogLogin. The menu can save
 * through SubmitActivity, export or share a bitmap, switch to another graph activity, toggle edit
 * mode or pick a background color. Node taps arrive through OnNodeClick: callBack opens links,
 * onEdit opens DialogEditNode, updateGraph splices edited text back and persists it, and setLock
 * clears the flag that onEdit sets.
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
import com.pelredor.whatson.easymindmap.dialog.DialogLoading;
import com.pelredor.whatson.easymindmap.dialog.DialogLogin;
import com.pelredor.whatson.easymindmap.dialog.DialogUrls;
import com.pelredor.whatson.easymindmap.interfaces.OnNodeClick;
import com.pelredor.whatson.easymindmap.interfaces.OnSavingBitmap;
import com.pelredor.whatson.easymindmap.models.EMap;
import com.pelredor.whatson.easymindmap.utils.MapsManager;
import com.pelredor.whatson.easymindmap.utils.Utils;
import com.pelredor.whatson.easymindmap.view.ListicleView;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class GraphListicleActivity extends GraphBaseActivity implements OnNodeClick,
        OnSavingBitmap {

    int _id;
    EMap map;
    ListicleView lsv;
    /**
     * Set by onEdit while an edit dialog is open, so further taps are ignored until setLock(false)
     * clears it.
     */
    boolean lock;
    boolean isPelredorUser;
    MapsManager maps_manager = new MapsManager();
    DialogLoading dialogLoading;
    DialogUrls dialogUrls;
    DialogGraphBgColor dialogGraphBgColor;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before any content view is added, and checkUserType
        // adds one later; together with the transparent bar drawable, the content can draw under
        // the action bar.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayUseLogoEnabled(false);
            ab.setHomeButtonEnabled(true);
            ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_trans_bar));
            ab.setTitle(R.string.page_title_map);
        }

        // A fresh EMap is needed even on the id path, because the id is stored on it first and the
        // stored map then replaces it.
        map = new EMap();

        Bundle b = getIntent().getExtras();

        // Either key means the map is not looked up by id, so the extras must carry both cont and
        // title.
        if (b.containsKey("recommended") || b.containsKey("encyclopedia")) {
            // Without MULTILINE the anchors span the whole string, so a string such as space plus
            // newline becomes empty, while "a\n " is left unchanged.
            map.content = b.getString("cont").replaceAll("^\\s*$", ""); // Blank content becomes empty
            map.title = b.getString("title");
            map.recommended = true;
        } else {
            // -1 marks an absent id. Returning here skips checkUserType, so no layout is set, lsv
            // stays null and map stays an empty EMap.
            map._id = getIntent().getIntExtra("_id", -1);
            if (map._id == -1) return;
            map = maps_manager.getMapById(map._id);
            map.edit_mode = b.containsKey("isEdit");
        }

        checkUserType();
    }

    /**
     * Recommended maps are always shown; others need isPelredorUser. On the login branch no layout
     * is inflated and lsv stays null, which is why the menu handlers and updateGraph check it.
     */
    public void checkUserType() {
        isPelredorUser = Utils.getInstance().isPelredorUser(!map.recommended);
        if (map.recommended || isPelredorUser) {
            // Makes onPrepareOptionsPanel run again now that the map is loaded.
            invalidateOptionsMenu();
            setContentView(R.layout.activity_listicle);
            lsv = (ListicleView) findViewById(R.id.lsv);
            lsv.setOnNodeClickListener(this);
            lsv.setOnSavingBitmap(this);
            lsv.setData(map);
        } else {
            DialogLogin dialog = new DialogLogin();
            dialog.show(fm, "dialog");
        }
    }

    /**
     * The menu is cleared and re-inflated each time, so every invalidateOptionsMenu replaces it
     * whole. Recommended maps get graph_push_edit, edit mode graph_edit and all others
     * listicle_display.
     */
    @Override protected boolean onPrepareOptionsPanel(View view, Menu menu) {
        menu.clear();
        MenuInflater inflater = getMenuInflater();

        if (map.recommended)
            inflater.inflate(R.menu.graph_push_edit, menu);
        else if (map.edit_mode)
            inflater.inflate(R.menu.graph_edit, menu);
        else
            inflater.inflate(R.menu.listicle_display, menu);

        return super.onPrepareOptionsPanel(view, menu);
    }

    /**
     * Every branch still reaches the superclass call. Items that start another graph activity also
     * finish this one, so this screen does not stay underneath it.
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
            // 3 is this activity's gmode; GraphStepsActivity sends 2 for the same action.
            b.putInt("gmode", 3);
            intent.putExtras(b);
            startActivity(intent);
            finish();
            break;
        case R.id.action_export_img:
            // false means export and true means share; onSaveEnd later receives an isSaveToShare
            // flag and hands it to shareImg.
            if (lsv != null) lsv.saveAsBitmap(false);
            break;
        case R.id.action_share:
            if (lsv != null) lsv.saveAsBitmap(true);
            break;
        case R.id.action_graph_tree:
            intent = new Intent(this, GraphTreeActivity.class);
            b = new Bundle();
            b.putInt("_id", map._id);
            // A recommended map has no stored record, so its title and content travel with the id
            // and the target activity takes its extras branch.
            if (map.recommended) {
                b.putBoolean("recommended", true);
                b.putString("title", map.title);
                b.putString("cont", map.content);
            }
            intent.putExtras(b);
            startActivity(intent);
            finish();
            break;
        case R.id.action_graph_step:
            intent = new Intent(this, GraphStepsActivity.class);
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
            // Only the flag and the title change here; onEdit reads edit_mode on the next tap.
            map.edit_mode = true;
            invalidateOptionsMenu();
            ActionBar ab1 = getActionBar();
            if (ab1 != null) ab1.setTitle(R.string.page_title_map_edit_mode);
            break;
        case R.id.action_browse:
            map.edit_mode = false;
            invalidateOptionsMenu();
            ActionBar ab2 = getActionBar();
            if (ab2 != null) ab2.setTitle(R.string.page_title_map);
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
            // Built once and reused; this screen sends LISTICLE, GraphStepsActivity sends STEP.
            if (dialogGraphBgColor == null) dialogGraphBgColor = new DialogGraphBgColor();
            b = new Bundle();
            b.putInt("type", DialogGraphBgColor.LISTICLE);
            dialogGraphBgColor.setArguments(b);
            dialogGraphBgColor.show(fm, "DialogSetStepBgColor");
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Redraws the current map, and does nothing when the login branch left lsv unset.
     */
    public void updateGraph() {
        if (lsv != null) lsv.setData(map);
    }

    /**
     * Keeps cont before start, drops everything from start through end inclusive, and inserts node
     * there. For cont "!a!bc!d" with start 2, end 4 and node "!xy", the result is "!a" + "!xy" +
     * "!d" = "!a!xy!d". Nothing happens when start >= end.
     */
    public void updateGraph(String node, int start, int end, String cont, String title) {
        if (start < end) {
            // Clamps end so that end + 1 is a valid substring start. With length 7 and end 7, end
            // becomes 6 and the tail is empty.
            end = (end + 1 > cont.length() ? (cont.length() - 1) : end);
            // Split the content with the edited node as delimiter
            String[] temp = { cont.substring(0, start), cont.substring(end + 1, cont.length()) };
            // Concatenate the two sides of the content with the edited node
            String newcont = temp[0] + node + temp[1];
            // Filter out the line feeds from the content
            map.content = newcont.replaceAll("\n", "");
            map.title = title;
            // The map is saved and then reloaded by id, so the view draws the stored record. A
            // JSONException is only printed, and the in-memory content and title keep the new
            // values.
            try {
                maps_manager.updateMap(map);
                map = maps_manager.getMapById(map._id);
                map.edit_mode = true;
                lsv.setData(map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    @Override public void onSaveStart() {
        // Created once and shown for each save; onSaveEnd and onSaveFailed dismiss it.
        if (dialogLoading == null) dialogLoading = new DialogLoading();
        dialogLoading.show(fm, "dialog");
    }

    @Override public void onSaveEnd(File bmFile, boolean isSaveToShare) {
        dialogLoading.dismiss();
        Utils.getInstance().shareImg(this, bmFile, isSaveToShare);
    }

    @Override public void onSaveFailed() {
        dialogLoading.dismiss();
        Utils.getInstance().makeToast(R.string.feedback_out_of_memory);
    }

    /**
     * An empty url means the node has no link. Whitespace splits the links, so "a b" gives two
     * entries and opens DialogUrls, while a single link opens directly.
     */
    @Override public void callBack(String word, int id, String url) {
        if (!url.equals("")) {
            // Check if there is more than 1 url
            String[] group = url.split("\\s+");
            if (group.length == 1) // If there is only one link, open it. If there's more, show a dialog to offer the choice
                openWebPage(url);
            else if (group.length > 1) {
                if (dialogUrls == null) dialogUrls = new DialogUrls();
                dialogUrls.setUrls(group);
                dialogUrls.show(fm, "dialog");
            }
        }
    }

    /**
     * Values below -1 are ignored and -1 is read as offset 0. Taps outside edit mode, or while
     * lock is set, do nothing.
     */
    @Override public void onEdit(int start) {
        if (start >= -1) {
            if (start == -1) start = 0;
            if (map.edit_mode && !lock) {
                lock = true; // lock the editing action to prevent from firing bugs
                // Pick up the word
                String temp = map.content.substring(start).replaceAll("！", "!").replaceAll("\n", "");
                temp += "!"; // To make sure the last node can be detected
                // Matches one or more '!' plus the text before the next '!'. "!!child!next!"
                // yields "!!child". If start falls mid-text, as in "ild!next!", the match is
                // "!next". When nothing matches, node stays empty.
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
                // The dialog gets the node text, its offset in the full content and the title,
                // which are the values updateGraph's parameters take.
                args.putString("full", map.content);
                args.putString("title", map.title);
                dialogEditNode.setArguments(args);
                dialogEditNode.show(fm, "DialogEditNode");
            }
        }
    }

}
