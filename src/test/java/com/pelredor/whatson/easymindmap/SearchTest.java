/*
 * Jobs F1-F3 and G1: local search from MainActivity's search item, its options dialog, and the
 * tags list from the drawer, whose tags search at once.
 */
package com.pelredor.whatson.easymindmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** Tags in both stored forms: "#t#" from the editor, "t" after any later update. */
    private static MainActivity seeded() throws Exception {
        MainActivity main = Ui.main();
        Ui.seed("Alpha", "#work#", 0, 1);
        Ui.seed("Beta", "home,work", 0, 1);
        Ui.seed("Gamma", "#network#", 0, 1);
        Ui.seed("Workbook", "", 0, 1);
        return main;
    }

    private static SearchActivity search(MainActivity main) {
        shadowOf(main).clickMenuItem(8192);
        return Ui.start(main, SearchActivity.class);
    }

    /** Types the word and presses the keyboard's search key; returns the titles found. */
    private static String find(SearchActivity s, String word) {
        // The toast record is reset before each search, so a tip left over from an earlier search
        // cannot satisfy the check.
        ShadowToast.reset();
        AutoCompleteTextView actv = (AutoCompleteTextView) s.findViewById(R.id.actv_search);
        actv.setText(word);
        actv.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Launch.idle();
        return titles(s);
    }

    private static String titles(MapsListBaseActivity s) {
        // Titles are joined with spaces in adapter order and trimmed, so an empty result gives "".
        String r = "";
        for (int i = 0; i < s.adapter.getCount(); i++) r += s.adapter.getItem(i).title + " ";
        return r.trim();
    }

    @Test
    public void f1_exactTagSearchAndItsTips() throws Exception {
        SearchActivity s = search(seeded());
        AutoCompleteTextView actv = (AutoCompleteTextView) s.findViewById(R.id.actv_search);
        // The suggestions count 3 distinct tags, work, home and network, although work is stored
        // on two maps in different forms.
        assertEquals(3, actv.getAdapter().getCount());
        assertEquals(Ui.str(R.string.hint_search_tag), actv.getHint().toString());
        // The exact tag work matches both stored forms, "#work#" and "home,work", but not
        // "#network#"; its partial "ork" matches nothing and gives the no-result tip.
        assertEquals("Beta Alpha", find(s, "work"));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("", find(s, "ork"));
        assertEquals(Ui.str(R.string.feedback_no_result_with_this_tag), ShadowToast.getTextOfLatestToast());
        assertEquals("", find(s, "zzz"));
        assertEquals(Ui.str(R.string.feedback_no_result_with_this_tag), ShadowToast.getTextOfLatestToast());
        s.findViewById(R.id.iv_del).performClick();
        assertEquals("", actv.getText().toString());
    }

    /** Options: title search (not filtered by tags, S17), vague mode; Back closes it (S43). */
    @Test
    public void f2_optionsSwitchTypeAndMode() throws Exception {
        SearchActivity s = search(seeded());
        RoboMenu menu = new RoboMenu(s);
        // The menu is prepared twice on purpose; it must still hold one item.
        s.onPrepareOptionsMenu(menu);
        s.onPrepareOptionsMenu(menu);
        assertEquals(1, menu.size());
        shadowOf(s).clickMenuItem(R.id.action_option);
        Launch.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With mode_second, "ork" now also reaches "#network#", so Gamma, Beta and Alpha are all
        // found.
        dialog.findViewById(R.id.mode_second).performClick();
        assertEquals("Gamma Beta Alpha", find(s, "ork"));

        dialog.findViewById(R.id.type_second).performClick();
        // Tapping type_second stores 1 under key_search_type and switches the hint to the title
        // one straight away.
        assertEquals(1, App.getInstance().getInt(R.string.key_search_type));
        assertEquals(Ui.str(R.string.hint_search_title), ((TextView) s.findViewById(R.id.actv_search)).getHint().toString());
        dialog.findViewById(R.id.mode_first).performClick();
        // With mode_first and title search, "Work" finds only Workbook, and a miss now gives the
        // no-word tip rather than the no-tag tip.
        assertEquals("Workbook", find(s, "Work"));
        assertEquals("", find(s, "zzz"));
        assertEquals(Ui.str(R.string.feedback_no_result_with_this_word), ShadowToast.getTextOfLatestToast());

        dialog.onBackPressed();
        Launch.idle();
        assertFalse(dialog.isShowing());
    }

    /** S16: a reminder set on a search result is stored. */
    @Test
    public void remindFromSearchResultsIsStored() throws Exception {
        SearchActivity s = search(seeded());
        // The search for "home" leaves Beta as result row 0, which the remind icon then acts on.
        find(s, "home");
        Ui.realClock();
        Ui.click(s, 0, R.id.iv_remind);
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        // The date is set to tomorrow before the positive button is pressed, and remind then reads
        // 1 on the stored map.
        dp.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dp.onClick(dp, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, Ui.stored(s.maps.get(0)._id).remind);
    }

    private static TagsActivity tags(MainActivity main) {
        return Ui.drawer(main, 3, TagsActivity.class);
    }

    @Test
    public void g1_tagsListOrItsTip() throws Exception {
        MainActivity main = Ui.main();
        tags(main);
        // With no maps yet, opening the tags list shows the no-tags tip.
        assertEquals(Ui.str(R.string.feedback_no_tags_yet), Ui.toast());
        Ui.seed("Alpha", "#work#,home", 0, 1);
        TagsActivity t = tags(main);
        Spanned text = (Spanned) ((TextView) t.findViewById(R.id.tv_tags)).getText();
        // The editor form "#work#" is shown as plain work, each tag is padded with spaces, and the
        // tags are separated by commas.
        assertEquals(" work , home ", text.toString());
        assertEquals(2, text.getSpans(0, text.length(), ClickableSpan.class).length);
    }

    @Test
    public void f3_aTagFromTheListSearchesAtOnce() throws Exception {
        TagsActivity t = tags(seeded());
        TextView tv = (TextView) t.findViewById(R.id.tv_tags);
        Spanned text = (Spanned) tv.getText();
        // The range 0 to 6 covers " work ", so the first span found is the work tag's.
        ClickableSpan work = text.getSpans(0, 6, ClickableSpan.class)[0];
        work.onClick(tv);
        SearchActivity s = Ui.start(t, SearchActivity.class);
        Launch.idle();
        // Tapping the tag both fills the search box and runs an exact tag search, giving the same
        // two maps as typing work.
        assertEquals("Beta Alpha", titles(s));
        assertEquals("work", ((TextView) s.findViewById(R.id.actv_search)).getText().toString());
    }
}
