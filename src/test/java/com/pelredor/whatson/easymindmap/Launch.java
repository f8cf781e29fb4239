/*
 * Test helper: starts the app as its launcher does (StartActivity, then MainActivity with the
 * intent StartActivity sends) and runs the main looper.
 */
package com.pelredor.whatson.easymindmap;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;

public class Launch {

    /** Runs StartActivity until it starts MainActivity, then MainActivity with that intent. */
    public static MainActivity startApp() throws InterruptedException {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 300 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(start).getNextStartedActivity();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
