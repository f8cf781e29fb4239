/*
 * L1 log in (settings row, Steps and Listicle gates), L2 register and L3 the extra profile, against
 * the web service stand-in.
 */
package com.pelredor.whatson.easymindmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.Preference;
import android.widget.EditText;

import com.pelredor.whatson.easymindmap.dialog.DialogLoading;
import com.pelredor.whatson.easymindmap.models.EMap;
import com.pelredor.whatson.easymindmap.utils.WebUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test runs on a fresh Robolectric application, while the test web service and static fields
 * such as WebUtils.RAPI live on across tests, so every test that swaps RAPI puts it back in
 * finally.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void settingsRowLogsIn() throws Exception {
        OptionsActivity ac = options();
        Preference row = ac.findPreference(ac.getString(R.string.key_prefer_pelredor));
        // Before any login the account row shows the no-account summary; the last check of this
        // test sees it change.
        assertEquals(ac.getString(R.string.pr_sub_pelredor_no_ac), row.getSummary());

        // An email without an at sign fails the app's own check, so the toast is there after one
        // idle pass, with no network wait.
        Account.submit(ac, "tester.mindmap.example", Account.PASSWORD);
        Launch.idle();
        assertEquals(ac.getString(R.string.feedback_invalid_email), ShadowToast.getTextOfLatestToast());

        // A wrong password goes to the server, whose reply arrives on another thread, so the test
        // polls for the toast and then checks that the dialog is still open for another try.
        Account.submit(ac, Account.EMAIL, "wrong password");
        String wrong = ac.getString(R.string.tip_email_or_password_is_wrong);
        Account.waitFor(() -> wrong.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(wrong, ShadowToast.getTextOfLatestToast());
        assertTrue(Account.dialog(ac).isAdded());

        // Pointing RAPI at a host whose replies hold no JSON makes the login reply unreadable,
        // which the app reports as a server error.
        String rapi = WebUtils.RAPI;
        WebUtils.RAPI = "https://dblogs.mindmap.example/"; // answers with no JSON
        try {
            Account.submit(ac, Account.EMAIL, Account.PASSWORD);
            String error = ac.getString(R.string.tip_server_error);
            Account.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(error, ShadowToast.getTextOfLatestToast());
        } finally {
            WebUtils.RAPI = rapi;
        }

        // The successful login reruns server(), where registering the test user again is refused,
        // and then waits until the dialog closes.
        Account.login(ac);
        // The nick from the login reply is stored in the app's preferences under
        // key_user_nick_name.
        assertEquals(Account.NICK, ((App) ac.getApplication()).getStr(R.string.key_user_nick_name));
        assertEquals(ac.getString(R.string.attach_current_account).replace("x", Account.NICK), row.getSummary());
    }

    @Test
    public void stepsAndListicleShowAfterLogin() throws Exception {
        Launch.startApp();
        // Modes 2 and 3 open the map in the steps and the listicle graph activity; until login
        // neither has its graph view.
        Activity steps = graph(GraphStepsActivity.class, 2);
        Activity listicle = graph(GraphListicleActivity.class, 3);
        assertNull(steps.findViewById(R.id.lnv));
        assertNull(listicle.findViewById(R.id.lsv));

        // Logging in from each activity in turn shows that each one adds its view once its own
        // login ends.
        Account.login(steps);
        assertNotNull(steps.findViewById(R.id.lnv));
        Account.login(listicle);
        assertNotNull(listicle.findViewById(R.id.lsv));
    }

    @Test
    public void registerChecksInputAndCreatesTheUser() throws Exception {
        OptionsActivity options = options();
        // The register link in the login dialog starts RegisterActivity; the test builds that
        // activity from the captured intent.
        Account.dialog(options).getDialog().findViewById(R.id.tv_register).performClick();
        Intent next = shadowOf(options).getNextStartedActivity();
        RegisterActivity ac = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();

        // nanoTime modulo 10^11 gives a nick of at most 12 characters that differs between runs,
        // e.g. 123456789012345 gives u56789012345, so the email is new to the service.
        String nick = "u" + System.nanoTime() % 100000000000L;
        String email = nick + "@mindmap.example";
        // Each of these three calls breaks one field and keeps the other two valid, so each toast
        // names one check; a five-character password is refused while secret1, with seven, is
        // accepted.
        register(ac, "no email", nick, "secret1");
        assertEquals(ac.getString(R.string.feedback_invalid_email), ShadowToast.getTextOfLatestToast());
        register(ac, email, "x", "secret1");
        assertEquals(ac.getString(R.string.feedback_invalid_nick), ShadowToast.getTextOfLatestToast());
        register(ac, email, nick, "12345");
        assertEquals(ac.getString(R.string.feedback_pswd_tooshort), ShadowToast.getTextOfLatestToast());

        register(ac, email, nick, "secret1");
        // A valid registration finishes the activity once the server replies.
        Account.waitFor(ac::isFinishing);
        assertTrue(ac.isFinishing());
        assertEquals(nick, ((App) ac.getApplication()).getStr(R.string.key_user_nick_name));

        // the same email again: the stand-in refuses it with a message that the app shows
        RegisterActivity again = Robolectric.setupActivity(RegisterActivity.class);
        // A new nick makes the email the only repeated field.
        register(again, email, "v" + nick.substring(1), "secret1");
        Account.waitFor(() -> "该邮箱已注册".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("该邮箱已注册", ShadowToast.getTextOfLatestToast());
        // The refused registration leaves the activity open.
        assertFalse(again.isFinishing());

        String rapi = WebUtils.RAPI;
        WebUtils.RAPI = "https://dblogs.mindmap.example/"; // answers with no JSON
        try {
            // A w prefix gives an unused email and nick, so only the reply without JSON can cause
            // the server-error toast.
            register(again, "w" + email, "w" + nick.substring(1), "secret1");
            String error = ac.getString(R.string.tip_server_error);
            Account.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(error, ShadowToast.getTextOfLatestToast());
        } finally {
            WebUtils.RAPI = rapi;
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the picked photo is saved as a JPEG and shown again
    public void extraProfileUploadsTheAvatarAndPostsTheDetails() throws Exception {
        RegisterExtraActivity ac = Robolectric.setupActivity(RegisterExtraActivity.class);
        Account.login(ac);
        Environment.getExternalStorageDirectory().mkdirs();

        ac.findViewById(R.id.iv_avatar).performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(picker).clickOnItem(1); // the camera
        // The camera item starts an activity for result; its intent is needed to address the reply
        // below.
        Intent camera = shadowOf(ac).getNextStartedActivityForResult().intent;
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        // The photo comes back in the "data" extra, which starts the avatar upload.
        shadowOf(ac).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        ac.getFragmentManager().executePendingTransactions();
        // While the avatar uploads, a DialogLoading sits under the tag "dialog"; after the success
        // toast it is gone.
        assertTrue(ac.getFragmentManager().findFragmentByTag("dialog") instanceof DialogLoading);
        String uploaded = ac.getString(R.string.feedback_success_upload_avatar);
        Account.waitFor(() -> uploaded.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(uploaded, ShadowToast.getTextOfLatestToast());
        assertNull(ac.getFragmentManager().findFragmentByTag("dialog"));

        EditText mobile = ac.findViewById(R.id.et_mobile);
        // Seven digits fail the app's mobile check at once, with no request; the eleven-digit
        // number below passes it.
        mobile.setText("1380000");
        ac.findViewById(R.id.btn_enter).performClick();
        Launch.idle();
        assertEquals(ac.getString(R.string.feedback_invalid_mobile), ShadowToast.getTextOfLatestToast());

        mobile.setText("13800000000");
        ac.findViewById(R.id.rb_male).performClick();
        ac.findViewById(R.id.btn_enter).performClick();
        Account.waitFor(ac::isFinishing);
        assertEquals(ac.getString(R.string.feedback_reg_success), ShadowToast.getTextOfLatestToast());
    }

    /** Settings after the app's start, with the login dialog of its account row open. */
    private static OptionsActivity options() throws Exception {
        // server() runs before the app starts, so the user exists and WebUtils takes this test's
        // Context when first used.
        Account.server();
        Launch.startApp();
        OptionsActivity ac = Robolectric.setupActivity(OptionsActivity.class);
        Preference row = ac.findPreference(ac.getString(R.string.key_prefer_pelredor));
        // The row's click listener is called directly, which opens the login dialog; idle lets it
        // show.
        row.getOnPreferenceClickListener().onPreferenceClick(row);
        Launch.idle();
        return ac;
    }

    /** Opens a new map of the default folder in the graph activity of mode gmode. */
    private static Activity graph(Class<? extends Activity> type, int gmode) {
        EMap map = DblogTest.newMap("Trip", "!Pack\n!!Tent\n!Go", gmode);
        // The "_id" extra tells the activity which stored map to open.
        Activity ac = Robolectric.buildActivity(type, new Intent().putExtra("_id", map._id)).setup().get();
        Launch.idle();
        return ac;
    }

    private static void register(RegisterActivity ac, String email, String nick, String password) {
        ((EditText) ac.findViewById(R.id.email)).setText(email);
        ((EditText) ac.findViewById(R.id.nn)).setText(nick);
        ((EditText) ac.findViewById(R.id.pswd)).setText(password);
        ac.findViewById(R.id.btn_reg).performClick();
        // One idle pass shows a local-check toast; server replies still need waitFor.
        Launch.idle();
    }
}
