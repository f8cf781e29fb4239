/*
 * Drives the folders grid of MainActivity: the tile texts, the lock icons, the statistic line,
 * folder creation from the options menu, opening a folder, and every entry of a folder's
 * long-press menu. Most tests seed folders, passwords and maps through FoldersManager and
 * MapsManager before Launch.startApp. They then act through menu clicks, item clicks and context
 * items, and read the grid back as text. The helpers follow one order: every UI step is followed
 * by an idle of the main looper, so the dialog fragments and the refreshed grid exist before they
 * are read. Dialogs are found as the DialogFragment tagged "dialog" and confirmed through their
 * btn_ok. With nothing seeded, the grid holds one default folder.
 */
package com.pelredor.whatson.easymindmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelredor.whatson.easymindmap.models.EMap;
import com.pelredor.whatson.easymindmap.utils.FoldersManager;
import com.pelredor.whatson.easymindmap.utils.MTimeUtils;
import com.pelredor.whatson.easymindmap.utils.MapsManager;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The folders page (B1-B9): the grid, its action-bar item and each entry of a folder's context menu. */
@RunWith(RobolectricTestRunner.class)
public class FoldersTest {
    /**
     * Row positions of the folder context menu in the order it shows them; contextItem passes them
     * on as list positions.
     */
    static final int RENAME = 0, DEL = 1, NEW_MAP = 2, PASS = 3, UP = 4, DOWN = 5, TOP = 6, BOTTOM = 7;

    @Test
    public void gridShowsCountsLockAndStatistic() throws Exception {
        // addFolder returns the new folder's id, which the seeded maps below use as their folder.
        int a = folders().addFolder("A", false);
        folders().addFolder("B", false);
        setPassword("B", "pw");
        // addMap(a, 1, 1) adds a starred map with a reminder and addMap(a, 0, 0) a plain one, so
        // tile A reads total 2, star 1, remind 1.
        addMap(a, 1, 1);
        addMap(a, 0, 0);
        MainActivity main = Launch.startApp();
        assertEquals("A 2 1 1", tile(main, 0));
        // The iv image is the lock mark: it is hidden for A and shown for B, whose password was
        // set above.
        assertEquals(View.GONE, grid(main).getChildAt(0).findViewById(R.id.iv).getVisibility());
        assertEquals("B 0 0 0", tile(main, 1));
        assertEquals(View.VISIBLE, grid(main).getChildAt(1).findViewById(R.id.iv).getVisibility());
        assertEquals("共 2 个导图，2 个文件夹",
                ((TextView) main.findViewById(R.id.tv_statistic)).getText().toString());
    }

    @Test
    public void createFolderRefusesBlankAndDuplicateNames() throws Exception {
        MainActivity main = Launch.startApp();
        // Menu item 0 opens the create-folder dialog. Each attempt reopens it, because a refused
        // name closes it with a toast.
        shadowOf(main).clickMenuItem(0);
        ok(fill(dialog(main), R.id.et_input, "  "));
        assertEquals(main.getString(R.string.feedback_invalid_folder_name), ShadowToast.getTextOfLatestToast());
        shadowOf(main).clickMenuItem(0);
        // The default folder's own name is refused as a duplicate.
        ok(fill(dialog(main), R.id.et_input, main.getString(R.string.attach_default_folder)));
        assertEquals(main.getString(R.string.feedback_duplicated_folder_name), ShadowToast.getTextOfLatestToast());
        shadowOf(main).clickMenuItem(0);
        ok(fill(dialog(main), R.id.et_input, "Work"));
        assertEquals("默认文件夹 Work", names(main));
    }

    @Test
    public void openFolderAsksThePasswordOfALockedOne() throws Exception {
        int open = folders().addFolder("Open", false);
        int locked = folders().addFolder("Locked", false);
        setPassword("Locked", "pw");
        MainActivity main = Launch.startApp();
        shadowOf(main).getNextStartedActivity(); // the first-launch tutorial
        GridView gv = grid(main);
        // The open folder has no password, so after the looper idles it starts MapListActivity
        // with its id in folder_id.
        gv.performItemClick(gv.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MapListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(open, intent.getIntExtra("folder_id", -1));

        // The locked folder asks for its password first. A wrong entry gives a toast and starts
        // nothing, and the right one starts its list.
        gv.performItemClick(gv.getChildAt(1), 1, 1);
        ok(fill(dialog(main), R.id.et_input, "wrong"));
        assertEquals(main.getString(R.string.feedback_fail_in_fill_folder_pass), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        gv.performItemClick(gv.getChildAt(1), 1, 1);
        ok(fill(dialog(main), R.id.et_input, "pw"));
        assertEquals(locked, shadowOf(main).getNextStartedActivity().getIntExtra("folder_id", -1));
    }

    @Test
    public void renameFolder() throws Exception {
        MainActivity main = Launch.startApp();
        contextItem(main, 0, RENAME);
        ok(fill(dialog(main), R.id.et_input, " "));
        assertEquals(main.getString(R.string.feedback_invalid_folder_name), ShadowToast.getTextOfLatestToast());
        contextItem(main, 0, RENAME);
        ok(fill(dialog(main), R.id.et_input, "Notes"));
        assertEquals("Notes", names(main));
    }

    /** The create-map item takes the first folder as it is now, after a rename. */
    @Test
    public void createMapGoesIntoTheRenamedFirstFolder() throws Exception {
        MainActivity main = Launch.startApp();
        // The first click comes before the rename. Its started screen is then cleared, so only the
        // second click's intent is read.
        shadowOf(main).clickMenuItem(8193);
        contextItem(main, 0, RENAME);
        ok(fill(dialog(main), R.id.et_input, "Notes"));
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).clickMenuItem(8193);
        assertEquals("Notes", shadowOf(main).getNextStartedActivity().getStringExtra("folder"));
    }

    @Test
    public void deleteFolderTakesItsMapsWithIt() throws Exception {
        int a = folders().addFolder("A", false);
        int b = folders().addFolder("B", false);
        addMap(a, 0, 0);
        addMap(b, 0, 0);
        MainActivity main = Launch.startApp();
        // Deleting the first folder A also removes its map: one map and one folder remain, and
        // that map belongs to B.
        contextItem(main, 0, DEL);
        ok(dialog(main));
        assertEquals("B", names(main));
        assertEquals("共 1 个导图，1 个文件夹",
                ((TextView) main.findViewById(R.id.tv_statistic)).getText().toString());
        assertEquals(b, new MapsManager().getAllMaps().get(0).folder);
    }

    @Test
    public void newMapInThisFolderOpensTheEditor() throws Exception {
        folders().addFolder("A", false);
        folders().addFolder("B", false);
        MainActivity main = Launch.startApp();
        contextItem(main, 1, NEW_MAP);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SubmitActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("B", intent.getStringExtra("folder"));
        assertEquals(-1, intent.getIntExtra("type", 0));
    }

    @Test
    public void setChangeAndRemoveFolderPassword() throws Exception {
        MainActivity main = Launch.startApp();
        // With no password set, the PASS item shows a single input that sets one and shows the
        // lock.
        contextItem(main, 0, PASS);
        ok(fill(dialog(main), R.id.et_input, "pw"));
        assertEquals(main.getString(R.string.feedback_success_setting_folder_pw), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, grid(main).getChildAt(0).findViewById(R.id.iv).getVisibility());

        contextItem(main, 0, PASS);
        // With a password set, PASS shows a dialog with the old password and two new ones. The
        // same dialog object is reused across the attempts below.
        Dialog change = dialog(main);
        // A wrong old password is refused before the new fields are compared.
        ok(fill(change, R.id.et_old, "bad"));
        assertEquals(main.getString(R.string.feedback_fail_in_fill_old_pass), ShadowToast.getTextOfLatestToast());
        fill(change, R.id.et_old, "pw");
        fill(change, R.id.et_new1, "x");
        // Two different new entries give a toast and leave the dialog open, so it can be filled
        // again.
        ok(fill(change, R.id.et_new2, "y"));
        assertEquals(main.getString(R.string.feedback_different_pass), ShadowToast.getTextOfLatestToast());
        assertTrue(change.isShowing());
        // Two empty new entries remove the password: the lock is hidden and the stored password
        // becomes the empty string.
        fill(change, R.id.et_new1, "");
        ok(fill(change, R.id.et_new2, ""));
        assertEquals(View.GONE, grid(main).getChildAt(0).findViewById(R.id.iv).getVisibility());
        assertEquals("", folders().findFolderById(folders().findIdByName("默认文件夹")).password);
    }

    @Test
    public void moveFolderUpDownTopAndBottom() throws Exception {
        folders().addFolder("A", false);
        folders().addFolder("B", false);
        folders().addFolder("C", false);
        MainActivity main = Launch.startApp();
        // Moving the first up, the last down, the first to the top and the last to the bottom
        // change nothing, so the order stays A B C.
        contextItem(main, 0, UP);
        contextItem(main, 2, DOWN);
        contextItem(main, 0, TOP);
        contextItem(main, 2, BOTTOM);
        assertEquals("A B C", names(main));
        // From A B C: UP on C gives A C B, DOWN on A gives C A B, TOP on B gives B C A, and BOTTOM
        // on B gives C A B again.
        contextItem(main, 2, UP);
        assertEquals("A C B", names(main));
        contextItem(main, 0, DOWN);
        assertEquals("C A B", names(main));
        contextItem(main, 2, TOP);
        assertEquals("B C A", names(main));
        contextItem(main, 0, BOTTOM);
        assertEquals("C A B", names(main));
    }

    static FoldersManager folders() {
        return FoldersManager.getInstance(RuntimeEnvironment.getApplication());
    }

    static void setPassword(String name, String password) {
        // Finds the folder by name, sets its password and writes it back through updateFolder.
        FoldersManager.Folder f = folders().findFolderById(folders().findIdByName(name));
        f.password = password;
        folders().updateFolder(f, false);
    }

    static int addMap(int folder, int star, int remind) {
        EMap map = new EMap();
        // The title joins folder, star and remind; for example folder 3 with star 1 and remind 1
        // gives "T311".
        map.title = "T" + folder + star + remind;
        map.content = "!a";
        map.folder = folder;
        map.star = star;
        map.remind = remind;
        // The reminder falls two days after now, in seconds.
        map.remind_at = MTimeUtils.getCurrentSeconds() + 2 * 24 * 3600;
        ArrayList<EMap> maps = new ArrayList<>();
        maps.add(map);
        // Returns the id that createMaps gave to the one map in the list.
        return new MapsManager().createMaps(maps).get(0);
    }

    /** The dialog shown under the tag the app's dialogs use. */
    static Dialog dialog(Activity ac) {
        // Idles first so a dialog fragment that was just committed is attached before it is looked
        // up by tag.
        Launch.idle();
        return ((DialogFragment) ac.getFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    static Dialog fill(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
        // Returns the dialog so that a fill can be passed straight to ok.
        return d;
    }

    static void ok(Dialog d) {
        d.findViewById(R.id.btn_ok).performClick();
        Launch.idle();
    }

    /** Long-presses the tile at pos and picks the item of the context menu that the app shows. */
    static void contextItem(MainActivity main, int pos, int item) {
        GridView gv = grid(main);
        // The long press must report that a menu was shown. That menu is then the latest dialog,
        // read as an AlertDialog with a list.
        assertTrue(gv.showContextMenuForChild(gv.getChildAt(pos)));
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Passes the adapter's id at that position, as a real click on the row would.
        lv.performItemClick(null, item, lv.getItemIdAtPosition(item));
        Launch.idle();
    }

    static GridView grid(MainActivity main) {
        // Idles the looper 100 ms so the grid has laid out its tiles after a change; getChildAt
        // only sees laid-out children.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return main.findViewById(R.id.gv_folders);
    }

    static String tile(MainActivity main, int pos) {
        View v = grid(main).getChildAt(pos);
        String s = "";
        // Joins name, total, star and remind with spaces, for example "A 2 1 1".
        for (int id : new int[] {R.id.tv_folder, R.id.tv_total, R.id.tv_star, R.id.tv_remind}) {
            s += " " + ((TextView) v.findViewById(id)).getText();
        }
        return s.trim();
    }

    static String names(MainActivity main) {
        GridView gv = grid(main);
        String s = "";
        // Joins the name of each laid-out tile in grid order, for example "A C B".
        for (int i = 0; i < gv.getChildCount(); i++) {
            s += " " + ((TextView) gv.getChildAt(i).findViewById(R.id.tv_folder)).getText();
        }
        return s.trim();
    }
}
