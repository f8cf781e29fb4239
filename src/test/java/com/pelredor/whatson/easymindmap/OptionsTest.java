/*
 * The settings rows, each tapped through OptionsActivity's own list (opened from MainActivity's
 * drawer), with what the app then stores, shows and does. Row 8 (account) is AccountTest's.
 */
package com.pelredor.whatson.easymindmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelredor.whatson.easymindmap.dialog.DialogFillPass;
import com.pelredor.whatson.easymindmap.models.EMap;
import com.pelredor.whatson.easymindmap.utils.FoldersManager;
import com.pelredor.whatson.easymindmap.utils.MapsManager;
import com.pelredor.whatson.easymindmap.utils.Utils;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsTest {
    private App app;
    private MainActivity main;
    private OptionsActivity opts;

    @Before
    public void openSettings() throws Exception {
        main = Launch.startApp();
        app = (App) main.getApplicationContext();
        ListView menu = (ListView) main.findViewById(R.id.lv_menu);
        menu.performItemClick(null, 5, 5); // header + entry 4, settings
        opts = start(main, OptionsActivity.class);
        shadowOf(main).clearNextStartedActivities(); // the first start's tutorial
    }

    @Test
    public void radioTopicsSubscribeAndUnsubscribe() {
        ListView lv = (ListView) clickRow(0).getDialog().findViewById(R.id.lv_topic);
        assertEquals("111", app.getStr(R.string.key_radio_topic));
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        lv.getChildAt(lv.getChildCount() - 1).findViewById(R.id.btn_ok).performClick();
        Launch.idle();
        assertEquals("101", app.getStr(R.string.key_radio_topic));
    }

    @Test
    public void localPasswordIsSetAndEmptyClearsIt() throws Exception {
        // The summary only switches to the has-password string; the stored text itself is not
        // checked here.
        input(clickRow(1), "  secret ");
        assertEquals(app.getString(R.string.pr_sub_pass_hv), summary(1));
        input(clickRow(1), " ");
        assertEquals(app.getString(R.string.pr_sub_pass_no), summary(1));
        assertNull(passwordDialog(Robolectric.buildActivity(StartActivity.class).setup().get()));
    }

    @Test
    public void inputModeHidesTheMarkButtons() {
        // Tapping row 1 of the mode list is what must hide the editor's mark buttons, shown by
        // cont_excalmatory being GONE in a SubmitActivity opened afterwards.
        ListView lv = (ListView) clickRow(2).getDialog().findViewById(R.id.lv_url);
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        Launch.idle();
        assertEquals(app.getResources().getStringArray(R.array.menu_input_mode)[1], summary(2));
        // The menu item is clicked on main, so the started intent is read back from main, not from
        // the settings screen.
        shadowOf(main).clickMenuItem(8193); // MainActivity's create-map item
        SubmitActivity submit = start(main, SubmitActivity.class);
        assertEquals(View.GONE, submit.findViewById(R.id.cont_excalmatory).getVisibility());
    }

    @Test
    public void nodePictureIsDrawnByTheTree() {
        AdapterView<?> gv = (AdapterView<?>) clickRow(3, "tag").getDialog().findViewById(R.id.gv);
        gv.performItemClick(gv.getChildAt(3), 3, 3);
        Launch.idle();
        assertEquals(app.getString(R.string.node_bee), summary(3));
        // The pixel at (42, 42) of the chosen drawable gives a colour to look for; more than 20
        // matching pixels in the drawn tree means the picture was really drawn, not matched by
        // chance.
        int bee = BitmapFactory.decodeResource(app.getResources(), R.drawable.node_bee).getPixel(42, 42);
        assertTrue(count(drawTree(), bee) > 20);
    }

    @Test
    public void coloursArePickedStoredUsedAndReset() {
        clickRow(4);
        SetColorActivity colors = start(opts, SetColorActivity.class);
        ListView lv = (ListView) colors.findViewById(R.id.lv);
        lv.performItemClick(lv.getChildAt(5), 5, 5); // background, #f7f7f4
        Launch.idle();
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        SeekBar red = find(picker.getWindow().getDecorView(), SeekBar.class);
        // A single DPAD_LEFT on the first SeekBar found lowers the first channel from 0xf7 (247)
        // to 0xea (234), a step of 13, which turns #f7f7f4 into #eaf7f4.
        red.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        find(picker.getWindow().getDecorView(), android.widget.Button.class).performClick();
        Launch.idle();
        String set = app.getStr(R.string.key_color_set);
        assertEquals("#eaf7f4", set.split(",")[5]);
        // Pixel (1, 1) is in the corner of the tree view, away from the nodes, so it shows the
        // stored background colour.
        assertEquals(Color.parseColor("#eaf7f4"), drawTree().getPixel(1, 1));

        // Row 8 is the reset row; tapping it puts the whole set back to Utils.DEFAULT_COLOR_SET at
        // once.
        lv.performItemClick(lv.getChildAt(8), 8, 8);
        assertEquals(Utils.DEFAULT_COLOR_SET, app.getStr(R.string.key_color_set));
    }

    /** The picker made anew, as on a rotation, keeps its colour and row. */
    @Test
    public void colourPickerKeepsItsColourAndRowWhenRemade() {
        clickRow(4);
        // The SetColorActivity is built under a controller so that recreate() can rebuild it,
        // using the intent the settings screen started.
        ActivityController<SetColorActivity> c = Robolectric.buildActivity(SetColorActivity.class,
                shadowOf(opts).getNextStartedActivity()).setup();
        ListView lv = (ListView) c.get().findViewById(R.id.lv);
        lv.performItemClick(lv.getChildAt(5), 5, 5); // background, #f7f7f4
        Launch.idle();
        SeekBar red = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SeekBar.class);
        red.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        String before = app.getStr(R.string.key_color_set);
        // The rebuild comes after the SeekBar move but before the button tap, so the tapped dialog
        // is the remade one and the changed colour has to survive the rebuild.
        c.recreate();
        Launch.idle();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.Button.class).performClick();
        Launch.idle();
        // only row 5 changes; the saved set ends with the reset row's empty colour
        assertEquals(before.replace("#f7f7f4", "#eaf7f4") + ",", app.getStr(R.string.key_color_set));
    }

    @Test
    public void clearAllLeavesOnlyTheDefaultFolder() throws Exception {
        FoldersManager folders = FoldersManager.getInstance(app);
        // Folder and map are created first, so that clearing has a non-default folder and a stored
        // map to remove.
        folders.addFolder("work", true);
        EMap map = new EMap();
        map.title = "m";
        map.content = "!a";
        map.folder = folders.findIdByName("work");
        ArrayList<EMap> maps = new ArrayList<>();
        maps.add(map);
        new MapsManager().createMaps(maps);
        clickRow(7).getDialog().findViewById(R.id.btn_ok).performClick();
        Launch.idle();
        // After row 7's confirm, only one folder is left, the one named attach_default_folder, and
        // no maps at all.
        assertEquals(1, folders.getSortedFolders().size());
        assertEquals(app.getString(R.string.attach_default_folder), folders.getSortedFolders().get(0).name);
        assertEquals(0, new MapsManager().getAllMaps().size());
    }

    @Test
    public void tutorialAndAbout() {
        // Rows 9 and 10 start activities instead of showing dialogs, so the fragment clickRow
        // returns is ignored and start() checks the started intent.
        clickRow(9);
        TutorialActivity tutorial = start(opts, TutorialActivity.class);
        tutorial.findViewById(R.id.btn_ok).performClick();
        assertTrue(tutorial.isFinishing());

        clickRow(10);
        AboutActivity about = start(opts, AboutActivity.class);
        assertEquals("file:///android_asset/about.html",
                shadowOf((WebView) about.findViewById(R.id.wv)).getLastLoadedUrl());
    }

    /** Taps row n of the settings list and returns the dialog it shows under tag. */
    private DialogFragment clickRow(int n, String tag) {
        // Each row is tapped with its index as both position and id, and the list's children are
        // taken as they stand, so the row must already be laid out.
        ListView lv = opts.getListView();
        lv.performItemClick(lv.getChildAt(n), n, n);
        Launch.idle();
        // A null tag skips the lookup; a tag that finds nothing also gives null.
        return tag == null ? null : (DialogFragment) opts.getFragmentManager().findFragmentByTag(tag);
    }

    private DialogFragment clickRow(int n) {
        return clickRow(n, "dialog");
    }

    /** The summary that row n shows. */
    private String summary(int n) {
        ListView lv = opts.getListView();
        // A new row view is built from the adapter with no view to reuse, so it shows the current
        // summary even when the list's own children were not refreshed.
        View row = lv.getAdapter().getView(n, null, lv);
        return ((TextView) row.findViewById(android.R.id.summary)).getText().toString();
    }

    private static void input(DialogFragment dialog, String text) {
        ((EditText) dialog.getDialog().findViewById(R.id.et_input)).setText(text);
        dialog.getDialog().findViewById(R.id.btn_ok).performClick();
        Launch.idle();
    }

    /** The password dialog StartActivity shows, or null when it goes on to MainActivity. */
    private static DialogFragment passwordDialog(StartActivity start) throws InterruptedException {
        // The loop stops once StartActivity has started another activity, and peek leaves that
        // intent in place; it gives up after 300 rounds, about 6 s of real sleep and 30 s of
        // looper time.
        for (int i = 0; i < 300 && shadowOf(start).peekNextStartedActivity() == null; i++) {
            DialogFragment d = (DialogFragment) start.getFragmentManager().findFragmentByTag("dialog");
            if (d instanceof DialogFillPass && d.getDialog() != null) {
                return d;
            }
            // The real sleep gives other threads time to run, and idleFor then advances the main
            // looper so delayed posts can run.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return null;
    }

    private static <T extends Activity> T start(Activity from, Class<T> type) {
        // The intent is consumed here, so each call checks one launch, and the assert fails fast
        // when a different screen was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The activity is built from that same intent, so it gets whatever extras the app put in.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Launch.idle();
        return activity;
    }

    /** A tree view of a new map, drawn twice (the first draw lays it out). */
    private Bitmap drawTree() {
        EMap map = new EMap();
        map.title = "root";
        map.content = "root\n!one\n!!two\n!three";
        ArrayList<EMap> maps = new ArrayList<>();
        maps.add(map);
        // Each call stores one more map, with one root line and three marked lines on two levels,
        // and opens it by its new id.
        int id = new MapsManager().createMaps(maps).get(0);
        Intent intent = new Intent(app, GraphTreeActivity.class).putExtra("_id", id);
        Activity tree = Robolectric.buildActivity(GraphTreeActivity.class, intent).setup().get();
        View trv = tree.findViewById(R.id.trd);
        // A fixed 480 by 800 size keeps the pixel positions the tests read, such as (1, 1), inside
        // the bitmap.
        trv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        trv.layout(0, 0, 480, 800);
        Bitmap bm = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        trv.draw(new Canvas(bm));
        trv.draw(new Canvas(bm));
        return bm;
    }

    private static int count(Bitmap bm, int color) {
        int n = 0;
        // The whole bitmap is scanned, 480 x 800 = 384,000 pixels for drawTree's output.
        for (int x = 0; x < bm.getWidth(); x++) {
            for (int y = 0; y < bm.getHeight(); y++) {
                if (bm.getPixel(x, y) == color) n++;
            }
        }
        return n;
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // The search is depth-first and includes v itself, so it returns the first match in child
        // order; the colour tests rely on the first SeekBar being the one that moves the first
        // colour channel.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }
}
