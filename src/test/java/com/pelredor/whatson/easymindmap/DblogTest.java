/*
 * Dblogs against the web service stand-in: M2 back up a map from its card, M3 update and M4
 * download it; F4 search by tag, M1 view a result and D6 insert its link into the editor; the
 * loading dialogs closing when a request fails (S33, S45), with no dblog kept when its content
 * upload fails; a retried request and a long page's body.
 */
package com.pelredor.whatson.easymindmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelredor.whatson.easymindmap.dialog.DialogLoading;
import com.pelredor.whatson.easymindmap.dialog.DialogLogin;
import com.pelredor.whatson.easymindmap.models.EMap;
import com.pelredor.whatson.easymindmap.utils.FoldersManager;
import com.pelredor.whatson.easymindmap.utils.MapsManager;
import com.pelredor.whatson.easymindmap.utils.StringTools;
import com.pelredor.whatson.easymindmap.utils.WebUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * All tests share the test web service that Account.server starts, so titles and tags carry
 * nanoTime to keep the data of different tests apart.
 */
@RunWith(RobolectricTestRunner.class)
public class DblogTest {
    /**
     * With PAGE 10 and 11 seeded dblogs, the first search shows 10 rows, the next page adds 1 and
     * a third page is empty.
     */
    private static final int PAGE = 10; // the stand-in's page of search results
    private final MapsManager maps = new MapsManager();

    @Test
    public void backUpUpdateAndDownloadAMap() throws Exception {
        Launch.startApp();
        // A nanoTime suffix keeps this title apart from maps of other tests.
        String title = "Trip " + System.nanoTime();
        EMap map = newMap(title, "!Pack\n!!Tent", 1);
        MapListActivity list = mapList(map);
        upload(list);
        // The guest's tap stops at the login dialog, so the map still has no dblog id.
        assertTrue(shows(list, DialogLogin.class)); // a guest is asked to log in first
        assertEquals(0, maps.getMapById(map._id).dblog_id);
        Account.login(list);

        upload(list);
        // waitFor gives up silently after about 10 s, so the asserts that follow are the real
        // check.
        Account.waitFor(() -> !list.dialogLoading.isAdded());
        assertEquals(list.getString(R.string.feedback_success_backup), ShadowToast.getTextOfLatestToast());
        map = maps.getMapById(map._id);
        // A positive dblog_id marks the map as backed up, which is why the next upload taps open a
        // list of choices.
        assertTrue(map.dblog_id > 0);

        change(list, map, title + " 2", "!Pack\n!!Stove");
        EMap updated = maps.getMapById(map._id);
        // content is read after the stored update, so it holds the form the app keeps, which the
        // download must bring back.
        String content = updated.content;
        upload(list);
        // With a dblog id set, the upload icon opens a list instead of uploading; item 0 sends
        // this version to the server.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // update the dblog
        Launch.idle();
        Account.waitFor(() -> !list.dialogLoading.isAdded());
        assertEquals(list.getString(R.string.feedback_success_backup), ShadowToast.getTextOfLatestToast());

        // The local map is changed again, so a matching title and content afterwards can only come
        // from the download.
        change(list, updated, title + " 3", "!Other");
        upload(list);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // download it
        Launch.idle();
        Account.waitFor(() -> !list.dialogLoading.isAdded());
        assertEquals(list.getString(R.string.feedback_success_download_pelredor), ShadowToast.getTextOfLatestToast());
        EMap back = maps.getMapById(map._id);
        assertEquals(title + " 2", back.title);
        assertEquals(content, back.content);
        assertEquals(map.tags, back.tags);
    }

    @Test
    public void failedBackupAndDownloadCloseTheLoadingDialog() throws Exception {
        Launch.startApp();
        EMap map = newMap("Trip", "!Pack", 1);
        MapListActivity list = mapList(map);
        Account.login(list);
        String qiniu = WebUtils.QINIU_API;
        // Port 1 gets no answer, so the content upload fails; the field is static and is restored
        // in finally.
        WebUtils.QINIU_API = "http://upload.qiniu.com:1/"; // the content upload fails
        try {
            upload(list);
            Account.waitFor(() -> !list.dialogLoading.isAdded());
        } finally {
            WebUtils.QINIU_API = qiniu;
        }
        // A failed content upload leaves dblog_id at 0, so no dblog is tied to the map.
        assertEquals(0, maps.getMapById(map._id).dblog_id);
        ((App) list.getApplication()).setStr(R.string.key_user_cookie, "_dblog_sess=ended");

        // The stored cookie was just replaced with an ended session, so this backup must fail
        // authorization and keep dblog_id at 0.
        upload(list);
        Account.waitFor(() -> !list.dialogLoading.isAdded());
        assertEquals(list.getString(R.string.tip_authorization_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, maps.getMapById(map._id).dblog_id);

        // Setting the id on the object that change() saves stores a dblog id the server lacks, so
        // the upload offers the list and the download of item 1 must fail.
        map.dblog_id = Integer.MAX_VALUE; // a dblog that the server does not have
        change(list, map, "Trip", "!Pack");
        upload(list);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Launch.idle();
        Account.waitFor(() -> !list.dialogLoading.isAdded());
        // The loading dialog must close on that failure too.
        assertFalse(list.dialogLoading.isAdded());
    }

    @Test
    public void retriedRequestEndsWithTheServersReply() throws Exception {
        Account.server();
        // The client carries RetryIntercepter(2); a request to an unknown path must still end with
        // the server's 404 reply rather than an exception.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new WebUtils.RetryIntercepter(2)).build();
        try (Response reply = client.newCall(new Request.Builder().url(WebUtils.MIND_API + "nothing").build()).execute()) {
            assertEquals(404, reply.code());
        }
    }

    @Test
    public void bodyOfALongPageIsKept() {
        // Each copy is 19 characters, so the body is 38000 characters long and must come back
        // whole once the wrapping html, head and body tags are removed.
        String body = String.join("", Collections.nCopies(2000, "<p>Pack a tent</p>\n"));
        assertEquals(body, StringTools.removeHtmlHead("<html><head></head><body>" + body + "</body></html>"));
    }

    @Test
    public void searchPagesOpensAndInsertsADblog() throws Exception {
        Account.server();
        String tag = "t" + System.nanoTime();
        // Eleven dblogs give two pages; seed returns ids oldest first, so the last is the newest,
        // which the first result row must open.
        List<Integer> ids = seed(tag, PAGE + 1);
        int newest = ids.get(ids.size() - 1);
        Launch.startApp();
        // The first of the sorted folders is the one newMap also uses.
        String folder = FoldersManager.getInstance(App.getInstance()).getSortedFolders().get(0).name;
        SubmitActivity submit = Robolectric.buildActivity(SubmitActivity.class,
                new Intent().putExtra("folder", folder)).setup().get();
        shadowOf(submit).clickMenuItem(R.id.action_add_pelredor);
        // The request is kept so that its result can be handed back to the editor at the end.
        ShadowActivity.IntentForResult request = shadowOf(submit).getNextStartedActivityForResult();
        SearchPelredorActivity search = Robolectric.buildActivity(SearchPelredorActivity.class, request.intent).setup().get();
        ListView results = search.findViewById(R.id.lv_search);
        View more = search.findViewById(R.id.ll_more);

        search(search, tag);
        assertTrue(shows(search, DialogLogin.class)); // without a nick name the login comes first
        // rows leaves out the footer, so 0 means nothing was listed.
        assertEquals(0, rows(results));
        Account.login(search);
        // After login the search runs, filling the first page and closing its loading dialog.
        Account.waitFor(() -> rows(results) == PAGE && !search.dialogLoading.isAdded());
        assertEquals(PAGE, rows(results));
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        Account.waitFor(() -> rows(results) == PAGE + 1 && !search.dialogLoading.isAdded());
        assertEquals(PAGE + 1, rows(results));
        // A third page has nothing, so the app reports the end and hides the load-more footer.
        more.performClick();
        String end = search.getString(R.string.feedback_no_more_pelredor);
        Account.waitFor(() -> end.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(end, ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, more.getVisibility());

        // Row 0 holds the newest dblog, as the set_params check below proves.
        View row = results.getAdapter().getView(0, null, results);
        row.findViewById(R.id.ll_pelredor).performClick();
        Launch.idle();
        // The row click starts DblogActivity; the test builds it from that intent.
        DblogActivity dblog = Robolectric.buildActivity(DblogActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
        ShadowWebView page = shadowOf((WebView) dblog.findViewById(R.id.wv));
        assertEquals("file:///android_asset/dblog.html", page.getLastLoadedUrl());
        DblogActivity.JsObject js = (DblogActivity.JsObject) page.getJavascriptInterface("jsObject");
        // ready() is called as the page's script would call it; the activity then answers with a
        // javascript: URL.
        js.ready();
        Account.waitFor(() -> page.getLastLoadedUrl().startsWith("javascript:"));
        // The tag is passed as UTF-8 bytes in Base64 without line breaks, so the expected call
        // starts with the newest id, false, the encoded tag and the nick.
        String b64 = Base64.encodeToString(tag.getBytes("utf-8"), Base64.NO_WRAP);
        assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl()
                .startsWith("javascript:set_params(" + newest + ",false,\"" + b64 + "\",\"" + Account.NICK + "\","));
        assertTrue(shows(dblog, DialogLoading.class));
        // dblogContentReady closes the loading dialog even with empty content.
        js.dblogContentReady("");
        Launch.idle();
        assertFalse(shows(dblog, DialogLoading.class));

        // Tapping the check icon finishes the search with a result, which receiveResult then
        // passes to the editor.
        row.findViewById(R.id.iv_check).performClick();
        Launch.idle();
        assertTrue(search.isFinishing());
        shadowOf(submit).receiveResult(request.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        String text = ((EditText) submit.findViewById(R.id.et_map)).getText().toString();
        // The editor's text must hold the dblog link with the newest id, followed by " ]".
        assertTrue(text, text.contains("www.site.example/dblog?id=" + newest + " ]"));
    }

    @Test
    public void failedSearchClosesTheLoadingDialog() throws Exception {
        Account.server();
        SearchPelredorActivity search = Robolectric.setupActivity(SearchPelredorActivity.class);
        String api = WebUtils.MIND_API;
        WebUtils.MIND_API = "http://mindapi.mindmap.example:1/"; // nothing answers there
        try {
            search(search, "camping");
            // The search waits for login, so the failing request starts only after Account.login.
            Account.login(search);
            String failed = search.getString(R.string.tip_failed_to_connect);
            Account.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(failed, ShadowToast.getTextOfLatestToast());
            assertFalse(search.dialogLoading.isAdded());

            WebUtils.MIND_API = WebUtils.RAPI; // answers "no such url", no list
            search(search, "camping");
            // Even a reply with no list must close the loading dialog.
            Account.waitFor(() -> !search.dialogLoading.isAdded());
            assertFalse(search.dialogLoading.isAdded());
        } finally {
            WebUtils.MIND_API = api;
        }
    }

    /** A reply changes the results on the main thread only, where the list is told of it. */
    @Test
    public void searchReplyFillsTheListOnTheMainThread() throws Exception {
        Account.server();
        String tag = "t" + System.nanoTime();
        seed(tag, 1);
        SearchPelredorActivity search = Robolectric.setupActivity(SearchPelredorActivity.class);
        ListView results = search.findViewById(R.id.lv_search);
        search(search, tag);
        Account.login(search);
        Account.waitFor(() -> rows(results) == 1);
        // A second matching dblog makes the repeated search grow the list from 1 row to 2.
        seed(tag, 1);
        ((TextView) search.findViewById(R.id.actv_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Thread.sleep(1000); // the reply comes in
        // A ListView's count changes only when it is notified or laid out, so if the reply changed
        // the adapter's data off the main thread the two counts would differ here.
        assertEquals(results.getCount(), results.getAdapter().getCount()); // the list as notified
        // The main looper then applies the reply, giving 2 rows.
        Account.waitFor(() -> rows(results) == 2);
        assertEquals(2, rows(results));
    }

    /** A new map in the default folder, stored as the editor stores it. */
    static EMap newMap(String title, String content, int gmode) {
        EMap map = new EMap();
        map.title = title;
        map.content = content;
        map.gmode = gmode;
        // Every map from newMap carries the tag camping.
        map.tags.add("camping");
        map.folder = FoldersManager.getInstance(App.getInstance()).getSortedFolders().get(0)._id;
        ArrayList<EMap> one = new ArrayList<>();
        // updateMapFromTitleAndContent gives the form that is stored; the first id createMaps
        // returns is written back so that callers can find the map.
        one.add(new MapsManager().updateMapFromTitleAndContent(map));
        map._id = new MapsManager().createMaps(one).get(0);
        return map;
    }

    private static MapListActivity mapList(EMap map) throws Exception {
        MapListActivity list = Robolectric.buildActivity(MapListActivity.class,
                new Intent().putExtra("folder_id", map.folder)).setup().get();
        // The list is ready once its adapter exists and its loading dialog has closed.
        Account.waitFor(() -> list.adapter != null && !list.dialogLoading.isAdded());
        return list;
    }

    /** Taps the upload icon of the first map card. */
    private static void upload(MapListActivity list) {
        GridView cards = list.findViewById(R.id.gv);
        cards.getAdapter().getView(0, null, cards).findViewById(R.id.iv_upload).performClick();
        Launch.idle();
    }

    /** Edits the map outside the list, as the editor does, and lets the list reload. */
    private void change(MapListActivity list, EMap map, String title, String content) throws Exception {
        map.title = title;
        map.content = content;
        // updateMap stores the edited map, and updateDB makes the list read it back.
        maps.updateMap(maps.updateMapFromTitleAndContent(map));
        list.updateDB();
        Launch.idle(); // shows the list's loading dialog, which the reload then closes
        Account.waitFor(() -> !list.dialogLoading.isAdded());
    }

    private static void search(SearchPelredorActivity search, String word) {
        TextView field = search.findViewById(R.id.actv_search);
        field.setText(word);
        // IME_ACTION_SEARCH sends the search as the keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Launch.idle();
    }

    private static int rows(ListView list) {
        // The load-more footer counts in getCount, so it is subtracted: 10 results with a footer
        // give 11 - 1 = 10.
        return list.getCount() - list.getFooterViewsCount();
    }

    private static boolean shows(Activity ac, Class<?> dialog) {
        for (Fragment f : ac.getFragmentManager().getFragments()) {
            if (dialog.isInstance(f)) return true;
        }
        return false;
    }

    /** Stores count dblogs tagged tag on the stand-in, as the test user; their ids, oldest first. */
    private static List<Integer> seed(String tag, int count) throws Exception {
        OkHttpClient client = new OkHttpClient();
        String cookie;
        // A separate client logs the test user in directly, apart from the app's stored session.
        try (Response login = client.newCall(post("user/session/via_email",
                "{\"email\":\"" + Account.EMAIL + "\",\"password\":\"" + Account.PASSWORD + "\"}", "")).execute()) {
            // The first Set-Cookie part, name=value, is the session cookie sent with the seeding
            // requests.
            cookie = login.header("Set-Cookie").split(";")[0];
        }
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // pre_id hands out a new dblog id in the data field; the dblog is then posted under it
            // with no content.
            try (Response pre = client.newCall(post("dblogs/pre_id", "", cookie)).execute()) {
                ids.add(new JSONObject(pre.body().string()).getInt("data"));
            }
            client.newCall(post("dblogs", "{\"_id\":" + ids.get(i) + ",\"title\":\"Trip " + i + "\",\"tags\":[\""
                    + tag + "\"],\"digest\":\"Pack a tent\",\"have_content\":false}", cookie)).execute().close();
        }
        return ids;
    }

    private static Request post(String path, String json, String cookie) {
        // The Cookie header is empty for the login request, which runs before a session exists.
        return new Request.Builder().url(WebUtils.RAPI + path).header("Cookie", cookie)
                .post(RequestBody.create(WebUtils.MEDIA_TYPE_JSON, json)).build();
    }
}
