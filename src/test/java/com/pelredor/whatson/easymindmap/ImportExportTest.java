/*
 * Import and export (jobs J1-J4 and settings rows 5 and 6): to and from files under
 * pelredor/easymap, and to and from the PC-side stand-in (stubs/standin/PcSide), started here.
 */
package com.pelredor.whatson.easymindmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.pelredor.whatson.easymindmap.db.DBManager;
import com.pelredor.whatson.easymindmap.dialog.DialogConnectionCode;
import com.pelredor.whatson.easymindmap.dialog.DialogExport;
import com.pelredor.whatson.easymindmap.models.EMap;
import com.pelredor.whatson.easymindmap.utils.FoldersManager;
import com.pelredor.whatson.easymindmap.utils.MapsManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.PcSide;

@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {
    /**
     * The order matters: the assert on ImportFileActivity's permission request compares it with
     * this array as a list.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String PC = "http://127.0.0.1:8080/";
    private Application app;
    private PcSide pc;

    @Before
    public void setUp() {
        // Marks external storage as mounted before each test, so that file export and import can
        // use Environment.getExternalStorageDirectory().
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Stops the server so that the next test can bind 8080 again. Tests that never started one
        // skip this.
        if (pc != null) pc.stop();
    }

    @Test
    public void exportToFilesAndImportBackWhole() throws Exception {
        // startApp goes through StartActivity first, so MainActivity runs with the launch intent.
        // main is kept so it can be handed the intent the import sends back.
        MainActivity main = Launch.startApp();
        FoldersManager fm = FoldersManager.getInstance(app);
        int work = fm.addFolder("Work", false);
        int home = fm.addFolder("Home", false);
        // Plan gets pc id "pc1", star 1 and tags a and b, while Trip has none of these. Plan's pc
        // id is what lets the later import match the stored Plan instead of adding a copy.
        map(work, "Plan", "pc1", 1, "a", "b");
        map(home, "Trip", "", 0);
        // plan is the stored map with its row id, so updateMap below changes that same row.
        EMap plan = new MapsManager().getMapsByFolderId(work, false).get(0);

        // J1: nothing ticked gives its tip; select-all and export writes one file a folder
        Activity export = Robolectric.setupActivity(ExportFileActivity.class);
        assertMenuDoesNotGrow(export);
        shadowOf(export).clickMenuItem(R.id.action_export);
        assertEquals(app.getString(R.string.feedback_select_no_files_to_export_or_import), ShadowToast.getTextOfLatestToast());
        File dir = new File(Environment.getExternalStorageDirectory(), "pelredor/easymap");
        // No file exists after the first export, so an export with nothing selected writes
        // nothing.
        assertEquals(0, files(dir));
        shadowOf(export).clickMenuItem(R.id.action_select_unselect);
        shadowOf(export).clickMenuItem(R.id.action_export);
        assertEquals(3, files(dir)); // the default folder, Work and Home

        // the phone loses Home and Plan's star and tags
        fm.delFolder(fm.findFolderById(home));
        // Clearing star and tags here lets the import prove it overwrites them: afterwards Plan
        // must again have star 1 and tags a and b.
        plan.star = 0;
        plan.tags = new ArrayList<>();
        new MapsManager().updateMap(plan);

        // J2: the storage permission is asked for and answered; select-all; import
        ImportFileActivity imp = Robolectric.setupActivity(ImportFileActivity.class);
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(shadowOf(imp).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(STORAGE);
        // Grants the permissions and then calls the result by hand, with request code 1 and two
        // results of 0 (PERMISSION_GRANTED), as the system would after the request.
        imp.onRequestPermissionsResult(1, STORAGE, new int[] {0, 0});
        // Three rows, one for each file the export above wrote.
        assertEquals(3, ((ListView) imp.findViewById(R.id.lv_files)).getCount());
        // Menu items are picked by position: the test relies on item 0 selecting all and item 1
        // starting the import.
        shadowOf(imp).clickMenuItem(0);
        shadowOf(imp).clickMenuItem(1);
        // The import finishes asynchronously, so until keeps idling the looper until the activity
        // is finishing.
        until(() -> imp.isFinishing());
        assertEquals(app.getString(R.string.feedback_success_in_import_from_pc), ShadowToast.getTextOfLatestToast());
        Intent back = shadowOf(imp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Hands MainActivity the intent the import sent back, so that the folder grid read below
        // reflects the import.
        main.onNewIntent(back);

        GridView gv = (GridView) main.findViewById(R.id.gv_folders);
        String shown = "";
        // Builds a string such as "Work:1/1 Home:1/0 " from each folder's name, map count and star
        // count. The same string is the assert message, so a failure shows the whole grid.
        for (int i = 0; i < gv.getCount(); i++) {
            FoldersManager.Folder f = (FoldersManager.Folder) gv.getItemAtPosition(i);
            shown += f.name + ":" + f.maps_count + "/" + f.stars_count + " ";
        }
        // endsWith is used because the default folder comes first and its counts are not checked.
        // Home is back with Trip, and Work's one map is starred again.
        assertTrue(shown, shown.endsWith("Work:1/1 Home:1/0 "));
        // Plan, already there by pc_map_id, is updated back whole, not added again
        EMap back_plan = new MapsManager().getMapsByFolderId(work, false).get(0);
        // Exactly one map in Work proves that the match by pc_map_id updated Plan rather than
        // adding a duplicate.
        assertEquals(1, new MapsManager().getMapsByFolderId(work, false).size());
        assertEquals(plan.content, back_plan.content);
        assertEquals(Arrays.asList("a", "b"), back_plan.tags);
        assertEquals(1, back_plan.star);
        // Home was deleted and recreated by the import, so it is looked up by name rather than by
        // the old id.
        assertEquals("Trip", new MapsManager().getMapsByFolderId(fm.findIdByName("Home"), false).get(0).title);
    }

    @Test
    public void malformedFileFailsAndStarYesIsKept() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "pelredor/easymap");
        // Truncated JSON. The test expects this file at list position 0 and b_old.txt at position
        // 1.
        write(new File(dir, "a_bad.txt"), "{\"map\":[{\"title\":");
        // A valid file in another form: star is the string "yes", the timestamps are strings in
        // milliseconds, tags are a string, and _id is empty.
        write(new File(dir, "b_old.txt"), "{\"map\":[{\"title\":\"Old\",\"content\":\"!Old\",\"created_at\":\"1500000000000\","
                + "\"updated_at\":\"1500000000000\",\"star\":\"yes\",\"gmode\":1,\"_id\":\"\",\"tags\":\"[]\",\"folder\":\"Past\"}]}");
        shadowOf(app).grantPermissions(STORAGE);
        ImportFileActivity imp = Robolectric.setupActivity(ImportFileActivity.class);
        shadowOf(imp).clickMenuItem(0);
        shadowOf(imp).clickMenuItem(1);
        // With the bad file in the selection, the import shows this tip and the activity stays
        // open.
        until(() -> ShadowToast.showedToast(app.getString(R.string.feedback_invalid_folder_name)));
        assertFalse(imp.isFinishing());

        ListView lv = (ListView) imp.findViewById(R.id.lv_files);
        // A tap on row 1, b_old.txt, changes the selection before the second import. That import
        // is expected to finish and to create the folder Past.
        lv.performItemClick(null, 1, 1);
        shadowOf(imp).clickMenuItem(1);
        until(() -> imp.isFinishing());
        EMap old = new MapsManager().getMapsByFolderId(FoldersManager.getInstance(app).findIdByName("Past"), false).get(0);
        // "yes" is stored as star 1.
        assertEquals(1, old.star);
        // 1500000000000 milliseconds becomes 1500000000, the same time in seconds.
        assertEquals(1500000000, old.created_at);
    }

    @Test
    public void exportDialogWritesThePlainFormatChosen() throws Exception {
        Launch.startApp();
        // OptionsActivity only hosts the dialog here; its fragment manager is used to show it.
        OptionsActivity options = Robolectric.setupActivity(OptionsActivity.class);
        FoldersManager.getInstance(app).addFolder("Work", false);
        // Writes a map row straight into my_map with SQL, with folder set to the name 'Work' and
        // content set to '!A'.
        DBManager.getInstance().getmDB().execSQL("insert into my_map (title, cont, folder) values ('Plan', '!A', 'Work')");
        DialogExport dialog = new DialogExport();
        dialog.show(options.getFragmentManager(), DialogExport.TAG);
        // Runs the pending show transaction, so that getDialog() is non-null before its views are
        // used.
        options.getFragmentManager().executePendingTransactions();
        ((RadioButton) dialog.getDialog().findViewById(R.id.first)).setChecked(true);
        dialog.getDialog().findViewById(R.id.btn_ok).performClick();
        // Picks the export files whose names contain "_Work_". work[0] requires at least one
        // match.
        File[] work = new File(Environment.getExternalStorageDirectory(), "pelredor/easymap").listFiles((d, n) -> n.contains("_Work_"));
        // Plain format: the title in brackets, the content line, then a line of dashes.
        assertEquals("[Plan]\n!A\n------------------------------------------------\n",
                new String(Files.readAllBytes(work[0].toPath()), "UTF-8"));
    }

    @Test
    public void connectionCodeVerifiesAndOpensExportOrImport() throws Exception {
        pc = new PcSide(null, "127.0.0.1", 8080);
        pc.start();
        Launch.startApp();
        // Drops the activity starts made during launch, so that getNextStartedActivity sees only
        // what OptionsActivity starts.
        shadowOf(app).clearNextStartedActivities();
        OptionsActivity options = Robolectric.setupActivity(OptionsActivity.class);

        // A five-digit code gets the wrong-code tip without waiting, so it is read right after
        // enterCode's idle.
        enterCode(options, R.string.key_prefer_export, "12345");
        assertEquals(app.getString(R.string.feedback_wrong_connection_code), ShadowToast.getTextOfLatestToast());
        // The dialog stays open after a failure, so it is found by its tag and dismissed before
        // the next tap opens a new one.
        DialogConnectionCode dialog = (DialogConnectionCode) options.getFragmentManager().findFragmentByTag("dialogConnectionCode");
        dialog.dismiss();
        Launch.idle();

        // Clears the tips so that showedToast below sees only the next attempt.
        ShadowToast.reset();
        enterCode(options, R.string.key_prefer_export, "127000000009"); // no PC there
        // This failure comes only after a network attempt, so until polls for the tip.
        until(() -> ShadowToast.showedToast(app.getString(R.string.feedback_wrong_connection_code)));
        assertNull(shadowOf(options).getNextStartedActivity());

        enterCode(options, R.string.key_prefer_export, "127000000001");
        // peek leaves the intent queued; getNextStartedActivity below then takes it.
        until(() -> shadowOf(options).peekNextStartedActivity() != null);
        Launch.idle(); // the success tip, sent just before the screen is started off the main thread
        Intent next = shadowOf(options).getNextStartedActivity();
        assertEquals(ExportPcActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PC + "export", next.getStringExtra("url"));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.feedback_success_connect)));
        // The accepted code is saved under key_local_ip.
        assertEquals("127000000001", ((App) app).getStr(R.string.key_local_ip));

        // The same code on the import row opens ImportPCActivity with the import URL.
        enterCode(options, R.string.key_prefer_import, "127000000001");
        until(() -> shadowOf(options).peekNextStartedActivity() != null);
        next = shadowOf(options).getNextStartedActivity();
        assertEquals(ImportPCActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PC + "import", next.getStringExtra("url"));
    }

    @Test
    public void exportToPc() throws Exception {
        pc = new PcSide(null, "127.0.0.1", 8080);
        pc.start();
        int work = FoldersManager.getInstance(app).addFolder("Work", false);
        // Plan has no pc id, star 1, and tags a and b.
        map(work, "Plan", "", 1, "a", "b");
        shadowOf(app).grantPermissions(STORAGE);
        // Gives the url extra the same way OptionsActivity sends it.
        Activity export = Robolectric.buildActivity(ExportPcActivity.class,
                new Intent(app, ExportPcActivity.class).putExtra("url", PC + "export")).setup().get();
        assertMenuDoesNotGrow(export);
        shadowOf(export).clickMenuItem(R.id.action_export);
        assertEquals(app.getString(R.string.feedback_select_no_files_to_export_or_import), ShadowToast.getTextOfLatestToast());

        ExpandableListView lv = (ExpandableListView) export.findViewById(R.id.exlv_files);
        // Builds the first group's view from the adapter and clicks its checkbox. The asserts
        // below expect that group to be Work.
        lv.getExpandableListAdapter().getGroupView(0, false, null, lv).findViewById(R.id.cb_file).performClick();
        shadowOf(export).clickMenuItem(R.id.action_export);
        until(() -> export.isFinishing());
        assertEquals(app.getString(R.string.feedback_success_in_exporting_to_pc), ShadowToast.getTextOfLatestToast());
        JSONObject held = new JSONObject(pc.holdings());
        JSONObject folder = held.getJSONArray("folders").getJSONObject(0);
        JSONObject map = held.getJSONArray("maps").getJSONObject(0);
        assertEquals("Work", folder.getString("name"));
        // On the PC side a map points to its folder by the folder's _id.
        assertEquals(folder.getString("_id"), map.getString("pc_folder_id"));
        assertEquals("Plan", map.getString("title"));
        assertEquals(1, map.getInt("star"));
        // Tags arrive as a JSON string of objects, each with a tag field.
        JSONArray tags = new JSONArray(map.getString("tags")); // the tags stored with the map
        assertEquals(2, tags.length());
        assertEquals("a", tags.getJSONObject(0).getString("tag"));
        assertEquals("b", tags.getJSONObject(1).getString("tag"));
    }

    @Test
    public void importFromPc() throws Exception {
        File held = new File(app.getCacheDir(), "pc.json");
        write(held, "{\"folders\":[{\"name\":\"Books\"}],\"maps\":[{\"_id\":\"\",\"title\":\"Read\",\"content\":\"!Ch1\\n!!Sec\","
                + "\"created_at\":1500000000,\"updated_at\":1500000000,\"star\":1,\"gmode\":1,\"tags\":[\"x\",\"y\"],\"folder\":\"Books\"}]}");
        pc = new PcSide(held, "127.0.0.1", 8080);
        pc.start();
        Activity imp = Robolectric.buildActivity(ImportPCActivity.class,
                new Intent(app, ImportPCActivity.class).putExtra("url", PC + "import")).setup().get();
        assertMenuDoesNotGrow(imp);
        ExpandableListView lv = (ExpandableListView) imp.findViewById(R.id.exlv_files);
        until(() -> lv.getExpandableListAdapter().getGroupCount() == 1
                && imp.getFragmentManager().findFragmentByTag("loading") == null);

        shadowOf(imp).clickMenuItem(R.id.action_import);
        // The list is loaded but nothing is selected yet, so import only shows the tip.
        until(() -> ShadowToast.showedToast(app.getString(R.string.feedback_select_no_files_to_export_or_import)));
        shadowOf(imp).clickMenuItem(R.id.action_select_unselect);
        shadowOf(imp).clickMenuItem(R.id.action_import);
        until(() -> imp.isFinishing());
        assertEquals(app.getString(R.string.feedback_success_in_import_from_pc), ShadowToast.getTextOfLatestToast());
        EMap read = new MapsManager().getMapsByFolderId(FoldersManager.getInstance(app).findIdByName("Books"), false).get(0);
        assertEquals("Read", read.title);
        assertEquals(1, read.star);
        assertEquals(Arrays.asList("x", "y"), read.tags);
    }

    @Test
    public void failedPcRequestClosesItsLoadingDialog() throws Exception {
        Activity imp = Robolectric.buildActivity(ImportPCActivity.class,
                new Intent(app, ImportPCActivity.class).putExtra("url", "http://127.0.0.9:8080/import")).setup().get();
        until(() -> imp.getFragmentManager().findFragmentByTag("loading") == null);
    }

    /** Taps a settings row and types the code into its DialogConnectionCode. */
    private static void enterCode(OptionsActivity options, int key, String code) {
        // The row's key is a string resource, resolved through getString.
        Preference row = options.findPreference(options.getString(key));
        // Calls the click handler directly, then idles so that the dialog fragment is attached
        // before it is looked up by tag.
        options.onPreferenceClick(row);
        Launch.idle();
        DialogConnectionCode dialog = (DialogConnectionCode) options.getFragmentManager().findFragmentByTag("dialogConnectionCode");
        ((EditText) dialog.getDialog().findViewById(R.id.et_input)).setText(code);
        dialog.getDialog().findViewById(R.id.btn_ok).performClick();
        // Runs what the OK click posted. Network results can come later, and callers wait for
        // those with until.
        Launch.idle();
    }

    /** S39: preparing the menu again gives no duplicate items. */
    private static void assertMenuDoesNotGrow(Activity activity) {
        // A fresh RoboMenu is prepared twice. Two items after the second call shows that preparing
        // again does not add the items a second time.
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertEquals(2, menu.size());
    }

    private static void map(int folder, String title, String pcId, int star, String... tags) {
        EMap m = new EMap();
        m.title = title;
        // Two lines, for example "!Plan" and "!!Plan 1".
        m.content = "!" + title + "\n!!" + title + " 1";
        m.folder = folder;
        m.pc_map_id = pcId;
        m.star = star;
        m.tags = new ArrayList<>(Arrays.asList(tags));
        // createMaps takes a list, so the single map is wrapped in one.
        new MapsManager().createMaps(new ArrayList<>(Arrays.asList(m)));
    }

    private static int files(File dir) {
        // Directories are skipped. listFiles returns null when dir does not exist, and that counts
        // as 0.
        File[] files = dir.listFiles(File::isFile);
        return files == null ? 0 : files.length;
    }

    private static void write(File file, String text) throws IOException {
        // Creates the parent directory if needed, for example pelredor/easymap, before writing.
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
    }

    /** Runs the main looper until done holds, while the network and background tasks finish. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of a 20 ms sleep plus a looper idle, about 10 seconds of sleeping.
        // This lets background threads run and lets the results they post reach the main thread.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            Launch.idle();
        }
        // Fails the test if the condition never held within those rounds.
        assertTrue(done.getAsBoolean());
    }
}
