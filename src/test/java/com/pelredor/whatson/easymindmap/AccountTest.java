/*
 * L1 log in (settings row, Steps and Listicle gates), L2 register and L3 the extra profile, against
 * the web service stand-in.
 */
package com.pelredor.whatson.easymindmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void settingsRowLogsIn() throws Exception {
        Account.server();
        Launch.startApp();
        OptionsActivity ac = Robolectric.setupActivity(OptionsActivity.class);
        Preference row = ac.findPreference(ac.getString(R.string.key_prefer_pelredor));
        assertEquals(ac.getString(R.string.pr_sub_pelredor_no_ac), row.getSummary());
        row.getOnPreferenceClickListener().onPreferenceClick(row);

        Account.submit(ac, "tester.mindmap.example", Account.PASSWORD);
        Launch.idle();
        assertEquals(ac.getString(R.string.feedback_invalid_email), ShadowToast.getTextOfLatestToast());

        Account.submit(ac, Account.EMAIL, "wrong password");
        Account.waitFor(() -> ac.getString(R.string.tip_email_or_password_is_wrong).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(ac.getString(R.string.tip_email_or_password_is_wrong), ShadowToast.getTextOfLatestToast());
        assertTrue(Account.dialog(ac).isAdded());

        Account.login(ac);
        App app = (App) ac.getApplication();
        assertEquals(Account.NICK, app.getStr(R.string.key_user_nick_name));
        assertEquals(ac.getString(R.string.attach_current_account).replace("x", Account.NICK), row.getSummary());
        assertNotNull(app.getStr(R.string.key_user_cookie));
    }
}
