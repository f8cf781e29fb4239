/*
 * Drives a real MainActivity, got from Launch.startApp at the top of each test, the way a user
 * would: rows of the drawer ListView are clicked, back key events are dispatched, and a new intent
 * is passed to onNewIntent. Screens that a click starts are read back from the Robolectric
 * shadow's queue of started intents. Dialogs are found in the fragment manager by their tags.
 * Launch.idle runs queued main-thread work after each step that shows or dismisses a dialog, so
 * the assertions that follow see the settled state. Folder contents are read through the
 * FoldersTest helpers.
 */
package com.pelredor.whatson.easymindmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelredor.whatson.easymindmap.dialog.DialogFollowUs;
import com.pelredor.whatson.easymindmap.dialog.DialogQuit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main shell (A4-A9, O2): drawer, tutorial, quit and the return after an import. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The drawer has seven rows, and row 6 must have an icon drawable. Rows 2 to 5 start the four
     * screens in the array in order (row i+2 for index i). Row 1 switches back to the folders page
     * and sets the bar title. Row 6 shows the follow-us dialog.
     */
    @Test
    public void drawerEntriesStartTheirScreensAndFollowUsCloses() throws Exception {
        MainActivity main = Launch.startApp();
        ListView menu = main.findViewById(R.id.lv_menu);
        assertEquals(7, menu.getCount());
        assertNotNull(((ImageView) menu.getChildAt(6).findViewById(R.id.iv_icon)).getDrawable());
        Class<?>[] screens = {EncyActivity.class, TagsActivity.class, RemindsActivity.class, OptionsActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // getNextStartedActivity takes the intent it returns off the queue, so each pass sees
            // only the screen that its own click started.
            menu.performItemClick(menu.getChildAt(i + 2), i + 2, 0);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        menu.performItemClick(menu.getChildAt(1), 1, 0);
        assertEquals("文件夹", main.getActionBar().getTitle());

        menu.performItemClick(menu.getChildAt(6), 6, 0);
        // Showing a DialogFragment commits a fragment transaction, which only runs once the main
        // looper is idled.
        Launch.idle();
        Dialog followUs = ((DialogFollowUs) main.getFragmentManager().findFragmentByTag("")).getDialog();
        assertTrue(followUs.isShowing());
        followUs.onBackPressed();
        Launch.idle();
        // Back on the dialog must both hide it and remove its fragment, as the null lookup below
        // checks.
        assertFalse(followUs.isShowing());
        assertNull(main.getFragmentManager().findFragmentByTag(""));
    }

    @Test
    public void tutorialOnFirstLaunchOnly() throws Exception {
        // Robolectric gives each test fresh settings, so this start counts as a first launch and
        // must queue the tutorial with the drawer left open.
        MainActivity main = Launch.startApp();
        assertEquals(TutorialActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.dl.isDrawerOpen(Gravity.LEFT));
        // A second MainActivity built from the same intent comes after that first launch, so it
        // must start nothing.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void backAsksBeforeQuitting() throws Exception {
        MainActivity main = Launch.startApp();
        // The first back press shows DialogQuit under the tag dialog. Cancel must remove its
        // fragment and keep the activity running.
        pressBack(main);
        DialogQuit quit = (DialogQuit) main.getFragmentManager().findFragmentByTag("dialog");
        quit.getDialog().findViewById(R.id.btn_cancel).performClick();
        Launch.idle();
        assertFalse(quit.isAdded());
        assertFalse(main.isFinishing());
        pressBack(main);
        // The second back press shows the dialog again, and FoldersTest.ok presses its OK, after
        // which the activity must be finishing.
        FoldersTest.ok(((DialogFragment) main.getFragmentManager().findFragmentByTag("dialog")).getDialog());
        assertTrue(main.isFinishing());
    }

    @Test
    public void updateIntentReturnsToTheFoldersAndReloads() throws Exception {
        MainActivity main = Launch.startApp();
        ListView menu = main.findViewById(R.id.lv_menu);
        // Row 3 is the tags entry, so the activity has started another screen before the update
        // intent arrives.
        menu.performItemClick(menu.getChildAt(3), 3, 0);
        // The folder is added to the store after the grid was built, so it can only appear if the
        // update extra makes MainActivity reload.
        FoldersTest.folders().addFolder("Imported", false);
        // The update extra must bring currentFragmentId back to 0 and reload the folder names, the
        // default folder first and the new one after it.
        main.onNewIntent(new Intent(main, MainActivity.class).putExtra("update", true));
        assertEquals(0, main.currentFragmentId);
        assertEquals("默认文件夹 Imported", FoldersTest.names(main));
    }

    /**
     * Sends a down event and then an up event, the way a press arrives, and then idles so that a
     * dialog shown by back is attached before the caller looks for it.
     */
    private static void pressBack(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Launch.idle();
    }
}
