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
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pelredor.whatson.easymindmap.db.DBManager;
import com.pelredor.whatson.easymindmap.utils.Structure;
import com.pelredor.whatson.easymindmap.view.TreeView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {
    static final String TITLE = "Plan";
    static final String CONT = "!Home\n!!Rooms\n!Work";

    /**
     * The app started as usual, then a my_map row shown last by the old map list: its JSON is in
     * key_transfer_map.
     */
    static int oldMap() throws Exception {
        Launch.startApp();
        DBManager db = DBManager.getInstance();
        int tid = (int) db.insertData("my_map", new String[] { "title", "cont", "folder" },
                new Object[] { TITLE, CONT, "Work" });
        App.getInstance().setSpString(R.string.key_transfer_map,
                Structure.structurelizeData(CONT, TITLE).toString());
        return tid;
    }

    static <T extends Activity> T start(Class<T> c, int tid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), c).putExtra("tid", tid);
        T ac = Robolectric.buildActivity(c, intent).setup().get();
        Launch.idle();
        return ac;
    }

    static void draw(View v) {
        v.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
    }

    static String cont(int tid) {
        Cursor c = DBManager.getInstance().getmDB().rawQuery("select cont from my_map where _id=?",
                new String[] { "" + tid });
        c.moveToFirst();
        String s = c.getString(0);
        c.close();
        return s;
    }

    /** Opens the editor on the node at offset start, as the view does on a tap, and saves text. */
    static void editNode(Activity ac, int start, String text) {
        ((com.pelredor.whatson.easymindmap.interfaces.OnNodeClick) ac).onEdit(start);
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
        draw(trv);
        assertEquals(TITLE, trv.getTitle());

        ac.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
        assertEquals(1, trv.getVisibleLevel());
        ac.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
        assertEquals(2, trv.getVisibleLevel());

        shadowOf(ac).clickMenuItem(R.id.action_edit);
        editNode(ac, CONT.indexOf("!!Rooms") - 1, "!!Garden");
        assertEquals("!Home\n!!Garden\n!Work", cont(tid));

        shadowOf(ac).clickMenuItem(R.id.action_share);
        Launch.idle();
        File img = new File(Environment.getExternalStorageDirectory(), "pelredor/easymap/mapImg/Plan.png");
        assertTrue(img.exists());
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());

        shadowOf(ac).clickMenuItem(R.id.action_graph_fdg);
        Intent next = shadowOf(ac).getNextStartedActivity();
        assertEquals(ForceGraphActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(tid, next.getIntExtra("tid", -1));
    }
}
