/*
 * Jobs C1-C8: the maps list of a folder, opened from a folder tile of MainActivity's grid.
 */
package com.pelredor.whatson.easymindmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.pelredor.whatson.easymindmap.models.EMap;
import com.pelredor.whatson.easymindmap.utils.MTimeUtils;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each test opens a folder's list through Ui.openFolder on a fresh MainActivity. It then checks
 * the cards, the toasts, the started intents and the stored rows that Ui.stored reads back.
 * Ui.cards is passed the number of cards the list is expected to show.
 */
@RunWith(RobolectricTestRunner.class)
public class MapListTest {

    @Test
    public void c1_listsTheFolderMapsOrItsTip() throws Exception {
        MainActivity main = Ui.main();
        MapListActivity list = Ui.openFolder(main);
        // With no map seeded, the list shows the no-map tip as a toast, and the bar title is the
        // default folder's name.
        assertEquals(Ui.str(R.string.feedback_no_map_yet), Ui.toast());
        assertEquals(Ui.str(R.string.attach_default_folder), list.getActionBar().getTitle());

        // The third seed argument is the star flag, as c2 shows. The tags text mixes # marks and a
        // comma, and the card must show it as work,home.
        Ui.seed("Old", "#work#,home", 0, 1);
        Ui.seed("New", "", 0, 1);
        // These maps are seeded after the list opened, so they appear only after a pause and
        // resume of Ui.last. The newer map is expected first.
        Ui.last.pause().resume();
        Ui.cards(list, 2);
        assertEquals("New", ((TextView) Ui.card(list, 0, R.id.tv_title)).getText().toString());
        assertEquals("Old", ((TextView) Ui.card(list, 1, R.id.tv_title)).getText().toString());
        assertTrue(((TextView) Ui.card(list, 1, R.id.tv_tags)).getText().toString().contains("work,home"));
    }

    /** A reload changes the grid's list on the main thread only, as the grid reads it there. */
    @Test
    public void c1_reloadLeavesTheGridListToTheMainThread() throws Exception {
        MainActivity main = Ui.main();
        Ui.seed("Old", "", 0, 1);
        MapListActivity list = Ui.openFolder(main);
        Ui.seed("New", "", 0, 1);
        // updateDB reads on a background thread. After the 500 ms wait the adapter must still hold
        // the single old map, since the new list is only handed over when the main looper runs.
        // Ui.cards then expects both maps.
        list.updateDB();
        Thread.sleep(500); // the reload's read
        assertEquals(1, list.adapter.getCount());
        Ui.cards(list, 2);
    }

    @Test
    public void c2_starredOnlyToggles() throws Exception {
        MainActivity main = Ui.main();
        Ui.seed("Plain", "", 0, 1);
        MapListActivity list = Ui.openFolder(main);
        // Menu item 1 toggles the starred-only filter. With only a plain map the list is empty,
        // and the no-star tip is toasted.
        shadowOf(list).clickMenuItem(1);
        Ui.cards(list, 0);
        assertEquals(Ui.str(R.string.feedback_no_star_map), Ui.toast());

        Ui.seed("Starred", "", 1, 1);
        // The second click turns the filter off, so both maps show. The third turns it on again,
        // leaving only the starred map.
        shadowOf(list).clickMenuItem(1);
        Ui.cards(list, 2);
        shadowOf(list).clickMenuItem(1);
        Ui.cards(list, 1);
        assertEquals("Starred", list.maps.get(0).title);
    }

    @Test
    public void c3_createsAMapInThisFolder() throws Exception {
        MapListActivity list = Ui.openFolder(Ui.main());
        // Menu item 0 creates a map. The SubmitActivity intent carries the folder name and no type
        // extra, unlike the edit in c7, which passes type 1 and the map's _id.
        shadowOf(list).clickMenuItem(0);
        Intent intent = Ui.started(list, SubmitActivity.class);
        assertEquals(Ui.str(R.string.attach_default_folder), intent.getStringExtra("folder"));
        assertFalse(intent.hasExtra("type"));
    }

    @Test
    public void c4_aCardOpensTheGraphOfItsMode() throws Exception {
        MainActivity main = Ui.main();
        EMap map = Ui.seed("Steps", "", 0, 2);
        MapListActivity list = Ui.openFolder(main);
        // The fourth seed argument is 2 here, and a tap on the card's mini map must start
        // GraphStepsActivity with the map's _id.
        Ui.click(list, 0, R.id.mapview);
        assertEquals(map._id, Ui.started(list, GraphStepsActivity.class).getIntExtra("_id", -1));
    }

    @Test
    public void c5_starOnAndOff() throws Exception {
        MainActivity main = Ui.main();
        EMap map = Ui.seed("Map", "", 0, 1);
        MapListActivity list = Ui.openFolder(main);
        // Each tap on the star flips the stored star flag, from 0 to 1 and back to 0.
        Ui.click(list, 0, R.id.iv_star);
        assertEquals(1, Ui.stored(map._id).star);
        Ui.click(list, 0, R.id.iv_star);
        assertEquals(0, Ui.stored(map._id).star);
    }

    /** Today gives 2, a later day 1; a day before today (below the picker's minimum) clears it. */
    @Test
    public void c6_remindDayThroughTheDatePicker() throws Exception {
        MainActivity main = Ui.main();
        EMap map = Ui.seed("Map", "", 0, 1);
        MapListActivity list = Ui.openFolder(main);
        Ui.realClock();
        Calendar day = Calendar.getInstance();
        int[] expected = { 2, 1, 0 };
        int[] shift = { 0, 3, -5 };
        // The shifts add up on day: 0, 3 and -5 give today, today+3 and today-2, so only the last
        // pass lies before today.
        for (int i = 0; i < 3; i++) {
            day.add(Calendar.DAY_OF_MONTH, shift[i]);
            Ui.click(list, 0, R.id.iv_remind);
            DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
            assertEquals(Ui.str(R.string.dialog_title_setRemindDay), shadowOf(dp).getTitle());
            // A day before today is below the picker's minimum, so it is passed to onDateSet
            // directly instead of through the picker's positive button.
            if (shift[i] >= 0) {
                dp.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
                dp.onClick(dp, DialogInterface.BUTTON_POSITIVE);
            } else {
                list.onDateSet(dp.getDatePicker(), day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            }
            // The stored row and the card's model must agree: 2 for today, 1 for a later day, and
            // 0 once cleared.
            assertEquals(expected[i], Ui.stored(map._id).remind);
            assertEquals(expected[i], list.maps.get(0).remind);
            // Every pass, the clearing one included, toasts the success text followed by the
            // chosen day's year.
            assertTrue(Ui.toast().startsWith(Ui.str(R.string.feedback_success_setting_remind) + day.get(Calendar.YEAR)));
        }
        // After the clearing pass, remind_at is still more than two days past today's start, a
        // value that only the today+3 day of the second pass gives, so clearing did not overwrite
        // it.
        assertTrue(Ui.stored(map._id).remind_at > MTimeUtils.getTodayZeroSeconds() + 2 * 24 * 3600);
    }

    @Test
    public void c7_editOpensTheEditor() throws Exception {
        MainActivity main = Ui.main();
        EMap map = Ui.seed("Map", "", 0, 1);
        MapListActivity list = Ui.openFolder(main);
        Ui.click(list, 0, R.id.iv_edit);
        Intent intent = Ui.started(list, SubmitActivity.class);
        assertEquals(1, intent.getIntExtra("type", -1));
        assertEquals(map._id, intent.getIntExtra("_id", -1));
    }

    @Test
    public void c8_deleteAsksThenRemoves() throws Exception {
        MainActivity main = Ui.main();
        EMap map = Ui.seed("Map", "", 0, 1);
        MapListActivity list = Ui.openFolder(main);
        Ui.click(list, 0, R.id.iv_del);
        // Cancel must close the delete dialog and keep the map. OK in the next round removes it
        // from both the list and the store.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        Launch.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, list.maps.size());

        Ui.click(list, 0, R.id.iv_del);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Launch.idle();
        assertEquals(0, list.maps.size());
        assertNull(Ui.stored(map._id));
    }

    @Test
    public void c9_theMiniMapCentresOnItsCard() throws Exception {
        MainActivity main = Ui.main();
        Ui.seed("Map", "", 0, 1);
        MapListActivity list = Ui.openFolder(main);
        View mmv = Ui.card(list, 0, R.id.mapview);
        // The bitmap takes the card view's laid-out size, so the drawing has the same centre as
        // the view.
        Canvas canvas = new Canvas(Bitmap.createBitmap(mmv.getWidth(), mmv.getHeight(), Bitmap.Config.ARGB_8888));
        mmv.draw(canvas);
        // the centre dot, drawn last
        ShadowCanvas.CirclePaintHistoryEvent dot = shadowOf(canvas).getDrawnCircle(shadowOf(canvas).getCirclePaintHistoryCount() - 1);
        // The delta is 0, so the dot's x must equal half the view width exactly; for a 400-wide
        // view that is 200.
        assertEquals(mmv.getWidth() / 2, dot.centerX, 0);
    }
}
