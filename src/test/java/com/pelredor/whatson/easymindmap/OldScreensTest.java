/*
 * The older version's screens (TreeActivity, ListicleActivity, StepGraphActivity,
 * ForceGraphActivity, LineGraphActivity), each started by its intent as the old screens start one
 * another: "tid" of a my_map row whose Structure JSON is in key_transfer_map, as the old map list
 * left it, or a passed-in title and "cont".
 */
package com.pelredor.whatson.easymindmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.pelredor.whatson.easymindmap.db.DBManager;
import com.pelredor.whatson.easymindmap.dialog.DialogSetStepBgColor;
import com.pelredor.whatson.easymindmap.interfaces.OnNodeClick;
import com.pelredor.whatson.easymindmap.utils.Structure;
import com.pelredor.whatson.easymindmap.view.EasyRView;
import com.pelredor.whatson.easymindmap.view.LineView;
import com.pelredor.whatson.easymindmap.view.TreeView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The tests build the old screens directly, with an intent carrying either tid or title and cont.
 * They drive the menus by item id and read my_map columns back with col.
 */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {
    static final String TITLE = "Plan";
    /**
     * Three lines, the middle one marked with !! instead of !. The offsets passed to editNode are
     * found with indexOf on this text.
     */
    static final String CONT = "!Home\n!!Rooms\n!Work";

    /**
     * The app started as usual, then a my_map row shown last by the old map list: its JSON is in
     * key_transfer_map.
     */
    static int oldMap() throws Exception {
        startApp();
        DBManager db = DBManager.getInstance();
        int tid = (int) db.insertData("my_map", new String[] { "title", "cont", "folder" },
                new Object[] { TITLE, CONT, "Work" });
        // key_transfer_map gets the Structure JSON of the same text and title, so the screen
        // reading it sees the same map as the row with this tid.
        App.getInstance().setSpString(R.string.key_transfer_map,
                Structure.structurelizeData(CONT, TITLE).toString());
        return tid;
    }

    /** Starts the app and forgets the screens it started, so a test sees only its own. */
    static void startApp() throws Exception {
        Launch.startApp();
        // Empties the application's queue of started intents, so later checks of that queue see
        // only what the test itself starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    static <T extends Activity> T start(Class<T> c, int tid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), c).putExtra("tid", tid);
        T ac = Robolectric.buildActivity(c, intent).setup().get();
        // Runs the work the screen posted on creation before the test touches it.
        Launch.idle();
        return ac;
    }

    static void draw(View v) {
        // Drawing into a 480 by 800 bitmap runs the view's drawing, which each caller does before
        // reading from the view.
        v.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
    }

    static File image() {
        // The image file is named after the map title Plan, in mapImg under the backup folder.
        return new File(Environment.getExternalStorageDirectory(), "pelredor/easymap/mapImg/Plan.png");
    }

    /** The toast that tells where the image of the map was saved. */
    static boolean saved() {
        String toast = ShadowToast.getTextOfLatestToast();
        // The saved toast ends with the image's path. There is no toast text until a toast has
        // shown, hence the null check.
        return toast != null && toast.endsWith(image().getPath());
    }

    static String col(String col, int tid) {
        // The tid is bound as an argument, while the column name goes into the SQL text itself.
        Cursor c = DBManager.getInstance().getmDB().rawQuery("select " + col + " from my_map where _id=?",
                new String[] { "" + tid });
        c.moveToFirst();
        String s = c.getString(0);
        c.close();
        return s;
    }

    /** Opens the editor on the node at offset start, as the view does on a tap, and saves text. */
    static void editNode(Activity ac, int start, String text) {
        ((OnNodeClick) ac).onEdit(start);
        Launch.idle();
        DialogFragment d = (DialogFragment) ac.getFragmentManager().findFragmentByTag("DialogEditNode");
        ((EditText) d.getDialog().findViewById(R.id.et_input)).setText(text);
        d.getDialog().findViewById(R.id.btn_ok).performClick();
        Launch.idle();
    }

    @Test
    public void tree() throws Exception {
        int tid = oldMap();
        TreeActivity ac = start(TreeActivity.class, tid);
        TreeView trv = (TreeView) ac.findViewById(R.id.trd);
        draw(trv);
        assertEquals(TITLE, trv.getTitle());

        // The key event is null. Volume up brings the visible level to 1, and volume down brings
        // it back to 2.
        ac.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
        assertEquals(1, trv.getVisibleLevel());
        ac.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
        assertEquals(2, trv.getVisibleLevel());

        shadowOf(ac).clickMenuItem(R.id.action_edit);
        // Offset 5 picks the Rooms line, and only that line changes in the stored cont.
        editNode(ac, CONT.indexOf("!!Rooms") - 1, "!!Garden");
        assertEquals("!Home\n!!Garden\n!Work", col("cont", tid));

        // Sharing writes the image on a worker and then starts an intent wrapping an ACTION_SEND
        // intent in EXTRA_INTENT. until polls the application's queue for it.
        shadowOf(ac).clickMenuItem(R.id.action_share);
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getAction());
        assertTrue(image().exists());

        // Switching to the force graph passes the same tid along.
        shadowOf(ac).clickMenuItem(R.id.action_graph_fdg);
        Intent next = shadowOf(ac).getNextStartedActivity();
        assertEquals(ForceGraphActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(tid, next.getIntExtra("tid", -1));
    }

    @Test
    public void treeOfPassedInContent() throws Exception {
        startApp();
        // There is no tid, so the title and cont extras alone are the map.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TreeActivity.class)
                .putExtra("title", "Trip").putExtra("cont", "!Bags\n!Tickets");
        TreeActivity ac = Robolectric.buildActivity(TreeActivity.class, intent).setup().get();
        TreeView trv = (TreeView) ac.findViewById(R.id.trd);
        draw(trv);
        assertEquals("Trip", trv.getTitle());

        // Save starts SubmitActivity, which must come up filled with the passed title and text.
        shadowOf(ac).clickMenuItem(R.id.action_save);
        Intent next = shadowOf(ac).getNextStartedActivity();
        SubmitActivity submit = Robolectric.buildActivity(SubmitActivity.class, next).setup().get();
        assertEquals("Trip", ((EditText) submit.findViewById(R.id.et_title)).getText().toString());
        assertEquals("!Bags\n!Tickets", ((EditText) submit.findViewById(R.id.et_map)).getText().toString());
    }

    @Test
    public void forceGraph() throws Exception {
        int tid = oldMap();
        ForceGraphActivity ac = start(ForceGraphActivity.class, tid);
        EasyRView erv = (EasyRView) ac.findViewById(R.id.erv);
        ac.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
        assertEquals(1, erv.getVisibleLevel());

        // Saving positions writes the same text to the fgposition column and to
        // key_force_graph_position, and that text includes !!Rooms.
        shadowOf(ac).clickMenuItem(R.id.action_save_pos);
        assertTrue(col("fgposition", tid).contains("!!Rooms"));
        assertEquals(col("fgposition", tid), ac.app.getSpString(R.string.key_force_graph_position));
        shadowOf(ac).clickMenuItem(R.id.action_del_pos);
        // Deleting clears both places, so the two values joined must be empty.
        assertEquals("", col("fgposition", tid) + ac.app.getSpString(R.string.key_force_graph_position));

        shadowOf(ac).clickMenuItem(R.id.action_edit);
        editNode(ac, CONT.indexOf("!Work") - 1, "!Office");
        assertEquals("!Home\n!!Rooms\n!Office", col("cont", tid));

        shadowOf(ac).clickMenuItem(R.id.action_browse);
        // In browse mode a node callback with two space-separated urls shows a list dialog. Row 1
        // starts an intent whose data is the second url.
        ac.callBack("Home", 1, "http://a.example http://b.example");
        Launch.idle();
        DialogFragment urls = (DialogFragment) ac.getFragmentManager().findFragmentByTag("dialog");
        shadowOf((ListView) urls.getDialog().findViewById(R.id.lv_url)).performItemClick(1);
        assertEquals("http://b.example", shadowOf(ac).getNextStartedActivity().getDataString());

        shadowOf(ac).clickMenuItem(R.id.action_export_img);
        // The image is written on a worker, so until waits for the saved toast before the check.
        until(() -> saved());
        assertTrue(saved());

        shadowOf(ac).clickMenuItem(R.id.action_graph_tree);
        assertEquals(tid, shadowOf(ac).getNextStartedActivity().getIntExtra("tid", -1));
    }

    @Test
    public void lineGraph() throws Exception {
        int tid = oldMap();
        LineGraphActivity ac = start(LineGraphActivity.class, tid);
        LineView lnv = (LineView) ac.findViewById(R.id.lnv);
        ac.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
        assertEquals(1, lnv.getVisibleLevel());

        // ITEM_POSITION toggles. The first click saves positions that include !Home, and the
        // second clears both the column and the setting.
        shadowOf(ac).clickMenuItem(LineGraphActivity.ITEM_POSITION);
        assertTrue(col("fgposition", tid).contains("!Home"));
        shadowOf(ac).clickMenuItem(LineGraphActivity.ITEM_POSITION);
        assertEquals("", col("fgposition", tid) + ac.app.getSpString(R.string.key_force_graph_position));

        // With a single url the callback starts it at once, without a list dialog or an idle.
        ac.callBack("Home", 1, "http://a.example");
        assertEquals("http://a.example", shadowOf(ac).getNextStartedActivity().getDataString());

        shadowOf(ac).clickMenuItem(LineGraphActivity.ITEM_IMG);
        // ITEM_IMG saves the image and then starts an intent on the file's Uri.
        until(() -> shadowOf(ac).peekNextStartedActivity() != null);
        assertEquals(Uri.fromFile(image()), shadowOf(ac).getNextStartedActivity().getData());

        shadowOf(ac).clickMenuItem(LineGraphActivity.ITEM_TREE);
        assertEquals(TreeActivity.class.getName(), shadowOf(ac).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listicleBehindLogin() throws Exception {
        int tid = oldMap();
        ListicleActivity ac = start(ListicleActivity.class, tid);
        // The lsv view is absent until Account.login runs on the activity.
        assertNull(ac.findViewById(R.id.lsv));
        Account.login(ac);
        assertNotNull(ac.findViewById(R.id.lsv));

        shadowOf(ac).clickMenuItem(R.id.action_color);
        Launch.idle();
        // Row 2 of the colour list must be stored as the listicle graph's colour setting.
        pick((DialogFragment) ac.getFragmentManager().findFragmentByTag("DialogSetStepBgColor"), 2);
        assertEquals(2, ac.app.getInt(R.string.key_listicle_graph_bgcolor_set));

        shadowOf(ac).clickMenuItem(R.id.action_edit);
        editNode(ac, CONT.indexOf("!Work") - 1, "!Office");
        assertEquals("!Home\n!!Rooms\n!Office", col("cont", tid));

        shadowOf(ac).clickMenuItem(R.id.action_export_img);
        until(() -> saved());
        assertTrue(saved());

        shadowOf(ac).clickMenuItem(R.id.action_graph_step);
        assertEquals(StepGraphActivity.class.getName(), shadowOf(ac).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void stepsBehindLogin() throws Exception {
        int tid = oldMap();
        StepGraphActivity ac = start(StepGraphActivity.class, tid);
        assertNull(ac.findViewById(R.id.lnv));
        Account.login(ac);
        assertNotNull(ac.findViewById(R.id.lnv));

        // The column dialog saves the picker's value, 3, to key_collumn_of_step_graph.
        shadowOf(ac).clickMenuItem(R.id.action_collumn);
        Launch.idle();
        DialogFragment d = (DialogFragment) ac.getFragmentManager().findFragmentByTag("DialogSetCollumn");
        ((NumberPicker) d.getDialog().findViewById(R.id.np)).setValue(3);
        d.getDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals(3, ac.app.getInt(R.string.key_collumn_of_step_graph));

        shadowOf(ac).clickMenuItem(R.id.action_color);
        Launch.idle();
        pick((DialogFragment) ac.getFragmentManager().findFragmentByTag("DialogSetStepBgColor"), 2);
        assertEquals(2, ac.app.getInt(R.string.key_step_graph_bgcolor_set));
        // A DialogSetStepBgColor shown directly by its TAG also writes the step graph's setting,
        // here with row 1.
        DialogSetStepBgColor old = new DialogSetStepBgColor();
        old.show(ac.getFragmentManager(), DialogSetStepBgColor.TAG);
        Launch.idle();
        pick(old, 1);
        assertEquals(1, ac.app.getInt(R.string.key_step_graph_bgcolor_set));

        shadowOf(ac).clickMenuItem(R.id.action_edit);
        editNode(ac, CONT.indexOf("!!Rooms") - 1, "!!Garden");
        assertEquals("!Home\n!!Garden\n!Work", col("cont", tid));

        shadowOf(ac).clickMenuItem(R.id.action_export_img);
        until(() -> saved());
        assertTrue(saved());

        shadowOf(ac).clickMenuItem(R.id.action_graph_listicle);
        assertEquals(ListicleActivity.class.getName(), shadowOf(ac).getNextStartedActivity().getComponent().getClassName());
    }

    /** Runs the main looper until done holds; an image is written on a worker, slowly here. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Up to 600 rounds of 100 ms, about a minute, each followed by Launch.idle so that the
        // worker's posted result reaches the main thread. It returns quietly on timeout, which is
        // why callers assert the condition again.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            Launch.idle();
        }
    }

    /** Taps a row of a list dialog. */
    static void pick(DialogFragment d, int row) {
        // Each list dialog used here has its rows in a ListView with the id lv.
        shadowOf((ListView) d.getDialog().findViewById(R.id.lv)).performItemClick(row);
        Launch.idle();
    }
}
