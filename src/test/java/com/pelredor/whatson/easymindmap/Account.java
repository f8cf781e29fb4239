/*
 * Test helper: starts the web service stand-in (stubs/example/mindmap/WebService) in this JVM and
 * logs in through the app's own DialogLogin, as a user does. waitFor runs the main looper while the
 * app waits for the stand-in.
 */
package com.pelredor.whatson.easymindmap;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.widget.EditText;

import com.pelredor.whatson.easymindmap.dialog.DialogLogin;
import com.pelredor.whatson.easymindmap.utils.WebUtils;

import example.mindmap.WebService;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class Account {
    public static final String EMAIL = "tester@mindmap.example";
    public static final String PASSWORD = "secret1";
    public static final String NICK = "tester";

    /** Starts the stand-in (once) and registers the test user there (a second time is refused). */
    public static void server() throws Exception {
        WebService.start();
        // WebUtils keeps the Context of its first caller, but each test has a new Application.
        Field webUtils = WebUtils.class.getDeclaredField("web_util");
        webUtils.setAccessible(true);
        webUtils.set(null, null);
        String user = "{\"email\":\"" + EMAIL + "\",\"password\":\"" + PASSWORD + "\",\"nick_name\":\"" + NICK + "\"}";
        new OkHttpClient().newCall(new Request.Builder().url(WebUtils.RAPI + "user/register/via_email")
                .post(RequestBody.create(WebUtils.MEDIA_TYPE_JSON, user)).build()).execute().close();
    }

    /**
     * Logs the test user in through the DialogLogin that the activity shows (or a new one) and
     * waits until the dialog has done its caller's part and closed.
     */
    public static void login(Activity ac) throws Exception {
        server();
        DialogLogin dialog = dialog(ac);
        submit(ac, EMAIL, PASSWORD);
        waitFor(() -> !dialog.isAdded());
    }

    /** The DialogLogin that the activity shows; shows a new one when there is none. */
    public static DialogLogin dialog(Activity ac) {
        FragmentManager fm = ac.getFragmentManager();
        fm.executePendingTransactions();
        for (Fragment f : fm.getFragments()) {
            if (f instanceof DialogLogin) return (DialogLogin) f;
        }
        DialogLogin dialog = new DialogLogin();
        dialog.show(fm, "dialog");
        fm.executePendingTransactions();
        return dialog;
    }

    /** Types email and password into the login dialog and taps its OK button. */
    public static void submit(Activity ac, String email, String password) {
        Dialog d = dialog(ac).getDialog();
        ((EditText) d.findViewById(R.id.et_email)).setText(email);
        ((EditText) d.findViewById(R.id.et_pw)).setText(password);
        d.findViewById(R.id.btn_ok).performClick();
    }

    /** Runs the main looper until done holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            Launch.idle();
        }
    }
}
