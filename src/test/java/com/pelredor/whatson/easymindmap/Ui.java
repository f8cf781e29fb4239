/*
 * Test helper for the maps jobs: stores maps through the app's MapsManager, opens the first folder
 * tile of MainActivity's grid, starts the activity an activity asked for, clicks card views and
 * waits for the screens' background loads.
 */
package com.pelredor.whatson.easymindmap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.pelredor.whatson.easymindmap.models.EMap;
import com.pelredor.whatson.easymindmap.utils.FoldersManager;
import com.pelredor.whatson.easymindmap.utils.MTimeUtils;
import com.pelredor.whatson.easymindmap.utils.MapsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class Ui {

    static int firstFolder() {
        FoldersManager.getInstance(App.getInstance()).initDefaultFolder();
        return FoldersManager.getInstance(App.getInstance()).getSortedFolders().get(0)._id;
    }

    /** Stores a map in the first folder; tags is the column text, such as "#a#,b". */
    static EMap seed(String title, String tags, int star, int gmode) {
        EMap map = new EMap();
        map.title = title;
        map.content = "!" + title + "\n!!leaf";
        map.tags = new ArrayList<String>();
        for (String t : tags.split(",")) {
            if (!t.equals("")) map.tags.add(t);
        }
        map.folder = firstFolder();
        map.star = star;
        map.gmode = gmode;
        new MapsManager().updateMapFromTitleAndContent(map);
        ArrayList<EMap> maps = new ArrayList<EMap>();
        maps.add(map);
        map._id = new MapsManager().createMaps(maps).get(0);
        return map;
    }

    static EMap stored(int id) {
        return new MapsManager().getMapById(id);
    }

    /**
     * Starts the app and drops the first-launch tutorial it opens; the screens' AsyncTasks then
     * run at once on the calling thread.
     */
    static MainActivity main() throws InterruptedException {
        MainActivity main = Launch.startApp();
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the tutorial
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return main;
    }

    /** Taps the drawer entry at pos and opens the screen it starts. */
    static <T extends Activity> T drawer(MainActivity main, int pos, Class<T> cls) {
        ListView lv = (ListView) main.findViewById(R.id.lv_menu);
        layout(main);
        lv.performItemClick(lv.getChildAt(pos), pos, pos);
        T ac = start(main, cls);
        Launch.idle();
        return ac;
    }

    /** Taps the first folder tile and opens the list its fade-out starts. */
    static MapListActivity openFolder(MainActivity main) {
        layout(main);
        GridView gv = (GridView) main.findViewById(R.id.gv_folders);
        gv.performItemClick(gv.getChildAt(0), 0, 0);
        for (int i = 0; i < 100 && shadowOf(main).peekNextStartedActivity() == null; i++) {
            layout(main);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        MapListActivity list = start(main, MapListActivity.class);
        waitFor(() -> list.adapter != null && !list.dialogLoading.isAdded());
        return list;
    }

    /** Builds and shows the activity that from asked for last; it must be of class cls. */
    static <T extends Activity> T start(Activity from, Class<T> cls) {
        Intent intent = started(from, cls);
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        last = c;
        return c.get();
    }

    /** The controller of the activity start built last. */
    static ActivityController<?> last;

    static Intent started(Activity from, Class<?> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the main looper until cond holds, giving background threads time (at most 5 s). */
    static void waitFor(BooleanSupplier cond) {
        Launch.idle();
        for (int i = 0; i < 250 && !cond.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            Launch.idle();
        }
        if (!cond.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Waits until the maps grid shows count cards and its loading dialog is gone. */
    static void cards(MapsListBaseActivity ac, int count) {
        waitFor(() -> ac.adapter != null && !ac.dialogLoading.isAdded() && ac.adapter.getCount() == count);
    }

    /** The view with id on the card at pos of the maps grid. */
    static View card(Activity ac, int pos, int id) {
        layout(ac);
        AbsListView gv = (AbsListView) ac.findViewById(R.id.gv);
        return gv.getChildAt(pos - gv.getFirstVisiblePosition()).findViewById(id);
    }

    static void click(Activity ac, int pos, int id) {
        card(ac, pos, id).performClick();
        Launch.idle();
    }

    static void layout(Activity ac) {
        View root = ac.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
    }

    /**
     * Sets the framework's clock, which the date picker reads, to the last second of the day the
     * app's code reads, so the picker's date is not before the minimum the app sets from its own.
     */
    static void realClock() {
        SystemClock.setCurrentTimeMillis((MTimeUtils.getTodayZeroSeconds() + 24 * 3600 - 1) * 1000L);
    }

    static String toast() {
        Launch.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    static String str(int res) {
        return App.getInstance().getString(res);
    }
}
