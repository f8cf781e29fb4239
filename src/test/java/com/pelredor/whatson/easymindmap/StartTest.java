/*
 * Checks start-up: the preferences and folder a fresh launch sets, a one-time move of folders from
 * a JSON preference and of a raw my_map table row into the current store, and the password gate in
 * StartActivity. Each test prepares the preferences or the database before anything is launched,
 * since start-up reads them only once. The password test polls the main looper until the dialog
 * fragment exists, checks that a wrong entry brings up a new dialog instance with a toast, and
 * that the right one starts MainActivity with a remindIds extra and finishes StartActivity.
 */
package com.pelredor.whatson.easymindmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;

import com.pelredor.whatson.easymindmap.db.DBManager;
import com.pelredor.whatson.easymindmap.dialog.DialogFillPass;
import com.pelredor.whatson.easymindmap.models.EMap;
import com.pelredor.whatson.easymindmap.utils.MapsManager;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Start-up (A1-A3): the splash, its defaults, the move of old data and the app lock. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchSetsDefaultsAndADefaultFolder() throws Exception {
        MainActivity main = Launch.startApp();
        App app = (App) main.getApplication();
        assertEquals(0, app.getInt(R.string.key_prefer_ency));
        assertEquals(4, app.getInt(R.string.key_collumn_of_step_graph));
        assertEquals(0, app.getInt(R.string.key_search_type));
        // With nothing due, remindIds is still passed, as an empty list rather than null.
        assertEquals(new ArrayList<Integer>(), main.getIntent().getIntegerArrayListExtra("remindIds"));
        // A fresh launch has exactly one folder, under the localized name expected here.
        assertEquals("默认文件夹", FoldersTest.names(main));
    }

    @Test
    public void oldFoldersAndMapsAreMovedOnce() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // The folder list is stored as JSON in the old preference before launch, so the move has
        // something to read.
        app.setStr(R.string.key_folders, "{\"list\":[{\"name\":\"Old\"}]}");
        // a row as older versions wrote it, without gmode
        DBManager.getInstance().getmDB().execSQL(
                "insert into my_map (title, cont, tags, posx, posy, firstlevel, folder) values (?,?,?,?,?,?,?)",
                new Object[] {"Plan", "!a\n!!b", "x,y", "1", "2", "a", "Old"});
        // Launching must turn the Old folder name into a folder id and give the old row defaults,
        // all under the flags checked at the end.
        MainActivity main = Launch.startApp();
        assertEquals("默认文件夹 Old", FoldersTest.names(main));
        ArrayList<EMap> maps = new MapsManager().getAllMaps();
        assertEquals(1, maps.size());
        assertEquals("Plan", maps.get(0).title);
        // The stored "x,y" text comes back as a two-item list, and gmode, which the old row lacks,
        // becomes 1.
        assertEquals("[x, y]", maps.get(0).tags.toString());
        assertEquals(FoldersTest.folders().findIdByName("Old"), maps.get(0).folder);
        assertEquals(1, maps.get(0).gmode);
        assertTrue(app.getBool(R.string.key_finish_convert_folders));
        assertTrue(app.getBool(R.string.key_finish_covert_maps));
    }

    @Test
    public void appLockAsksAgainUntilThePasswordIsRight() throws Exception {
        ((App) RuntimeEnvironment.getApplication()).setStr(R.string.key_user_local_pass, "1234");
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        DialogFillPass first = waitForPassDialog(start);
        // The wrong "0000" must not open anything; it gives the wrong-password toast and puts up a
        // fresh dialog under the same tag.
        FoldersTest.ok(FoldersTest.fill(first.getDialog(), R.id.et_input, "0000"));
        assertEquals(start.getString(R.string.feedback_wrong_pw), ShadowToast.getTextOfLatestToast());
        DialogFillPass second = (DialogFillPass) start.getFragmentManager().findFragmentByTag("dialog");
        // assertNotSame proves the dialog was made anew, not just left showing.
        assertNotSame(first, second);
        FoldersTest.ok(FoldersTest.fill(second.getDialog(), R.id.et_input, "1234"));
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The unlocked path still passes remindIds, as the unlocked launch does in
        // launchSetsDefaultsAndADefaultFolder.
        assertTrue(next.hasExtra("remindIds"));
        assertTrue(start.isFinishing());
    }

    private static DialogFillPass waitForPassDialog(StartActivity start) throws InterruptedException {
        // Unlike OptionsTest's version, this loop sleeps and runs the looper before each look, and
        // it fails with an AssertionError after 300 rounds instead of returning null.
        for (int i = 0; i < 300; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            DialogFragment d = (DialogFragment) start.getFragmentManager().findFragmentByTag("dialog");
            if (d instanceof DialogFillPass && d.getDialog() != null) {
                return (DialogFillPass) d;
            }
        }
        throw new AssertionError("no password dialog");
    }
}
