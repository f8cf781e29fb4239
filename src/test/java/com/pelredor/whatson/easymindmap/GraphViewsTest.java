/*
 * The graph views (issue 5): each opened as a map card or another screen opens it, then driven
 * through its menu, the volume keys, taps on its nodes and its dialogs.
 */
package com.pelredor.whatson.easymindmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.pelredor.whatson.easymindmap.interfaces.OnNodeClick;
import com.pelredor.whatson.easymindmap.models.EMap;
import com.pelredor.whatson.easymindmap.utils.FoldersManager;
import com.pelredor.whatson.easymindmap.utils.MapsManager;
import com.pelredor.whatson.easymindmap.utils.StringTools;
import com.pelredor.whatson.easymindmap.view.EasyRView;
import com.pelredor.whatson.easymindmap.view.ListicleView;
import com.pelredor.whatson.easymindmap.view.TreeView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h960dp")
public class GraphViewsTest {
    /**
     * Three levels with one '!' per level: Fruit holds Apple and Pear, Veg holds Kale, and Kale
     * holds Curly.
     */
    static final String FOOD = "!Fruit\n!!Apple\n!!Pear\n!Veg\n!!Kale\n!!!Curly";

    @Test
    public void treeFromCardBrowsesLevelsAndSwitchesView() throws Exception {
        // The cast holds because gmode 1 makes the card open the tree view. In the other tests 0
        // opens the force-directed view, 2 the steps and 3 the listicle.
        GraphTreeActivity a = (GraphTreeActivity) openCard("Food", FOOD, 1);
        TreeView trv = (TreeView) a.findViewById(R.id.trd);
        // Draws the view once, so the volume keys act on a view that has been drawn.
        labels(trv);
        // The first key press: all three levels are shown, so "more" changes nothing.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null));
        assertEquals(3, trv.getVisibleLevel());
        // Volume up hides the deepest level, taking the visible level from 3 to 2.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertEquals(2, trv.getVisibleLevel());

        shadowOf(a).clickMenuItem(R.id.action_graph_fdg);
        // Switching the view finishes this screen and starts the next one, which start() builds
        // from the started intent.
        assertTrue(a.isFinishing());
        Activity f = start(a);
        assertTrue(f instanceof GraphForceDirectedActivity);
        assertNotNull(f.findViewById(R.id.erv));
    }

    @Test
    public void treeEditsOneNodeAfterAnother() throws Exception {
        Activity a = openCard("Food", FOOD, 1);
        // The _id extra is the stored map's id and is used to read back the saved content.
        int id = a.getIntent().getIntExtra("_id", -1);
        View trv = a.findViewById(R.id.trd);
        shadowOf(a).clickMenuItem(R.id.action_edit);
        // Each edit is stored at once: Pear becomes Plum in place, and the other lines keep their
        // order.
        edit(a, trv, "Pear", "!!Pear", "!!Plum");
        assertEquals("!Fruit\n!!Apple\n!!Plum\n!Veg\n!!Kale\n!!!Curly",
                new MapsManager().getMapById(id).content);
        // The input uses full-width marks and is stored as "!!Cabbage", so both kinds of mark
        // count as levels.
        edit(a, trv, "Kale", "!!Kale", "！！Cabbage");
        assertEquals("!Fruit\n!!Apple\n!!Plum\n!Veg\n!!Cabbage\n!!!Curly",
                new MapsManager().getMapById(id).content);
    }

    @Test
    public void forceEditOpensTheNode() throws Exception {
        Activity a = openCard("Food", FOOD, 0);
        EasyRView erv = (EasyRView) a.findViewById(R.id.erv);
        erv.setIsWork(false); // keeps the nodes still while they are looked for
        shadowOf(a).clickMenuItem(R.id.action_edit);
        edit(a, erv, "Curly", "!!!Curly", "!!!Wavy");
        assertEquals("!Fruit\n!!Apple\n!!Pear\n!Veg\n!!Kale\n!!!Wavy",
                new MapsManager().getMapById(a.getIntent().getIntExtra("_id", -1)).content);
    }

    @Test
    public void nodeLinksOpenAtOnceOrFromTheChoice() throws Exception {
        // A node's text carries its links as 链接[url=...] markup; Three carries two of them.
        Activity a = openCard("Links", "!One链接[url=http://a.example/1]\n!Two\n!Three"
                + "链接[url=http://b.example/2]链接[url=https://c.example/3]", 1);
        View trv = a.findViewById(R.id.trd);
        // A node with one link opens it at once as a started view intent.
        tapNode(trv, a, "One");
        assertEquals(Uri.parse("http://a.example/1"), shadowOf(a).getNextStartedActivity().getData());
        tapNode(trv, a, "Three");
        // With two links, a dialog tagged "dialog" lists them, and clicking row 1 opens the
        // second.
        DialogFragment urls = (DialogFragment) a.getFragmentManager().findFragmentByTag("dialog");
        ListView lv = (ListView) urls.getDialog().findViewById(R.id.lv_url);
        assertEquals(2, lv.getCount());
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("https://c.example/3"), web.getData());
    }

    /** The choice of links keeps them when the screen is made anew, as on a rotation. */
    @Test
    public void linkChoiceKeepsItsLinksWhenRemade() throws Exception {
        Activity a = openCard("Links", "!One", 1);
        ActivityController<GraphTreeActivity> c = Robolectric.buildActivity(GraphTreeActivity.class, a.getIntent()).setup();
        // callBack is called directly with two links separated by a space, and the idle lets the
        // link dialog show.
        c.get().callBack("One", 1, "http://a.example/1 http://b.example/2");
        Launch.idle();
        // recreate destroys the activity and builds it again from its saved state. The dialog must
        // come back under the same tag, still holding both links.
        c.recreate();
        assertEquals(2, ((ListView) dialog(c.get(), "dialog").findViewById(R.id.lv_url)).getCount());
    }

    @Test
    public void aTapOpensTheLinkOfTheNearestNodeOnly() throws Exception {
        Activity a = openCard("Links", "!One链接[url=http://a.example/1]\n!Two链接[url=http://b.example/2]", 1);
        View trv = a.findViewById(R.id.trd);
        labels(trv);
        // The tree draws a node that has a link with this label, so the drawn event gives Two's
        // text position.
        ShadowCanvas.TextHistoryEvent two = drawn(trv, "Two (链接 )");
        // totalRatio is read by reflection and multiplies the drawn position to get the spot to
        // touch.
        java.lang.reflect.Field ratio = TreeView.class.getDeclaredField("totalRatio");
        ratio.setAccessible(true);
        // on its dot, which the view draws 30 left of and 10 above the text
        tap(trv, (int) ((two.x - 30) * ratio.getFloat(trv)), (int) ((two.y - 10) * ratio.getFloat(trv)));
        assertEquals(Uri.parse("http://b.example/2"), shadowOf(a).getNextStartedActivity().getData());
        // A second started intent would mean the tap also opened One's link.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void forceKeysPositionsTogglesAndImages() throws Exception {
        GraphForceDirectedActivity a = (GraphForceDirectedActivity) openCard("Food", FOOD, 0);
        int id = a.getIntent().getIntExtra("_id", -1);
        EasyRView erv = (EasyRView) a.findViewById(R.id.erv);
        // In the force-directed view, volume up lowers the visible level from 3 to 2 and volume
        // down raises it back.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertEquals(2, erv.getVisibleLevel());
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null));
        assertEquals(3, erv.getVisibleLevel());

        // Saving positions stores a non-empty force_graph_position and swaps the menu to the
        // delete item. Deleting stores "" and swaps it back.
        shadowOf(a).clickMenuItem(R.id.action_save_pos);
        assertFalse(new MapsManager().getMapById(id).force_graph_position.equals(""));
        assertNotNull(menuItem(a, R.id.action_del_pos));
        shadowOf(a).clickMenuItem(R.id.action_del_pos);
        assertEquals("", new MapsManager().getMapById(id).force_graph_position);
        assertNotNull(menuItem(a, R.id.action_save_pos));

        assertTrue(labels(erv).contains("Apple"));
        // The number toggle prefixes each label with its outline number, so Apple becomes "1.1
        // Apple". The text toggle then hides the words.
        shadowOf(a).clickMenuItem(R.id.action_fdg_hide_show_num);
        assertTrue(labels(erv).contains("1.1 Apple"));
        shadowOf(a).clickMenuItem(R.id.action_fdg_hide_show_text);
        assertFalse(labels(erv).contains("Apple"));

        // Export writes Food.png under the external storage folder. The loop polls the toast up to
        // 100 times at 20 ms because the file path is reported later.
        shadowOf(a).clickMenuItem(R.id.action_export_img);
        File png = new File(Environment.getExternalStorageDirectory(), "pelredor/easymap/mapImg/Food.png");
        for (int i = 0; i < 100 && !ShadowToast.getTextOfLatestToast().contains("mapImg"); i++) {
            Thread.sleep(20);
            Launch.idle();
        }
        assertTrue(ShadowToast.getTextOfLatestToast().contains(png.getAbsolutePath()));
        assertTrue(png.length() > 0);
        // Share also starts its chooser later. The wrapped ACTION_SEND intent streams the same PNG
        // file.
        shadowOf(a).clickMenuItem(R.id.action_share);
        Intent chooser = null;
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(20);
            Launch.idle();
            chooser = shadowOf(a).getNextStartedActivity();
        }
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(png), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void passedInContentGoesThroughEveryViewAndIsSaved() throws Exception {
        startApp();
        // The extras are set the way an encyclopedia lookup sets them; startApp runs first so the
        // app is set up.
        Intent in = new Intent().putExtra("encyclopedia", true).putExtra("title", "Food")
                .putExtra("cont", FOOD);
        Activity a = Robolectric.buildActivity(GraphTreeActivity.class, in).setup().get();
        assertNotNull(menuItem(a, R.id.action_save));
        // Cycles through steps, listicle, force-directed, tree and listicle again, checking each
        // view id and that the save item stays.
        shadowOf(a).clickMenuItem(R.id.action_graph_step);
        a = start(a);
        // Passed-in content is shown to a guest, with the menu to save it.
        assertNotNull(a.findViewById(R.id.lnv));
        assertNotNull(menuItem(a, R.id.action_save));
        shadowOf(a).clickMenuItem(R.id.action_graph_listicle);
        a = start(a);
        assertNotNull(a.findViewById(R.id.lsv));
        shadowOf(a).clickMenuItem(R.id.action_graph_fdg);
        a = start(a);
        assertNotNull(a.findViewById(R.id.erv));
        shadowOf(a).clickMenuItem(R.id.action_graph_tree);
        a = start(a);
        assertNotNull(a.findViewById(R.id.trd));
        shadowOf(a).clickMenuItem(R.id.action_graph_listicle);
        a = start(a);
        // Save hands title, content and gmode 3, the listicle, to SubmitActivity.
        shadowOf(a).clickMenuItem(R.id.action_save);
        Intent submit = shadowOf(a).getNextStartedActivity();
        assertEquals(SubmitActivity.class.getName(), submit.getComponent().getClassName());
        assertEquals("Food", submit.getStringExtra("title"));
        assertEquals(FOOD, submit.getStringExtra("content"));
        assertEquals(3, submit.getIntExtra("gmode", -1));
    }

    @Test
    public void stepsAfterLoginTakesColoursAndColumns() throws Exception {
        Activity a = openCard("Food", FOOD + "\n!Nuts", 2);
        Account.login(a);
        View stv = a.findViewById(R.id.lnv);
        // With the default columns, STEP01 and STEP03 are drawn on the same row, so their y values
        // are equal.
        assertEquals(drawn(stv, "STEP01").y, drawn(stv, "STEP03").y, 0);

        shadowOf(a).clickMenuItem(R.id.action_color);
        ListView lv = (ListView) dialog(a, "DialogSetStepBgColor").findViewById(R.id.lv);
        // Clicking row 2 stores 2 under key_step_graph_bgcolor_set.
        lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, 2);
        assertEquals(2, ((App) a.getApplication()).getInt(R.string.key_step_graph_bgcolor_set));

        shadowOf(a).clickMenuItem(R.id.action_collumn);
        android.app.Dialog d = dialog(a, "DialogSetCollumn");
        ((android.widget.NumberPicker) d.findViewById(R.id.np)).setValue(2);
        d.findViewById(R.id.btn_ok).performClick();
        Launch.idle();
        assertTrue(drawn(stv, "STEP03").y > drawn(stv, "STEP01").y);
    }

    @Test
    public void listicleAfterLoginEditsInEditMode() throws Exception {
        Activity a = openCard("Food", FOOD, 3);
        Account.login(a);
        shadowOf(a).clickMenuItem(R.id.action_edit);
        assertNotNull(menuItem(a, R.id.action_browse));
        View lsv = a.findViewById(R.id.lsv);
        // Input without a mark is stored as "!Greens", a level-one node like the Veg it replaces.
        edit(a, lsv, "Veg", "!Veg", "Greens");
        edit(a, lsv, "Fruit", "!Fruit", "!Fruits");
        assertEquals("!Fruits\n!!Apple\n!!Pear\n!Greens\n!!Kale\n!!!Curly",
                new MapsManager().getMapById(a.getIntent().getIntExtra("_id", -1)).content);
    }

    @Test
    public void aStoredMapOpensInEditModeWhenAsked() throws Exception {
        Activity card = openCard("Food", FOOD, 2);
        Account.login(card);
        Intent edit = new Intent().putExtra("_id", card.getIntent().getIntExtra("_id", -1)).putExtra("isEdit", true);
        ArrayList<String> browsing = new ArrayList<String>();
        // Builds each of the four graph screens with isEdit and collects the names of those whose
        // menu lacks the browse item that edit mode shows. An empty list means all four opened in
        // edit mode, and a failure names the screens that did not.
        for (Class<? extends Activity> c : new Class[] { GraphTreeActivity.class, GraphForceDirectedActivity.class,
                GraphStepsActivity.class, GraphListicleActivity.class }) {
            if (menuItem(Robolectric.buildActivity(c, edit).setup().get(), R.id.action_browse) == null) {
                browsing.add(c.getSimpleName());
            }
        }
        assertEquals("[]", browsing.toString());
    }

    @Test
    public void forceWithoutAMapCloses() throws Exception {
        startApp();
        // A map id of -1 finds no map; the test passes if setup and destroy throw nothing.
        Robolectric.buildActivity(GraphForceDirectedActivity.class, new Intent().putExtra("_id", -1)).setup().destroy();
    }

    @Test
    public void treeKeepsABranchLevelWithItsOnlyChildAndAboveTheNext() throws Exception {
        startApp();
        Intent in = new Intent().putExtra("encyclopedia", true).putExtra("title", "Food")
                .putExtra("cont", "!Fruit\n!!Apple\n!!!Red\n!!!Green\n!!!Yellow\n!Veg");
        View trv = Robolectric.buildActivity(GraphTreeActivity.class, in).setup().get().findViewById(R.id.trd);
        labels(trv);
        // Apple is drawn on Fruit's row, and Veg is drawn below Yellow, the last of Apple's
        // children.
        assertEquals(drawn(trv, "Apple").y, drawn(trv, "Fruit").y, 0);
        assertTrue(drawn(trv, "Veg").y > drawn(trv, "Yellow").y);
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp")
    public void stepsDrawOnANarrowScreen() throws Exception {
        startApp();
        Intent in = new Intent().putExtra("encyclopedia", true).putExtra("title", "Food").putExtra("cont", FOOD);
        View stv = Robolectric.buildActivity(GraphStepsActivity.class, in).setup().get().findViewById(R.id.lnv);
        assertTrue(labels(stv).contains("STEP01"));
    }

    @Test
    public void listicleTitleWrapsOnScreenAndFollowsTheMap() throws Exception {
        startApp();
        ListicleView lsv = listicle("如何在三个月内学会一门新的编程语言并用它完成项目");
        // Every title glyph must start inside the view's width, so the long title has to wrap on
        // screen.
        for (ShadowCanvas.TextHistoryEvent e : title(lsv)) {
            assertTrue(e.text + " at " + e.x, e.x >= 0 && e.x < lsv.getWidth());
        }
        EMap soup = new EMap();
        soup.title = "Soup";
        soup.content = FOOD;
        // setData with another map redraws the title from that map, so the glyphs join to "Soup".
        lsv.setData(soup);
        StringBuilder sb = new StringBuilder();
        for (ShadowCanvas.TextHistoryEvent e : title(lsv)) {
            sb.append(e.text);
        }
        assertEquals("Soup", sb.toString());
    }

    @Test
    public void listicleScalesWithTheScreenWidth() throws Exception {
        startApp();
        // Laid out for a screen 800 pixels wide and scaled to others, here 640 pixels.
        float narrow = drawn(listicle("Food"), "Fruit").y;
        // Changes the qualifiers for the next activity built. The 2 px tolerance in the check
        // below allows for rounding.
        RuntimeEnvironment.setQualifiers("w800dp-h960dp");
        assertEquals(drawn(listicle("Food"), "Fruit").y * 0.8f, narrow, 2);
    }

    @Test
    public void longWordKeepsTheLinesBeforeIt() {
        // With 3, "abcde" keeps its own line and the long word is cut with a hyphen into "fghijk-"
        // and "lm".
        assertEquals("abcde\nfghijk-\nlm", StringTools.wrapNodeStr("abcde fghijklm", 3));
    }

    /** A listicle of FOOD with the title, passed in as an encyclopedia page passes it. */
    static ListicleView listicle(String title) {
        Intent in = new Intent().putExtra("encyclopedia", true).putExtra("title", title).putExtra("cont", FOOD);
        return (ListicleView) Robolectric.buildActivity(GraphListicleActivity.class, in).setup().get()
                .findViewById(R.id.lsv);
    }

    /** The title's glyphs, which a listicle draws one by one before the rest. */
    static ArrayList<ShadowCanvas.TextHistoryEvent> title(View v) {
        // Draws into a bitmap the size of the view, so the shadow canvas records each drawn text
        // in order.
        Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        v.draw(canvas);
        ArrayList<ShadowCanvas.TextHistoryEvent> glyphs = new ArrayList<ShadowCanvas.TextHistoryEvent>();
        // Stops at the first text drawn with a Paint other than the first one, so only the title's
        // run is kept.
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount()
                && shadowOf(canvas).getDrawnTextEvent(i).paint == shadowOf(canvas).getDrawnTextEvent(0).paint; i++) {
            glyphs.add(shadowOf(canvas).getDrawnTextEvent(i));
        }
        return glyphs;
    }

    /** Opens a map card of a new map in the first folder, as MapListActivity does. */
    static Activity openCard(String title, String content, int gmode) throws Exception {
        // Stores the map in the first sorted folder and opens it from a MapListActivity card. The
        // map's gmode chooses which graph screen starts.
        MainActivity main = startApp();
        EMap m = new EMap();
        m.title = title;
        m.content = content;
        m.gmode = gmode;
        m.folder = FoldersManager.getInstance(main).getSortedFolders().get(0)._id;
        ArrayList<EMap> maps = new ArrayList<EMap>();
        maps.add(m);
        // createMaps returns the new ids. The id is set on the map before it is written again
        // through updateMap.
        m._id = new MapsManager().createMaps(maps).get(0);
        new MapsManager().updateMap(m);
        MapListActivity list = Robolectric.buildActivity(MapListActivity.class,
                new Intent().putExtra("folder_id", m.folder)).setup().get();
        GridView gv = (GridView) list.findViewById(R.id.gv);
        // Polls up to 100 times at 20 ms until the grid exists and has a card, reading the view
        // again each round because it may still be null.
        for (int i = 0; i < 100 && (gv == null || gv.getChildCount() == 0); i++) {
            Thread.sleep(20);
            Launch.idle();
            gv = (GridView) list.findViewById(R.id.gv);
        }
        // Clicking the card's mapview starts the graph screen, which start() then builds.
        gv.getChildAt(0).findViewById(R.id.mapview).performClick();
        return start(list);
    }

    /** Starts the app and forgets the screens it started (the tutorial on a first start). */
    static MainActivity startApp() throws Exception {
        MainActivity main = Launch.startApp();
        // Drains every started intent; the loop body is empty because the drain happens in the
        // condition.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        return main;
    }

    /** Starts the activity that from has just started. */
    static Activity start(Activity from) throws Exception {
        // Needs from to have started a screen. The component's class name is loaded and built with
        // that intent.
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> c = Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(c, next).setup().get();
        Launch.idle();
        return a;
    }

    static android.view.MenuItem menuItem(Activity a, int id) {
        Launch.idle();
        // Idles first so an invalidated options menu is rebuilt before the item is looked up.
        return shadowOf(a).getOptionsMenu().findItem(id);
    }

    /** The texts a view draws. */
    static String labels(View v) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        v.draw(canvas);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            // Puts each text on its own line, so contains checks match within the drawn text.
            sb.append(shadowOf(canvas).getDrawnTextEvent(i).text).append('\n');
        }
        return sb.toString();
    }

    static android.app.Dialog dialog(Activity a, String tag) {
        Launch.idle();
        return ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Where and how a view draws a text. */
    static ShadowCanvas.TextHistoryEvent drawn(View v, String text) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        v.draw(canvas);
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            // Returns the first event whose whole text equals the given one, and otherwise fails
            // naming the text.
            if (shadowOf(canvas).getDrawnTextEvent(i).text.equals(text)) {
                return shadowOf(canvas).getDrawnTextEvent(i);
            }
        }
        throw new AssertionError(text);
    }

    /** Taps a node in edit mode, checks the text the dialog offers and enters another. */
    static void edit(Activity a, View v, String word, String shown, String input) throws Exception {
        tapNode(v, a, word);
        // An edit tap opens DialogEditNode, whose input holds the node's line with its marks.
        android.app.Dialog d = dialog(a, "DialogEditNode");
        EditText et = (EditText) d.findViewById(R.id.et_input);
        assertEquals(shown, et.getText().toString());
        et.setText(input);
        d.findViewById(R.id.btn_ok).performClick();
        Launch.idle();
    }

    /** Taps the node whose text holds word, at a spot found with a listener that only notes taps. */
    static void tapNode(View v, Object listener, String word) throws Exception {
        // Reflection finds setOnNodeClickListener by name, so the same helper works on any view
        // that has it.
        java.lang.reflect.Method set = v.getClass().getMethod("setOnNodeClickListener", OnNodeClick.class);
        final ArrayList<String> hits = new ArrayList<String>();
        set.invoke(v, new OnNodeClick() {
            public void callBack(String str, int point, String durl) {
                hits.add(str);
            }

            public void onEdit(int point) {
            }
        });
        labels(v);
        int found = -1;
        // Scans spots 20 px apart across and 10 px down, starting at 2, tapping each one and
        // keeping spots whose first hit holds the word. A spot where exactly one node answers
        // replaces an earlier shared one. The break only leaves the current row, so a later row
        // can still replace it.
        for (int y = 2; y < v.getHeight(); y += 10) {
            for (int x = 2; x < v.getWidth(); x += 20) {
                hits.clear();
                tap(v, x, y);
                if (!hits.isEmpty() && hits.get(0).contains(word) && (found < 0 || hits.size() == 1)) {
                    // Packs the spot as y * 10000 + x; for example y 12 and x 42 give 120042,
                    // which % and / 10000 split again. This holds while the width stays under
                    // 10000.
                    found = y * 10000 + x;
                    if (hits.size() == 1) break;
                }
            }
        }
        // Puts the real listener back before the one real tap.
        set.invoke(v, listener);
        assertTrue(word, found >= 0);
        tap(v, found % 10000, found / 10000);
        Launch.idle();
    }

    static void tap(View v, int x, int y) throws Exception {
        // The views tell a double tap from the time of the last one, mostly by the wall clock.
        java.lang.reflect.Field last = v.getClass().getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(v, -100000);
        long t = SystemClock.uptimeMillis();
        // DOWN and UP land on the same point 50 ms apart.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
