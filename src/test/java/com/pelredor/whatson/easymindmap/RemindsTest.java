/*
 * Jobs H1 and H3: the reminders list from the drawer, and the reminder check at start-up that hands
 * today's reminders to MainActivity.
 */
package com.pelredor.whatson.easymindmap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.pelredor.whatson.easymindmap.models.EMap;
import com.pelredor.whatson.easymindmap.utils.MTimeUtils;
import com.pelredor.whatson.easymindmap.utils.MapsManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RemindsTest {

    private static final int DAY = 24 * 3600;

    private static EMap remind(String title, int remindAt) {
        EMap map = Ui.seed(title, "", 0, 1);
        new MapsManager().updateRemindInfo(map._id, remindAt);
        return map;
    }

    private static RemindsActivity reminds(MainActivity main) {
        return Ui.drawer(main, 4, RemindsActivity.class);
    }

    /** The list shows today's reminders; a card's delete works here too (S19). */
    @Test
    public void h1_listsTodaysRemindersOrItsTip() throws Exception {
        MainActivity main = Ui.main();
        reminds(main);
        assertEquals(Ui.str(R.string.feedback_no_reminds_today), Ui.toast());

        int today = MTimeUtils.getTodayZeroSeconds() + 1;
        EMap due = remind("Due", today);
        remind("Later", today + 3 * DAY);
        RemindsActivity r = reminds(main);
        assertEquals(main.getResources().getStringArray(R.array.menu_root)[3], r.getActionBar().getTitle());
        assertEquals(1, r.adapter.getCount());
        assertEquals("Due", r.maps.get(0).title);

        Ui.click(r, 0, R.id.iv_del);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Launch.idle();
        assertEquals(0, r.maps.size());
        assertEquals(null, Ui.stored(due._id));
    }

    /**
     * Today's reminders, also one set earlier for a later day (S14), go to MainActivity and are
     * marked notified, with one notification that opens the reminders; one of an older day is cleared.
     */
    @Test
    public void h3_startUpCheckHandsOnTodaysReminders() throws Exception {
        int today = MTimeUtils.getTodayZeroSeconds() + 1;
        EMap setToday = remind("Today", today);
        EMap setEarlier = remind("Earlier", today + DAY);
        EMap old = remind("Old", today + 2 * DAY);
        MapsManager manager = new MapsManager();
        for (EMap m : new EMap[] { setEarlier, old }) {
            EMap stored = manager.getMapById(m._id);
            stored.remind_at -= m == old ? 4 * DAY : DAY;
            manager.updateMap(stored);
        }
        MainActivity main = Ui.main();
        assertEquals(Arrays.asList(setToday._id, setEarlier._id), main.getIntent().getIntegerArrayListExtra("remindIds"));
        assertEquals(3, Ui.stored(setToday._id).remind);
        assertEquals(3, Ui.stored(setEarlier._id).remind);
        assertEquals(0, Ui.stored(old._id).remind);
        List<Notification> shown = shadowOf((NotificationManager)
                main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(RemindsActivity.class.getName(),
                shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(2, reminds(main).maps.size());
    }
}
