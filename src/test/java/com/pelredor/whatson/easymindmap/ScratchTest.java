package com.pelredor.whatson.easymindmap;

import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h960dp")
public class ScratchTest {
    @Test
    public void exports() throws Exception {
        GraphViewsTest.startApp();
        for (Class<? extends Activity> c : new Class[]{GraphTreeActivity.class, GraphStepsActivity.class, GraphListicleActivity.class}) {
            Intent in = new Intent().putExtra("recommended", true).putExtra("title", "T" + c.getSimpleName())
                .putExtra("cont", GraphViewsTest.FOOD + "\n!Link链接[url=http://x.example/]");
            Activity a = Robolectric.buildActivity(c, in).setup().get();
            Launch.idle();
            GraphViewsTest.labels(a.getWindow().getDecorView());
            System.out.println("LABELS " + c.getSimpleName() + ": " + GraphViewsTest.labels(a.getWindow().getDecorView()).replace('\n','|'));
            shadowOf(a).clickMenuItem(R.id.action_export_img);
            for (int i = 0; i < 100 && (ShadowToast.getTextOfLatestToast() == null || !ShadowToast.getTextOfLatestToast().contains(c.getSimpleName())); i++) { Thread.sleep(20); Launch.idle(); }
            System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
            shadowOf(a).clickMenuItem(R.id.action_share);
            Intent ch = null;
            for (int i = 0; i < 100 && ch == null; i++) { Thread.sleep(20); Launch.idle(); ch = shadowOf(a).getNextStartedActivity(); }
            System.out.println("SHARE " + ch + " " + (ch == null ? "" : ch.getParcelableExtra(Intent.EXTRA_INTENT)));
        }
    }
}
