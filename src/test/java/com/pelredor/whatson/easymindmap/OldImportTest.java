/*
 * The older version's import and export: ImportActivity and fragment/ImportFiles read backups from
 * pelredor/easymap into my_map, the next start moves them into the main store, DialogExport writes
 * them back out; ImportPelredorActivity and DialogSelectEasymap show their parts.
 */
package com.pelredor.whatson.easymindmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelredor.whatson.easymindmap.db.DBManager;
import com.pelredor.whatson.easymindmap.dialog.DialogExport;
import com.pelredor.whatson.easymindmap.dialog.DialogSelectEasymap;
import com.pelredor.whatson.easymindmap.fragment.ImportFiles;
import com.pelredor.whatson.easymindmap.utils.FileUtils;
import com.pelredor.whatson.easymindmap.utils.FoldersManager;
import com.pelredor.whatson.easymindmap.utils.Structure;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.GregorianCalendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Each test writes its own input, either a backup file through writeBackup or rows in my_map, and
 * reads results straight from the database with query.
 */
@RunWith(RobolectricTestRunner.class)
public class OldImportTest {
    /**
     * One map in folder Work, written as the old backup JSON. Every value is a string, tags is a
     * JSON array inside a string, and star is the text yes. The import must turn tags into a,b and
     * keep _id 7 and gmode 2.
     */
    static final String BACKUP = "{\"map\":[{\"time\":\"2020-01-02 10:00:00\",\"title\":\"Plan\","
            + "\"cont\":\"!Home\\n!!Rooms\",\"edittime\":\"2020-01-02 10:00:00\",\"folder\":\"Work\","
            + "\"star\":\"yes\",\"tags\":\"[\\\"a\\\",\\\"b\\\"]\",\"_id\":\"7\",\"gmode\":\"2\"}]}";

    static File dir() {
        return new File(Environment.getExternalStorageDirectory(), "pelredor/easymap");
    }

    /** A device with its storage mounted and a backup of the folder Work on it. */
    static void writeBackup() throws Exception {
        // The mounted state is set before the file is written. The export test sets it the same
        // way before writing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dir().mkdirs();
        // The name puts the folder between easymap_bak_ and the timestamp, the pattern the export
        // test filters on.
        FileOutputStream out = new FileOutputStream(new File(dir(), "easymap_bak_Work_2020_01_02_100000.txt"));
        out.write(BACKUP.getBytes("UTF-8"));
        out.close();
    }

    /**
     * Returns the first column of the first row as text, or null if there is no row. For count(*)
     * it always gives a number, such as "0" on an empty table.
     */
    static String query(String sql) {
        Cursor c = DBManager.getInstance().getmDB().rawQuery(sql, null);
        String s = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return s;
    }

    /** Runs the looper until the import task is done, with its work on a background thread. */
    static void waitFor(Activity ac) throws InterruptedException {
        // First phase: polls up to 200 times at 20 ms each, about 4 s, until the background work
        // has written a row to my_map.
        for (int i = 0; i < 200 && query("select count(*) from my_map").equals("0"); i++) {
            Thread.sleep(20);
        }
        // Second phase: ten rounds of a 20 ms sleep plus 100 ms of main looper time, so the task's
        // steps posted to the main thread can run.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void importActivityThenNextStart() throws Exception {
        // The app is started before the backup exists, so the later start in this test is the one
        // that has a my_map row to move.
        Launch.startApp();
        writeBackup();
        ImportActivity ac = Robolectric.buildActivity(ImportActivity.class).setup().get();
        ListView lv = (ListView) ac.findViewById(R.id.lv_files);
        assertEquals(1, lv.getCount());
        // Row 0 is the single backup file. Clicking it selects the file, and menu item 1 starts
        // the import.
        shadowOf(lv).performItemClick(0);
        shadowOf(ac).clickMenuItem(1);
        waitFor(ac);

        // The my_map row must have tags turned from the JSON string into a,b, and gmode and _id
        // taken unchanged from the backup.
        assertEquals("Plan|Work|a,b|2|7", query("select title||'|'||folder||'|'||tags||'|'||gmode||'|'||_id from my_map"));
        int work = FoldersManager.getInstance(ac).findIdByName("Work");
        assertTrue(work > 0);
        // After the import the activity returns to MainActivity with update set to true, the same
        // intent that MainScreenTest passes to onNewIntent.
        Intent back = shadowOf(ac).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("update", false));

        // Empties the activity's queue of started intents before the second start.
        while (shadowOf(ac).getNextStartedActivity() != null) {
        }
        // The second start must copy the row into maps: cont becomes content, and folder becomes
        // the id that FoldersManager gave to Work.
        Launch.startApp();
        assertEquals("!Home\n!!Rooms|" + work + "|2",
                query("select content||'|'||folder||'|'||gmode from maps where title='Plan'"));
    }

    @Test
    public void dateStringShortlyAfterMidnightReadsBack() {
        // 00:30 lies just after midnight, and formatting it and parsing it back must give the same
        // milliseconds.
        long time = new GregorianCalendar(2020, 0, 2, 0, 30, 0).getTimeInMillis();
        assertEquals(time, Structure.convertTimeToLong(Structure.getDateStr(time)));
    }

    @Test
    public void importFilesPlacedInMain() throws Exception {
        MainActivity main = Launch.startApp();
        writeBackup();
        // The fragment is added by tag with no container, yet its view is still created and is
        // reached through getView.
        ImportFiles frag = new ImportFiles();
        main.getFragmentManager().beginTransaction().add(frag, ImportFiles.TAG).commitNow();
        ListView lv = (ListView) frag.getView().findViewById(R.id.lv_files);
        shadowOf(lv).performItemClick(0);
        // startToImport is called directly on the fragment, with row 0 already selected.
        frag.startToImport();
        waitFor(main);

        assertEquals("Plan|Work|yes", query("select title||'|'||folder||'|'||star from my_map"));
        // The import also records the folder Work in the key_folders JSON in the app's settings,
        // as the first entry of its list.
        assertEquals("Work", new JSONObject(main.app.getSpString(R.string.key_folders))
                .getJSONArray("list").getJSONObject(0).getString("name"));
    }

    @Test
    public void importFilesListsEachFileOnceWhenItsViewIsMadeAgain() throws Exception {
        MainActivity main = Launch.startApp();
        writeBackup();
        ImportFiles frag = new ImportFiles();
        main.getFragmentManager().beginTransaction().add(frag, ImportFiles.TAG).commitNow();
        // Detach and then attach destroys and recreates the fragment's view. The list must still
        // show the single backup, not a second copy of it.
        main.getFragmentManager().beginTransaction().detach(frag).commitNow();
        main.getFragmentManager().beginTransaction().attach(frag).commitNow();
        assertEquals(1, ((ListView) frag.getView().findViewById(R.id.lv_files)).getCount());
    }

    @Test
    public void exportFoldersOfMyMap() throws Exception {
        Launch.startApp();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The folder and a my_map row with plain comma tags are set up directly. The export must
        // write the tags back as a JSON array string.
        FoldersManager.getInstance(App.getInstance()).addFolder("Work");
        DBManager.getInstance().insertData("my_map", new String[] { "title", "cont", "folder", "tags" },
                new Object[] { "Plan", "!Home", "Work", "a,b" });
        OptionsActivity ac = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        DialogExport d = new DialogExport();
        d.show(ac.getFragmentManager(), DialogExport.TAG);
        Launch.idle();
        d.getDialog().findViewById(R.id.btn_ok).performClick();

        // The Work file is found by its name prefix, and there must be exactly one.
        File[] files = dir().listFiles((f, n) -> n.startsWith("easymap_bak_Work_"));
        assertEquals(1, files.length);
        JSONObject map = new JSONObject(FileUtils.ReadTxtFile(files[0].getPath())).getJSONArray("map").getJSONObject(0);
        assertEquals("Plan", map.getString("title"));
        assertEquals("[\"a\",\"b\"]", map.getString("tags"));
    }

    @Test
    public void pelredorListAndSelectEasymap() throws Exception {
        MainActivity main = Launch.startApp();
        ImportPelredorActivity ac = Robolectric.buildActivity(ImportPelredorActivity.class).setup().get();
        Launch.idle();
        ListView lv = (ListView) ac.findViewById(R.id.lv_files);
        // No backup is written in this test, yet the list has two rows, and the second one carries
        // the next-page button.
        assertEquals(2, lv.getCount());
        assertEquals(ac.getString(R.string.btn_next_page),
                ((TextView) lv.getChildAt(1).findViewById(R.id.btn_page)).getText().toString());

        // A my_map title inserted just before the dialog opens must be the first completion the
        // dialog offers.
        DBManager.getInstance().insertData("my_map", new String[] { "title" }, new Object[] { "Plan" });
        DialogSelectEasymap d = new DialogSelectEasymap();
        d.show(main.getFragmentManager(), DialogSelectEasymap.TAG);
        Launch.idle();
        AutoCompleteTextView actv = (AutoCompleteTextView) d.getDialog().findViewById(R.id.actv);
        assertEquals("Plan", actv.getAdapter().getItem(0));
    }
}
