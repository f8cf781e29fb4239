/*
 * N1-N3: pushed messages, command results and topic subscription, through the push stand-in
 * (stubs/com/xiaomi/mipush/sdk) and the receiver the manifest registers.
 */
package com.pelredor.whatson.easymindmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;

import com.pelredor.whatson.easymindmap.receiver.NewsPushReceiver;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void pushedMessageOpensTheScreenOfItsMarker() throws Exception {
        MainActivity main = Launch.startApp();
        App app = (App) main.getApplication();
        // Each case pairs a pushed text with the screen it must open; the markers are removed, so
        // all three cases must end up with the same content, "!A\n!!B".
        Object[][] cases = {{"!A<<<stepgraph>>>\n!!B", GraphStepsActivity.class},
                {"<<<listicle>>>!A\n!!B", GraphListicleActivity.class}, {"!A\n!!B", GraphTreeActivity.class}};
        Intent intent = null;
        for (Object[] c : cases) {
            // The app's started intents are cleared first, so getNextStartedActivity returns only
            // this push's launch.
            shadowOf(app).clearNextStartedActivities();
            assertTrue(MiPushClient.pushMessage(app, (String) c[0], "Pushed", null));
            Launch.idle();
            intent = shadowOf(app).getNextStartedActivity();
            assertEquals(((Class<?>) c[1]).getName(), intent.getComponent().getClassName());
            // The opened screen gets the content without its marker, the push title, and
            // recommended set to true.
            assertEquals("!A\n!!B", intent.getStringExtra("cont"));
            assertEquals("Pushed", intent.getStringExtra("title"));
            assertTrue(intent.getBooleanExtra("recommended", false));
        }
        // The intent left over from the loop is the last case's, the unmarked one, so
        // GraphTreeActivity is built from it to check that content and title reach its map.
        GraphTreeActivity tree = Robolectric.buildActivity(GraphTreeActivity.class, intent).setup().get();
        assertEquals("!A\n!!B", tree.map.content);
        assertEquals("Pushed", tree.map.title);
    }

    @Test
    public void topicsAreSubscribedAtFirstStart() throws Exception {
        MainActivity main = Launch.startApp();
        App app = (App) main.getApplication();
        String[] topics = app.getResources().getStringArray(R.array.radio_topic);
        // At first start the topic key is "111", the setting OptionsTest's topic dialog later
        // changes.
        assertEquals("111", app.getStr(R.string.key_radio_topic));
        assertEquals(topics[2], keptTopic(app)); // N2: the last command's result is kept
    }

    private static String keptTopic(App app) throws Exception {
        // The receiver is found through the ERROR action it is registered for, and its private
        // mTopic field is read by reflection; the result is null when no NewsPushReceiver is
        // registered.
        for (BroadcastReceiver r : shadowOf(app).getReceiversForIntent(new Intent("com.xiaomi.mipush.ERROR"))) {
            if (r instanceof NewsPushReceiver) {
                Field f = NewsPushReceiver.class.getDeclaredField("mTopic");
                f.setAccessible(true);
                return (String) f.get(r);
            }
        }
        return null;
    }
}
