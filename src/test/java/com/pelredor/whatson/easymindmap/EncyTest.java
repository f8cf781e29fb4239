/*
 * K1: looking a term up in the encyclopedias from the drawer, against the page stand-in
 * (stubs/standin/EncyPages) serving src/test/resources/ency on 127.0.0.3:80.
 */
package com.pelredor.whatson.easymindmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.EncyPages;

@RunWith(RobolectricTestRunner.class)
public class EncyTest {
    /**
     * Shared by both tests, it is started once before any test runs and stopped after all of them,
     * so every lookup in this class reaches the same served pages.
     */
    private static EncyPages pages;

    @BeforeClass
    public static void startPages() throws Exception {
        // Serves the files under the ency test resources on the given loopback host and port 80.
        pages = new EncyPages(new File("src/test/resources/ency"), "127.0.0.3", 80);
        pages.start();
    }

    @AfterClass
    public static void stopPages() {
        pages.stop();
    }

    @Test
    public void looksTermsUpInEachSource() throws Exception {
        EncyActivity ency = openEncy();
        App app = (App) ency.getApplication();

        // Row 1 of the source dialog is stored as 1 under key_prefer_ency, so the chosen source is
        // kept in the app's settings and not only on the screen.
        pickSource(ency, 1);
        assertEquals(1, app.getInt(R.string.key_prefer_ency));
        // The content uses one '!' per level: "Origins" and "Uses" are at level one, and "Radiant
        // thinking" sits under "Origins".
        assertTree(search(ency, "Mind map"), "!Origins\n!!Radiant thinking\n!Uses", "Mind map");
        pickSource(ency, 2);
        assertTree(search(ency, "Mindmap"), "!历史\n!!起源", "Mindmap");
        pickSource(ency, 3);
        Intent tree = search(ency, "Tree");
        assertTree(tree, "!Definition\n!!Roots", "Tree");
        // Building the returned intent checks that GraphTreeActivity reads the cont extra into its
        // map and marks that map as recommended.
        GraphTreeActivity shown = Robolectric.buildActivity(GraphTreeActivity.class, tree).setup().get();
        assertEquals("!Definition\n!!Roots", shown.map.content);
        assertTrue(shown.map.recommended);

        // source 0: a term with several meanings offers them, picking one crawls its page
        pickSource(ency, 0);
        // Kept so the wait below can tell the meanings dialog from the settings dialog that
        // pickSource left as the latest one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        type(ency, "Apple");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog meanings = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = meanings.getListView();
        assertEquals("Apple (tree)", items.getAdapter().getItem(0));
        assertEquals("Apple (fruit)", items.getAdapter().getItem(1));
        // Row 0 is "Apple (tree)", and the crawled tree still takes the typed term "Apple" as its
        // title.
        shadowOf(meanings).clickOnItem(0);
        waitFor(() -> shadowOf(ency).peekNextStartedActivity() != null);
        assertTree(shadowOf(ency).getNextStartedActivity(), "!Growing\n!!Soil\n!Pruning", "Apple");
    }

    @Test
    public void emptyTermNoNetworkAndUnknownTerm() throws Exception {
        EncyActivity ency = openEncy();
        // A blank term is dropped: after idling there is no loading dialog and no started screen.
        type(ency, "  ");
        Launch.idle();
        assertNull(ency.dialogLoading);
        assertNull(shadowOf(ency).getNextStartedActivity());

        // The count of toasts is compared, not the latest text, because an earlier toast could
        // carry the same text.
        int toasts = ShadowToast.shownToastCount();
        type(ency, "Nothing");
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(ency.getString(R.string.feedback_no_recommend_frame), ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) ency.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the search stops before any lookup, so one idle is enough and no
        // wait is needed.
        shadowOf(cm).setActiveNetworkInfo(null);
        type(ency, "Apple");
        Launch.idle();
        assertEquals(ency.getString(R.string.feedback_no_network), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(ency).getNextStartedActivity());
    }

    private static EncyActivity openEncy() throws InterruptedException {
        MainActivity main = Launch.startApp();
        shadowOf(main).clearNextStartedActivities(); // the tutorial of the first start
        ListView menu = (ListView) main.findViewById(R.id.lv_menu);
        menu.performItemClick(null, 2, 0); // the header takes row 0
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(EncyActivity.class, intent).setup().get();
    }

    /**
     * Opens the source dialog from the settings icon and clicks the row at index source. The idle
     * lets the choice be stored before the next search.
     */
    private static void pickSource(EncyActivity ency, int source) {
        ency.findViewById(R.id.iv_settings).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        Launch.idle();
    }

    private static void type(EncyActivity ency, String term) {
        EditText et = (EditText) ency.findViewById(R.id.et_search);
        et.setText(term);
        // Sends the search action as the keyboard's search key would. The result can come later,
        // so callers either idle or wait for it.
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Searches the term and returns the intent that opens its tree. */
    private static Intent search(EncyActivity ency, String term) throws InterruptedException {
        type(ency, term);
        waitFor(() -> shadowOf(ency).peekNextStartedActivity() != null);
        // get removes the intent that peek only looked at, so the next search waits for a fresh
        // one.
        return shadowOf(ency).getNextStartedActivity();
    }

    /**
     * The intent must target GraphTreeActivity, carry the encyclopedia flag, hold the tree text
     * under cont and the term under title.
     */
    private static void assertTree(Intent intent, String content, String title) {
        assertEquals(GraphTreeActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("encyclopedia", false));
        assertEquals(content, intent.getStringExtra("cont"));
        assertEquals(title, intent.getStringExtra("title"));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times with 20 ms sleeps, about 10 seconds, and runs the main looper each
        // round so posted results are delivered. The last assert fails the test if the condition
        // never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            Launch.idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
