/*
 * Jobs D1-D14 (but D6): the map editor, opened from MainActivity's create item, a card's edit icon,
 * a graph's save item or another app's shared text.
 */
package com.pelredor.whatson.easymindmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelredor.whatson.easymindmap.dialog.DialogEditTags;
import com.pelredor.whatson.easymindmap.models.EMap;
import com.pelredor.whatson.easymindmap.utils.FoldersManager;
import com.pelredor.whatson.easymindmap.utils.MTimeUtils;
import com.pelredor.whatson.easymindmap.utils.MapsManager;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubmitTest {

    /** The editor as MainActivity's create item opens it. */
    private static SubmitActivity editor() throws Exception {
        MainActivity main = Ui.main();
        shadowOf(main).clickMenuItem(8193);
        return Ui.start(main, SubmitActivity.class);
    }

    private static SubmitActivity editor(Intent intent) throws Exception {
        // Ui.main() is called for its effect and its result is dropped; the editor is then built
        // straight from the given intent, so tests can pass extras or a share intent that no menu
        // item sends.
        Ui.main();
        return Robolectric.buildActivity(SubmitActivity.class, intent).setup().get();
    }

    private static EditText text(SubmitActivity ed) {
        return (EditText) ed.findViewById(R.id.et_map);
    }

    private static String label(SubmitActivity ed, int id) {
        return ((TextView) ed.findViewById(id)).getText().toString();
    }

    private static void fill(SubmitActivity ed, String title, String cont) {
        ((EditText) ed.findViewById(R.id.et_title)).setText(title);
        text(ed).setText(cont);
    }

    /** Saves and returns the map stored last. */
    private static EMap save(SubmitActivity ed) {
        // The save is not checked here; callers compare the returned map's fields to find out
        // whether it was stored.
        shadowOf(ed).clickMenuItem(R.id.action_save);
        ArrayList<EMap> all = new MapsManager().getAllMaps();
        return all.get(all.size() - 1);
    }

    private static void click(SubmitActivity ed, int id) {
        ed.findViewById(id).performClick();
        Launch.idle();
    }

    /** Taps row pos of the list in the dialog shown last. */
    private static void pick(int listId, int pos) {
        ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(listId);
        // The ListView only makes its child rows once it is measured and laid out; without this,
        // getChildAt returns null.
        lv.measure(0, 0);
        lv.layout(0, 0, 480, 800);
        lv.performItemClick(lv.getChildAt(pos), pos, pos);
        Launch.idle();
    }

    private static void key(SubmitActivity ed, int code) {
        // A full down and up pair is sent, so handlers that act on either edge of the key both see
        // it.
        ed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        ed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Each wrong input gives its tip and stores nothing (S3: a title used in the folder). */
    @Test
    public void d1_checksThenStoresANewMapAndOpensItsGraph() throws Exception {
        SubmitActivity ed = editor();
        assertEquals(Ui.str(R.string.tip_manual_add_exclamatory), Ui.toast());
        assertEquals(Ui.str(R.string.page_title_create), ed.getActionBar().getTitle());
        assertEquals(Ui.str(R.string.attach_default_folder), label(ed, R.id.tv_folder_name));
        int[] tips = { R.string.feedback_no_map, R.string.feedback_wrong_format, R.string.feedback_no_title,
                R.string.feedback_duplicate_map_title };
        // Each row pairs with the tip at the same index: empty content, content without a mark, a
        // missing title, and the title of the map seeded just below.
        String[][] input = { { "T", "" }, { "T", "abc" }, { "", "!A" }, { "Used", "!A" } };
        Ui.seed("Used", "", 0, 1);
        for (int i = 0; i < tips.length; i++) {
            fill(ed, input[i][0], input[i][1]);
            shadowOf(ed).clickMenuItem(R.id.action_save);
            assertEquals(Ui.str(tips[i]), Ui.toast());
        }
        // Only the seeded Used map is stored, so none of the four rejected saves wrote anything.
        assertEquals(1, new MapsManager().getAllMaps().size());

        // Full-width marks are turned into "!" and each run of marks starts a new line, so "！A！！B
        // ！C" is stored as "!A\n!!B\n!C", without the space.
        fill(ed, "Fresh", "！A！！B ！C");
        EMap map = save(ed);
        assertEquals("Fresh", map.title);
        assertEquals("!A\n!!B\n!C", map.content);
        assertTrue(map.first_level.contains("A") && map.first_level.contains("C"));
        // For this content, posx holds two comma-separated values.
        assertEquals(2, map.posx.split(",").length);
        assertEquals(Ui.firstFolder(), map.folder);
        assertEquals(1, map.gmode);
        // created_at must be within 60 s of now, and updated_at must equal it on a new map.
        assertTrue(MTimeUtils.getCurrentSeconds() - map.created_at < 60);
        assertEquals(map.created_at, map.updated_at);
        assertEquals(map._id, Ui.started(ed, GraphTreeActivity.class).getIntExtra("_id", -1));
        // The draft key is emptied once the map is saved.
        assertEquals("", App.getInstance().getStr(R.string.key_my_last_input));
        assertTrue(ed.isFinishing());
    }

    @Test
    public void d2_volumeKeysSetTheNextLevel() throws Exception {
        SubmitActivity ed = editor();
        EditText et = text(ed);
        et.requestFocus();
        // Enter in an empty field gives one full-width mark; with the unmarked "ab", Enter marks
        // that line too and opens a new marked line.
        key(ed, KeyEvent.KEYCODE_ENTER);
        assertEquals("！", et.getText().toString());
        et.setText("ab");
        key(ed, KeyEvent.KEYCODE_ENTER);
        assertEquals("！ab\n！", et.getText().toString());
        et.setText("！a");
        et.setSelection(2);
        // Volume-down goes one level deeper, so the next Enter gives "！！"; the two volume-ups then
        // bring the next lines back to a single mark, which the two Enters after them both keep.
        key(ed, KeyEvent.KEYCODE_VOLUME_DOWN);
        key(ed, KeyEvent.KEYCODE_ENTER);
        key(ed, KeyEvent.KEYCODE_VOLUME_UP);
        key(ed, KeyEvent.KEYCODE_VOLUME_UP);
        key(ed, KeyEvent.KEYCODE_ENTER);
        key(ed, KeyEvent.KEYCODE_ENTER);
        assertEquals("！a\n！！\n！\n！", et.getText().toString());
    }

    @Test
    public void d3_markButtonsStartLinesOfTheirLevel() throws Exception {
        SubmitActivity ed = editor();
        // Each button starts its own line with 1, 2 or 3 marks; on empty text the first one adds
        // no newline before it.
        click(ed, R.id.iv_add_one);
        text(ed).append("a");
        click(ed, R.id.iv_add_two);
        click(ed, R.id.iv_add_three);
        assertEquals("！a\n！！\n！！！", text(ed).getText().toString());
    }

    @Test
    public void d4_emphasisGoesInAtTheCursor() throws Exception {
        SubmitActivity ed = editor();
        text(ed).setText("!ab");
        text(ed).setSelection(2);
        click(ed, R.id.iv_add_emphasis);
        // The button and the menu item each put attach_start at the cursor and move the cursor
        // after it, so the two copies land side by side between "a" and "b".
        shadowOf(ed).clickMenuItem(R.id.action_add_start);
        String star = Ui.str(R.string.attach_start);
        assertEquals("!a" + star + star + "b", text(ed).getText().toString());
    }

    @Test
    public void d5_linkTemplateLeavesTheCursorAtTheUrl() throws Exception {
        SubmitActivity ed = editor();
        text(ed).setText("!a");
        text(ed).setSelection(2);
        click(ed, R.id.iv_add_tlink);
        String link = Ui.str(R.string.attach_link);
        assertEquals("!a" + link, text(ed).getText().toString());
        // The selection is link.length() counted from the start of the text, which here is two
        // characters before its end, inside the inserted template.
        assertEquals(link.length(), text(ed).getSelectionStart());
    }

    @Test
    public void d7_tagsAreCheckedAndStoredWithTheMap() throws Exception {
        SubmitActivity ed = editor();
        click(ed, R.id.tv_tag_num);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String[] typed = { "a b", "work", "work", "home" };
        // "a b" is rejected as invalid and the second "work" as a duplicate; a null entry means no
        // toast at all, which the reset before each try allows.
        String[] tips = { Ui.str(R.string.feedback_invalid_tag), null, Ui.str(R.string.feedback_duplicate_tag), null };
        for (int i = 0; i < typed.length; i++) {
            ShadowToast.reset();
            ((TextView) dialog.findViewById(R.id.actv_item)).setText(typed[i]);
            dialog.findViewById(R.id.iv_add_item).performClick();
            assertEquals(tips[i], Ui.toast());
        }
        dialog.onBackPressed();
        Launch.idle();
        assertEquals("2", label(ed, R.id.tv_tag_num));
        fill(ed, "T", "!a");
        // The tags were typed work then home, yet they are stored as [home, work].
        assertEquals("[home, work]", save(ed).tags.toString());
    }

    /** A tag dialog given no list closes; opened again, it shows each kept tag once, in its order. */
    @Test
    public void d7_tagDialogOpensAgainWithTheKeptTags() throws Exception {
        SubmitActivity ed = editor();
        // A dialog made without arguments is shown and closed to check that it leaves the count at
        // "0".
        DialogEditTags bare = new DialogEditTags();
        bare.show(ed.getFragmentManager(), DialogEditTags.TAG);
        Launch.idle();
        bare.getDialog().onBackPressed();
        Launch.idle();
        assertEquals("0", label(ed, R.id.tv_tag_num));

        click(ed, R.id.tv_tag_num);
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (String tag : new String[] { "work", "home" }) {
            ((TextView) dialog.findViewById(R.id.actv_item)).setText(tag);
            dialog.findViewById(R.id.iv_add_item).performClick();
        }
        dialog.onBackPressed();
        Launch.idle();
        // Opening and closing the dialog again must not add the kept tags a second time, so the
        // count stays "2".
        click(ed, R.id.tv_tag_num);
        ShadowDialog.getLatestDialog().onBackPressed();
        Launch.idle();
        assertEquals("2", label(ed, R.id.tv_tag_num));
        fill(ed, "T", "!a");
        assertEquals("[home, work]", save(ed).tags.toString());
    }

    /** B10. */
    @Test
    public void d8_folderPickerSetsTheMapsFolder() throws Exception {
        SubmitActivity ed = editor();
        // addFolder returns the new folder's id, which is compared with the saved map's folder;
        // the picker's row 1 is this folder, after the default one.
        int second = FoldersManager.getInstance(ed).addFolder("Second");
        click(ed, R.id.tv_folder_name);
        pick(R.id.lv_fd, 1);
        assertEquals("Second", label(ed, R.id.tv_folder_name));
        fill(ed, "T", "!a");
        assertEquals(second, save(ed).folder);
    }

    @Test
    public void d9_graphModePickerSetsTheGraph() throws Exception {
        SubmitActivity ed = editor();
        click(ed, R.id.tv_gmode);
        // Row 2 of the mode list sets gmode 2, and saving then opens GraphStepsActivity rather
        // than the tree.
        pick(R.id.lv, 2);
        assertEquals(Ui.str(R.string.feedback_set_graph_mode) + Ui.str(R.string.pr_sub_graph_mode_step), Ui.toast());
        assertEquals(ed.getResources().getStringArray(R.array.map_mode)[2], label(ed, R.id.tv_gmode));
        fill(ed, "T", "!a");
        assertEquals(2, save(ed).gmode);
        Ui.started(ed, GraphStepsActivity.class);
    }

    /** The edit icon of a card opens the map; saving keeps its tags (S4). */
    @Test
    public void d10_editsAMapFromItsCard() throws Exception {
        MainActivity main = Ui.main();
        // The map is seeded with a tag in the editor's "#work#" form, which has to come back as
        // plain work.
        EMap map = Ui.seed("Old", "#work#", 0, 1);
        MapListActivity list = Ui.openFolder(main);
        Ui.click(list, 0, R.id.iv_edit);
        SubmitActivity ed = Ui.start(list, SubmitActivity.class);
        assertEquals(Ui.str(R.string.page_title_edit), ed.getActionBar().getTitle());
        assertEquals(map.content, text(ed).getText().toString());
        assertEquals("1", label(ed, R.id.tv_tag_num));
        ((EditText) ed.findViewById(R.id.et_title)).setText("New");
        shadowOf(ed).clickMenuItem(R.id.action_save);
        EMap stored = Ui.stored(map._id);
        assertEquals("New", stored.title);
        // Only the title was changed, yet the tags must be kept through the edit.
        assertEquals("[work]", stored.tags.toString());
        assertEquals(map._id, Ui.started(ed, GraphTreeActivity.class).getIntExtra("_id", -1));
    }

    /** The intent the tree graph's save item sends. */
    @Test
    public void d11_savesAShownMapAsOnesOwn() throws Exception {
        Intent intent = new Intent(App.getInstance(), SubmitActivity.class);
        // Type 0 carries the title, content and gmode in the intent; saving stores a new map in
        // the first folder.
        intent.putExtra("type", 0).putExtra("title", "Shown").putExtra("content", "!x\n!!y").putExtra("gmode", 1);
        SubmitActivity ed = editor(intent);
        assertEquals(Ui.str(R.string.page_title_save_rec), ed.getActionBar().getTitle());
        assertEquals("Shown", label(ed, R.id.et_title));
        EMap map = save(ed);
        assertEquals("!x\n!!y", map.content);
        assertEquals(Ui.firstFolder(), map.folder);
    }

    /** An encyclopedia page's map (type 3) is stored as a new map. */
    @Test
    public void d11_savesAnEncyclopediaMap() throws Exception {
        Intent intent = new Intent(App.getInstance(), SubmitActivity.class);
        intent.putExtra("type", 3).putExtra("title", "Tree").putExtra("content", "!Roots");
        SubmitActivity ed = editor(intent);
        EMap map = save(ed);
        assertEquals("Tree", map.title);
        assertEquals(map._id, Ui.started(ed, GraphTreeActivity.class).getIntExtra("_id", -1));
    }

    /** Type 2 opens a map with the cursor at the offset given. */
    @Test
    public void d10_editsAMapAtAnOffset() throws Exception {
        Ui.main();
        EMap map = Ui.seed("Map", "", 0, 1);
        Intent intent = new Intent(App.getInstance(), SubmitActivity.class)
                .putExtra("type", 2).putExtra("_id", map._id).putExtra("start", 5);
        SubmitActivity ed = Robolectric.buildActivity(SubmitActivity.class, intent).setup().get();
        assertEquals(map.content, text(ed).getText().toString());
        assertEquals(5, text(ed).getSelectionStart());
    }

    @Test
    public void d12_takesTextSharedByAnotherApp() throws Exception {
        // The surrounding spaces are trimmed and each run of marks starts a new line, so " !a!!b "
        // becomes "!a\n!!b".
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, " !a!!b ");
        intent.setPackage(App.getInstance().getPackageName());
        // Resolving the intent inside this package checks that SubmitActivity is the one
        // registered for shared plain text.
        assertEquals(SubmitActivity.class.getName(),
                App.getInstance().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        SubmitActivity ed = editor(intent.setClass(App.getInstance(), SubmitActivity.class));
        assertEquals("!a\n!!b", text(ed).getText().toString());
        fill(ed, "Shared", text(ed).getText().toString());
        assertEquals("!a\n!!b", save(ed).content);
    }

    @Test
    public void d13_leavingWithTextAsksFirst() throws Exception {
        SubmitActivity ed = editor();
        // A second editor is built from the same intent and left empty, so Home closes it at once
        // without asking.
        SubmitActivity empty = Robolectric.buildActivity(SubmitActivity.class, ed.getIntent()).setup().get();
        shadowOf(empty).clickMenuItem(android.R.id.home);
        assertTrue(empty.isFinishing());

        text(ed).setText("!a");
        key(ed, KeyEvent.KEYCODE_BACK);
        Launch.idle();
        // With text in the field, Back asks first; cancel keeps the editor open, and later Home
        // and OK close it and empty the draft.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        Launch.idle();
        assertFalse(ed.isFinishing());
        shadowOf(ed).clickMenuItem(android.R.id.home);
        Launch.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(ed.isFinishing());
        assertEquals("", App.getInstance().getStr(R.string.key_my_last_input));
    }

    @Test
    public void d14_everyChangeKeepsADraft() throws Exception {
        fill(editor(), " T ", "!a");
        // The draft is written as soon as fields change, with the title trimmed, in this
        // single-quoted form.
        assertEquals("{'title':'T','cont':'!a'}", App.getInstance().getStr(R.string.key_my_last_input));
    }

    /** S39: preparing the menu again does not add its items again. */
    @Test
    public void menuKeepsItsItems() throws Exception {
        SubmitActivity ed = editor();
        RoboMenu menu = new RoboMenu(ed);
        ed.onPrepareOptionsMenu(menu);
        ed.onPrepareOptionsMenu(menu);
        // After two prepares the menu still has 4 items, not twice as many.
        assertEquals(4, menu.size());
    }
}
