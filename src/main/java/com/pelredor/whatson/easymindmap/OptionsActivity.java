/*
 * Builds the settings screen in code as a flat list of clickable rows and sends each click,
 * matched by preference key, to a dialog or another activity. The dialogs and other callers report
 * results back through the public methods, which store the value through App and rewrite the
 * matching row's summary, so onCreate (and with it setView) must have run before any of them is
 * used. The PC transfer path runs dialog code → verifyConnection, which builds a URL and sends a
 * GET to WebUtils → requsetOnSuccess or requestOnError. Success stores the re-encoded address and
 * opens the export or import activity; failure shows a toast through the handler.
 */
package com.pelredor.whatson.easymindmap;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.MenuItem;

import com.pelredor.whatson.easymindmap.dataObj.Constant;
import com.pelredor.whatson.easymindmap.db.DBManager;
import com.pelredor.whatson.easymindmap.dialog.DialogClearAll;
import com.pelredor.whatson.easymindmap.dialog.DialogConnectionCode;
import com.pelredor.whatson.easymindmap.dialog.DialogExport;
import com.pelredor.whatson.easymindmap.dialog.DialogLogin;
import com.pelredor.whatson.easymindmap.dialog.DialogNodeSelect;
import com.pelredor.whatson.easymindmap.dialog.DialogSetInputMode;
import com.pelredor.whatson.easymindmap.dialog.DialogSetPass;
import com.pelredor.whatson.easymindmap.dialog.DialogSetRadioTopic;
import com.pelredor.whatson.easymindmap.fragment.AllFolders;
import com.pelredor.whatson.easymindmap.utils.FileUtils;
import com.pelredor.whatson.easymindmap.utils.FoldersManager;
import com.pelredor.whatson.easymindmap.utils.MapsManager;
import com.pelredor.whatson.easymindmap.utils.Utils;
import com.pelredor.whatson.easymindmap.utils.WebUtils;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OptionsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener, WebUtils.RequestCallback {

    private PreferenceManager pm;
    private PreferenceScreen mainPS;

    /**
     * Positions in keys, shared by setView when it assigns keys and by onPreferenceClick when it
     * matches them, so a row and its click branch always read the same slot.
     */
    private static final int RADIO = 0;
    private static final int PASS = 1;
    private static final int INPUT_MODE = 2;
    private static final int NODE_GRAPH = 3;
    private static final int COLOR_SET = 4;
    private static final int EXPORT = 5;
    private static final int IMPORT = 6;
    private static final int EXPORT_FILE = 7;
    private static final int IMPORT_FILE = 8;
    private static final int CLEAR_DATA = 9;
    private static final int PELREDOR = 10;
    private static final int TUTORIAL = 11;
    private static final int ABOUT = 12;


    private App app;
    FragmentManager fm;
    DialogSetRadioTopic dialogSetRadioTopic; // init when click
    DialogSetPass dialogSetPass = new DialogSetPass();
    DialogSetInputMode dialogInputMode;  // init when click, for input mode
    DialogNodeSelect dialogNode = new DialogNodeSelect();
    DialogConnectionCode dialogConnectionCode; // init when click
    /**
     * Request codes passed to WebUtils and also used as handler message codes; the success message
     * is sent as 0, the same value as W_VERIFY.
     */
    private static final int W_VERIFY = 0;
    private static final int W_IMPORT = 1;
    private static final int W_EXPORT = 2;
    private static final int W_VERIFY_FAIL = 3;
    private Handler handler;
    /**
     * Holds the mode last given to verifyConnection: 0 for export, W_IMPORT (1) for import. These
     * are the values onPreferenceClick puts in the dialog's "mode" argument. While it is still -1,
     * a successful verify opens no activity.
     */
    private int inputOrOutput = -1;

    /**
     * Preference key string ids, indexed by the constants above. The entry at an index, not its
     * resource name, decides which row and click branch use it.
     */
    private int[] keys = new int[] {
            R.string.key_prefer_radio,
            R.string.key_prefer_pass,
            R.string.key_prefer_input,
            R.string.key_prefer_node,
            R.string.key_prefer_bg,
            R.string.key_prefer_export,
            R.string.key_prefer_import,
            R.string.key_prefer_export_file,
            R.string.key_prefer_import_file,
            R.string.key_clear_all,
            R.string.key_prefer_pelredor,
            R.string.key_prefer_import_pelredor,
            R.string.key_prefer_tutorial,
            R.string.key_prefer_about
            };

    /**
     * Summary strings for the node graphics, indexed by the stored key_node_graph_id; setNodeGraph
     * uses the same index into Constant.nodesRes.
     */
    private int[] nodeKeys = new int[] {
            R.string.node_dot,
            R.string.node_basket,
            R.string.node_basketball,
            R.string.node_bee,
            R.string.node_book,
            R.string.node_coffee,
            R.string.node_face,
            R.string.node_guitar,
            R.string.node_owl,
            R.string.node_snail,
            R.string.node_soccer,
            R.string.node_strawberry,
            R.string.node_watermelon,
            R.string.node_pumpkin,
            R.string.node_rabbit
    };

    private String connectionUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fm = getFragmentManager();

        app = (App) getApplicationContext();

        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayUseLogoEnabled(false);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(R.string.page_title_settings);
        }

        setContentView(R.layout.activity_options);

        setView();

        // The handler has no Looper argument, so it binds to the thread running onCreate, which is
        // the UI thread. Network callbacks post here so their toasts appear on that thread,
        // whichever thread the callback itself runs on.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // 0 is the success code sent by requsetOnSuccess.
                    case W_VERIFY:
                        app.Tip(R.string.feedback_success_connect);
                        break;
                    case W_VERIFY_FAIL:
                        app.Tip(R.string.feedback_wrong_connection_code);
                        break;
                    default:
                        break;
                }
            }

        };

    }

    @SuppressWarnings("deprecation")
    private void setView() {
        pm = getPreferenceManager();
        // The order of the addPreference calls below fixes row positions. updateInputMode reads
        // position 2, setNodeGraph position 3 and setLocalPass position PASS (1), so inserting a
        // row ahead of them would make those methods change the wrong summary.
        mainPS = pm.createPreferenceScreen(this);

        Preference lp_radio = new Preference(this);
        lp_radio.setTitle(getString(R.string.pr_title_radio));
        lp_radio.setSummary(getString(R.string.pr_sub_radio));
        lp_radio.setKey(getString(keys[RADIO]));
        lp_radio.setLayoutResource(R.layout.preference_custom);
        lp_radio.setOnPreferenceClickListener(this);
        mainPS.addPreference(lp_radio);

        Preference lp_pass = new Preference(this);
        lp_pass.setTitle(getString(R.string.pr_title_pass));

        int subInfoPass;
        // An empty stored local password means none is set, and the row says so.
        if (app.getStr(R.string.key_user_local_pass).equals("")) {
            subInfoPass = R.string.pr_sub_pass_no;
        } else {
            subInfoPass = R.string.pr_sub_pass_hv;
        }
        lp_pass.setSummary(subInfoPass);

        lp_pass.setKey(getString(keys[PASS]));
        lp_pass.setLayoutResource(R.layout.preference_custom);
        lp_pass.setOnPreferenceClickListener(this);
        mainPS.addPreference(lp_pass);

        Preference lp_input = new Preference(this);
        lp_input.setTitle(getString(R.string.pr_title_input));
        int subInputMode = app.getInt(R.string.key_input_mode);
        String[] menuStrs = getResources().getStringArray(R.array.menu_input_mode);
        // The modulo keeps the index inside the menu array. For example, a stored mode of 4 with 3
        // menu entries shows entry 1.
        String inputModeStr = menuStrs[subInputMode % menuStrs.length];
        lp_input.setSummary(inputModeStr);
        lp_input.setKey(getString(keys[INPUT_MODE]));
        lp_input.setLayoutResource(R.layout.preference_custom);
        lp_input.setOnPreferenceClickListener(this);
        mainPS.addPreference(lp_input);

        Preference lp_node = new Preference(this);
        lp_node.setTitle(getString(R.string.pr_title_node_set));
        int subInfoNode = app.getInt(R.string.key_node_graph_id);
        // -1 means no graphic has been chosen yet, so the row shows entry 0 of nodeKeys.
        if (subInfoNode == -1) {
            subInfoNode = 0;
        }
        lp_node.setKey(getString(keys[NODE_GRAPH]));
        lp_node.setSummary(nodeKeys[subInfoNode]);
        lp_node.setLayoutResource(R.layout.preference_custom);
        lp_node.setOnPreferenceClickListener(this);
        mainPS.addPreference(lp_node);

        Preference lp_bg = new Preference(this);
        lp_bg.setTitle(getString(R.string.pr_title_bg));
        lp_bg.setKey(getString(keys[COLOR_SET]));
        lp_bg.setLayoutResource(R.layout.preference_custom);
        lp_bg.setOnPreferenceClickListener(this);
        mainPS.addPreference(lp_bg);

        Preference lp_export = new Preference(this);
        lp_export.setTitle(getString(R.string.pr_title_export));
        lp_export.setSummary(R.string.pr_sub_export);
        lp_export.setKey(getString(keys[EXPORT]));
        lp_export.setLayoutResource(R.layout.preference_custom);
        lp_export.setOnPreferenceClickListener(this);
        mainPS.addPreference(lp_export);

        Preference lp_import = new Preference(this);
        lp_import.setTitle(getString(R.string.pr_title_import));
        lp_import.setSummary(R.string.pr_sub_import);
        lp_import.setKey(getString(keys[IMPORT]));
        lp_import.setLayoutResource(R.layout.preference_custom);
        lp_import.setOnPreferenceClickListener(this);
        mainPS.addPreference(lp_import);

        Preference lp_clear = new Preference(this);
        lp_clear.setTitle(getString(R.string.pr_title_clear_all_data));
        lp_clear.setKey(getString(keys[CLEAR_DATA]));
        lp_clear.setSummary(R.string.pr_sub_clear_all);
        lp_clear.setLayoutResource(R.layout.preference_custom);
        lp_clear.setOnPreferenceClickListener(this);
        mainPS.addPreference(lp_clear);

        Preference lp_pelredor = new Preference(this);
        lp_pelredor.setTitle(getString(R.string.pr_title_pelredor));
        lp_pelredor.setKey(getString(keys[PELREDOR]));
        lp_pelredor.setSummary(getCurrentUserStr());
        lp_pelredor.setLayoutResource(R.layout.preference_custom);
        lp_pelredor.setOnPreferenceClickListener(this);
        mainPS.addPreference(lp_pelredor);

        Preference lp_tutorial = new Preference(this);
        lp_tutorial.setTitle(getString(R.string.pr_title_tutorial));
        lp_tutorial.setKey(getString(keys[TUTORIAL]));
        lp_tutorial.setLayoutResource(R.layout.preference_custom);
        lp_tutorial.setOnPreferenceClickListener(this);
        mainPS.addPreference(lp_tutorial);

        Preference lp_about = new Preference(this);
        lp_about.setTitle(getString(R.string.pr_title_about));
        PackageManager pkm = getPackageManager();
        PackageInfo info;
        // If the package lookup fails, the exception is swallowed and the About row has no
        // summary.
        try {
            info = pkm.getPackageInfo(getPackageName(),0);
            lp_about.setSummary("V" + info.versionName);
        } catch (PackageManager.NameNotFoundException e) { }

        lp_about.setKey(getString(keys[ABOUT]));
        lp_about.setLayoutResource(R.layout.preference_custom);
        lp_about.setOnPreferenceClickListener(this);
        mainPS.addPreference(lp_about);

        setPreferenceScreen(mainPS);
    }

    /**
     * The Up arrow closes this screen; the item is still passed to super afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (key.equals(getString(keys[RADIO])) ) {
            if (dialogSetRadioTopic == null) {
                dialogSetRadioTopic = new DialogSetRadioTopic();
            }
            dialogSetRadioTopic.show(fm, "dialog");
        } else if (key.equals(getString(keys[PASS])) ) {
            dialogSetPass.show(fm, "dialog");
        } else if (key.equals(getString(keys[INPUT_MODE])) ) {
            if (dialogInputMode == null ) {
                dialogInputMode = new DialogSetInputMode();
            }
            dialogInputMode.show(fm, "dialog");
        } else if (key.equals(getString(keys[NODE_GRAPH])) ) {
            dialogNode.show(fm,"tag");
        }  else if (key.equals(getString(keys[COLOR_SET])) ) {
            startActivity(new Intent(this, SetColorActivity.class));
        } else if (key.equals(getString(keys[EXPORT]))) {
            if (dialogConnectionCode == null) {
                dialogConnectionCode = new DialogConnectionCode();
            }
            Bundle b = new Bundle();
            b.putInt("mode", 0);
            dialogConnectionCode.setArguments(b);
            dialogConnectionCode.show(fm, "dialogConnectionCode");

        } else if (key.equals(getString(keys[IMPORT]))) {
            if (dialogConnectionCode == null) {
                dialogConnectionCode = new DialogConnectionCode();
            }
            Bundle b = new Bundle();
            b.putInt("mode", 1);
            dialogConnectionCode.setArguments(b);
            dialogConnectionCode.show(fm, "dialogConnectionCode");
        } else if (key.equals(getString(keys[EXPORT_FILE])) ) {
            startActivity(new Intent(this, ExportFileActivity.class));
        }  else if (key.equals(getString(keys[IMPORT_FILE])) ) {
            startActivity(new Intent(this, ImportFileActivity.class));
        } else if (key.equals(getString(keys[CLEAR_DATA])) ) {
            DialogClearAll dialogClear = new DialogClearAll();
            dialogClear.show(fm, "dialog");
        } else if (key.equals(getString(keys[PELREDOR])) ) {
            DialogLogin dialogLogin = new DialogLogin();
            dialogLogin.show(fm, "dialog");
        } else if (key.equals(getString(keys[TUTORIAL])) ) {
            startActivity(new Intent(this, TutorialActivity.class));
        } else if (key.equals(getString(keys[ABOUT])) ) {
            startActivity(new Intent(this, AboutActivity.class));
        }
        return false;
    }

    /**
     * Returns the no-account text when no nick name is stored. Otherwise it takes the
     * attach_current_account text and replaces every literal "x" in it with the nick.
     */
    private String getCurrentUserStr() {
        String nick = app.getStr(R.string.key_user_nick_name);
        if (nick.equals("")) {
            nick = getString(R.string.pr_sub_pelredor_no_ac);
        } else {
            nick = getString(R.string.attach_current_account).replace("x", nick);
        }
        return nick;
    }

    /**
     * Rewrites the account row's summary, looking the row up by key rather than position, so it
     * reflects the stored nick at the moment of the call.
     */
    public void changeUserInfo() {
        (mainPS.findPreference(getString(keys[PELREDOR]))).setSummary(getCurrentUserStr());
    }

    /**
     * Re-reads the stored input mode and shows its menu label on row 2. The modulo wraps the index
     * in the same way setView does.
     */
    public void updateInputMode() {
        int subInputMode = app.getInt(R.string.key_input_mode);
        String[] menuStrs = getResources().getStringArray(R.array.menu_input_mode);
        String inputModeStr = menuStrs[subInputMode % menuStrs.length];
        (mainPS.getPreference(2)).setSummary(inputModeStr);
    }

    /**
     * Deletes every folder and then recreates the default one, so at least one folder exists
     * afterwards. It then deletes all maps through a fresh MapsManager and shows a toast.
     */
    public void clearAllData() {
        FoldersManager.getInstance(this).delAllFolders();
        FoldersManager.getInstance(this).initDefaultFolder();
        MapsManager maps_manager = new MapsManager();
        maps_manager.delAllMpas();
        Utils.getInstance().makeToast(R.string.feedback_finish_clear_all_data);
    }

    /**
     * Updates row 3 and stores the id. The id must be a valid index into nodeKeys, and into
     * Constant.nodesRes when it is above 0.
     */
    public void setNodeGraph(int id) {
        (mainPS.getPreference(3)).setSummary(nodeKeys[id]);
        app.setInt(R.string.key_node_graph_id, id);
        // Only ids above 0 rebuild the shared node bitmaps: a full-size one plus copies scaled by
        // 0.8 and 0.5. Id 0 leaves the Constant bitmaps as they were.
        if (id > 0) {
            Constant.nodebm = Utils.getInstance().createBm(Constant.nodesRes[id]);
            Constant.nodebmmid = Utils.getInstance().resizeBm(Constant.nodebm, 0.8f, 0.8f, 60);
            Constant.nodebmsmall = Utils.getInstance().resizeBm(Constant.nodebm, 0.5f, 0.5f, 60);
        }
    }

    /**
     * Stores pwstr as the local password either way. An empty string clears the password and sets
     * the row to "no password"; any other string sets it to "has password". Each case shows its
     * own toast.
     */
    public void setLocalPass(String pwstr) {
        if (pwstr.equals("")) {
            app.setStr(R.string.key_user_local_pass, pwstr);
            Utils.getInstance().makeToast(R.string.feedback_clear_pw);
            (mainPS.getPreference(PASS)).setSummary(R.string.pr_sub_pass_no);
        } else {
            app.setStr(R.string.key_user_local_pass, pwstr);
            Utils.getInstance().makeToast(R.string.feedback_success_setting_local_pw);
            (mainPS.getPreference(PASS)).setSummary(R.string.pr_sub_pass_hv);
        }
    }

    /**
     * Without external storage nothing is written. Otherwise it writes one file per folder, in
     * getSortedFolders order, in the format DialogExport gives, and shows the success toast once
     * the loop finishes. A JSON failure in one folder shows a failure toast but does not stop the loop.
     */
    public void exportMap(int formatType) {
        if (!FileUtils.checkSDCard()) {
            Utils.getInstance().makeToast(R.string.feedback_no_sdcard);
        } else {
            ArrayList<FoldersManager.Folder> folders = FoldersManager.getInstance(this).getSortedFolders();
            for (FoldersManager.Folder folder : folders) {
                exportMapToFile(folder.name, formatType);
            }
            app.Tip(R.string.feedback_succeed_export);
        }
    }

    /**
     * Reads the my_map rows whose folder column equals fd, in ascending _id order. Each row
     * becomes one object in the "map" array of a {"map":[...]} document, and the JSON text plus
     * the folder name are passed to FileUtils.writeFile. An empty folder yields {"map":[]}. In the
     * plain format each map is written instead as "[title]", its content and AllFolders.dashLineStr,
     * as ImportFiles reads plain text.
     */
    private void exportMapToFile(String fd, int formatType) {
        DBManager db =  DBManager.getInstance();
        Cursor cursor = db.getmDB().query("my_map",
                new String[] {"_id", "time", "title", "cont", "edittime", "folder", "star", "tags", "_id", "gmode"},
                "folder=?", new String[] {fd}, null, null, "_id ASC");

        JSONObject json = new JSONObject();
        JSONArray jarr = new JSONArray();
        StringBuilder plain = new StringBuilder();
        try {
            json.put("map", jarr);
            cursor.moveToFirst();
            while ( !cursor.isAfterLast() ) {
                JSONObject jo = new JSONObject();
                jo.put("time", cursor.getString(cursor.getColumnIndex("time")));
                jo.put("title", cursor.getString(cursor.getColumnIndex("title")));
                jo.put("cont", cursor.getString(cursor.getColumnIndex("cont")));
                jo.put("edittime", cursor.getString(cursor.getColumnIndex("edittime")));
                jo.put("folder", cursor.getString(cursor.getColumnIndex("folder")));
                jo.put("star", cursor.getString(cursor.getColumnIndex("star")));
                // Tags are stored as comma-separated text and reformatted by convertTags. The
                // result is put as a string value.
                jo.put("tags", convertTags(cursor.getString(cursor.getColumnIndex("tags"))));
                jo.put("_id", cursor.getString(cursor.getColumnIndex("_id")));
                jo.put("gmode", cursor.getString(cursor.getColumnIndex("gmode")));

                jarr.put(jo);
                plain.append("[" + cursor.getString(cursor.getColumnIndex("title")) + "]\n"
                        + cursor.getString(cursor.getColumnIndex("cont"))
                        + "\n" + AllFolders.dashLineStr + "\n");

                cursor.moveToNext();
            }
            cursor.close();
            FileUtils.writeFile(formatType == DialogExport.PLAIN ? plain.toString() : json.toString(), fd);
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.getInstance().makeToast(R.string.feedback_fail_export);
        }
    }

    /**
     * Turns a numeric connection code into a base URL on port 8080 and sends a GET to its "verify"
     * path, using this activity as the callback. The mode is saved first so the success handler
     * knows which activity to open.
     */
    public void verifyConnection(String code, int mode) {
        inputOrOutput = mode;
        if (code.length() == 6) {
            connectionUrl = "http://192.168." + Integer.parseInt(code.substring(0, 3)) + "."
                    + Integer.parseInt(code.substring(3)) + ":8080/";
        } else {
            connectionUrl = "http://" + Integer.parseInt(code.substring(0, 3)) + "." +
                    Integer.parseInt(code.substring(3, 6)) + "." +
                    Integer.parseInt(code.substring(6, 9)) + "." +
                    Integer.parseInt(code.substring(9)) +
                    ":8080/";
        }
        Log.e("web", connectionUrl + "verify");
        WebUtils.Request_params params = new WebUtils.Request_params();
        params.api = "static";
        params.method = "get";
        params.url = connectionUrl + "verify";
        params.request_code = W_VERIFY;
        WebUtils.getInstance(this).sendRequest(params, this);
    }

    /**
     * Turns comma-separated tags into JSON array text: "" → "[]", "a" → ["a"], "a,b" → ["a","b"].
     * The multi-tag loop adds a trailing comma after each tag, and the substring drops the last
     * one before closing the bracket. Quotes inside a tag are not escaped.
     */
    private String convertTags(String tags) {
        if (tags.equals("")) {
            tags = "[]";
        } else {
            String[] t = tags.split(",");
            if (t.length == 1) {
                tags = "[\"" + tags + "\"]";
            } else {
                tags = "[";
                for (String tag : t) {
                    tags += "\"" + tag + "\",";
                }
                tags = tags.substring(0, tags.length() -1) + "]";
            }
        }
        return tags;
    }

    /**
     * Left-pads an octet to three digits so codes have a fixed width: "34" → "034", "1" → "001",
     * and "123" is unchanged. Any length other than 2 or 3 gets two zeros.
     */
    private String addzero(String s) {
        int l = s.length();
        if (l == 3) {
        } else if ( l == 2) {
            s = "0" + s;
        } else {
            s = "00" + s;
        }
        return s;
    }

    @Override
    public boolean requsetOnSuccess(Call call, String result, String api, int request_code) throws IOException {
        switch (request_code) {
            case W_VERIFY:
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getString("status").equals("ok")) {
                        String url = json.getString("url").replace(":8080/", "").replace("http://", "");
                        String ip = "";
                        String[] tmparr = url.split("\\.");
                        if (url.contains("192.168")) {   // 6-digit code: 192.168.xx.xx
                            ip = addzero(tmparr[2]) + addzero(tmparr[3]);
                        } else {    // 12-digit code: xx.xx.xx.xx
                            ip = addzero(tmparr[0]) + addzero(tmparr[1]) + addzero(tmparr[2]) + addzero(tmparr[3]);
                        }
                        app.setStr(R.string.key_local_ip, ip);
                        Message msg = handler.obtainMessage();
                        msg.what = W_VERIFY;
                        msg.sendToTarget();
                        // Rebuilds the base URL from the stripped address, so any path the server
                        // sent after the port is dropped.
                        url = "http://" + url + ":8080/";
                        if (inputOrOutput == 0) { // export
                            Intent inex = new Intent(OptionsActivity.this, ExportPcActivity.class);
                            Bundle bex = new Bundle();
                            bex.putString("url", url + "export");
                            inex.putExtras(bex);
                            startActivity(inex);
                        } else if (inputOrOutput == W_IMPORT) { // import
                            Intent inim = new Intent(OptionsActivity.this, ImportPCActivity.class);
                            Bundle bin = new Bundle();
                            bin.putString("url", url + "import");
                            inim.putExtras(bin);
                            startActivity(inim);
                        }
                    } else {
                        Message msg = handler.obtainMessage();
                        msg.what = W_VERIFY_FAIL;
                        msg.sendToTarget();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Message msg = handler.obtainMessage();
                    msg.what = W_VERIFY_FAIL;
                    msg.sendToTarget();
                }

                break;

            default:
                break;
        } // end switch
        return false;
    }

    @Override
    public boolean requestOnError(Call call, IOException e) {
        switch (Integer.parseInt(call.request().header("request_code"))) {
            case W_VERIFY:
                Message msg = handler.obtainMessage();
                msg.what = W_VERIFY_FAIL;
                msg.sendToTarget();
                break;
            default:
                break;
        }
        return false;
    }

}
