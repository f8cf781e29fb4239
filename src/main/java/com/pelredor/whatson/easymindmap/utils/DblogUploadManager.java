/*
 * Uploads a list of UploadDblogBean entries to a server. A public prepare call checks the list,
 * picks the first entry not yet uploaded and runs its whole request chain on a new background
 * thread. The chain either gets a new id first or, for an edit, goes straight on. An entry with
 * content then gets a storage token and a base64 upload before its metadata is posted or put.
 * Every request blocks on a WebUtils synchronous response, and results return through a Handler on
 * the constructing thread, which turns them into OnUploadFinish callbacks; each prepare call sends
 * one entry.
 */
package com.pelredor.whatson.easymindmap.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.pelredor.whatson.easymindmap.App;
import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.models.Dbg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DblogUploadManager {
    private static final int ONE_DBLOG_UPLOADED = 100;
    private static final int HIDE_OVERLAY_WHEN_SUCCESS = 1;
    private static final int HIDE_OVERLAY_WHEN_ERROR = 2;

    /**
     * Request codes; result messages carry one of them in arg1 to tell which step of the chain
     * produced them.
     */
    public static final int REQUEST_GET_PRE_ID = 785;
    public static final int REQUEST_GET_QINIU_IMAGE_TOKEN = 227;
    public static final int REQUEST_UPLOAD_IMAGE = 137;
    public static final int REQUEST_SEND_DBLOG_INFO = 544;
    public static final int REQUEST_GET_QINIU_DBLOG_TOKEN = 854;
    public static final int REQUEST_UPLOAD_DBLOG = 741;
    private Context ctx;
    /**
     * Replaced wholesale by each prepare call, then read on the worker thread and again in
     * handleMessage.
     */
    private List<UploadDblogBean> dblogs = new ArrayList<UploadDblogBean>();
    private OnUploadFinish onUploadFinish;
    private Handler handler;
    private App app;

    public DblogUploadManager(Context ctx) {
        this.ctx = ctx;
        app = (App) ctx.getApplicationContext();
        // A Handler built without a Looper binds to the constructing thread's Looper, so the
        // manager must be created on a thread that has one, and every callback runs on that
        // thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int request_code = msg.arg1;
                UploadDblogBean dblog = null;
                if (msg.obj != null) {
                    dblog = (UploadDblogBean) msg.obj;
                }
                switch (msg.what) {
                    case HIDE_OVERLAY_WHEN_SUCCESS:
                        if (request_code == REQUEST_SEND_DBLOG_INFO) {
                            if (onUploadFinish != null) {
                                // The flag is true once no entry in dblogs is left with uploaded
                                // false; sendDblogInfo sets this entry's flag before posting, so
                                // it is already skipped here.
                                onUploadFinish.onUploadFinish(dblog, findDblogToUpload() == null);
                            }
                        }
                        break;
                    // Error messages never set obj, so the listener receives a null entry with
                    // false.
                    case HIDE_OVERLAY_WHEN_ERROR:
                        if (onUploadFinish != null) {
                            onUploadFinish.onUploadFinish(dblog, false);
                        }
                        break;
                }
            }
        };
    }

    /**
     * Identical to prepareToEdit: each bean's is_edit flag, not the method called, decides between
     * create and edit; a failed validation stops here after a tip.
     */
    public void prepareToCreate(ArrayList<UploadDblogBean>dblogs) {
        this.dblogs = dblogs;
        if (validateDblogs(dblogs)) {
            UploadDblogBean dblog = findDblogToUpload();
            if (dblog != null) {
                poccessDblogData(dblog);
            }
        }
    }

    public void prepareToEdit(ArrayList<UploadDblogBean> dblogs) {
        this.dblogs = dblogs;
        if (validateDblogs(dblogs)) {
            UploadDblogBean dblog = findDblogToUpload();
            if (dblog != null) {
                poccessDblogData(dblog);
            }
        }
    }

    /**
     * Runs on a new thread because every WebUtils call in the chain waits for its response.
     */
    private void poccessDblogData(UploadDblogBean dblog) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                Message msg = handler.obtainMessage();
                msg.arg1 = REQUEST_GET_PRE_ID;
                msg.what = REQUEST_GET_PRE_ID;
                msg.sendToTarget();

                checkEditAndImage(dblog);
            }
        }.start();
    }

    /**
     * Routing, for example: is_edit with original "a" and content "b" goes to token and upload;
     * is_edit with unchanged or empty content sends only the metadata; a new entry first requests
     * an id.
     */
    private void checkEditAndImage(UploadDblogBean dblog) {
        // An edited log only re-uploads its content when that content changed and is not empty
        if ((!TextUtils.equals(dblog.original_content, dblog.content) && !TextUtils.isEmpty(dblog.content)) && dblog.is_edit) {
            getQiniuDblogToken(dblog);
        } else if (dblog.is_edit) {
            sendDblogInfo(dblog);
        } else {
            getPreId(dblog);
        }
    }

    private void getPreId(final UploadDblogBean dblog) {
        WebUtils.SyncResponse response = new WebUtils.SyncResponse();
        WebUtils.Request_params params = new WebUtils.Request_params();
        params.api = "rapi";
        params.method = "post";
        params.url = "dblogs/pre_id";
        params.data = "";
        params.request_code = REQUEST_GET_PRE_ID;
        WebUtils.getInstance(ctx).sendRequest(params, response);
        // A null response becomes the text "null" here, which fails the digit match and takes the
        // error path.
        if (!String.valueOf(response.content).matches("\\d+")) {
            Message msg = handler.obtainMessage();
            msg.what = HIDE_OVERLAY_WHEN_ERROR;
            msg.arg1 = REQUEST_GET_PRE_ID;
            msg.sendToTarget();
        } else {
            dblog._id = Integer.parseInt(response.content);
            // A new entry with empty content skips the storage upload entirely.
            if (TextUtils.isEmpty(dblog.content)) {
                sendDblogInfo(dblog);
            } else {
                getQiniuDblogToken(dblog);
            }
        }
    }

    private void getQiniuDblogToken(final UploadDblogBean dblog) {
        Message msg = handler.obtainMessage();
        msg.what = REQUEST_GET_QINIU_DBLOG_TOKEN;
        msg.arg1 = msg.what;
        msg.sendToTarget();

        WebUtils.SyncResponse response = new WebUtils.SyncResponse();
        WebUtils.Request_params params = new WebUtils.Request_params();
        params.api = "rapi";
        params.method = "get";
        params.url = "qiniu/upload_token/dblogs/" + dblog._id;
        params.request_code = REQUEST_GET_QINIU_DBLOG_TOKEN;
        WebUtils.getInstance(ctx).sendRequest(params, response);
        try {
            // Expects a JSON array whose first object holds upload_token and key; a malformed body
            // or a missing field ends the chain with an error message.
            JSONObject dblog_json = new JSONArray(String.valueOf(response.content)).getJSONObject(0);
            dblog.qiniu_content = new QiNiuContent();
            dblog.qiniu_content.upload_token = dblog_json.getString("upload_token");
            dblog.qiniu_content.key = dblog_json.getString("key");
        } catch (JSONException e) {
            e.printStackTrace();

            msg = handler.obtainMessage();
            msg.what = HIDE_OVERLAY_WHEN_ERROR;
            msg.arg1 = REQUEST_GET_QINIU_DBLOG_TOKEN;
            msg.sendToTarget();
            return;
        }
        dblog.content = StringTools.removeHtmlHead(dblog.content);
        // Both values are base64 without line breaks; only the key, which goes into the URL path,
        // is then moved to the URL-safe alphabet, so "a+b/" becomes "a-b_", while the body keeps
        // the standard one.
        String encode_key = Base64.encodeToString(dblog.qiniu_content.key.getBytes(), Base64.NO_WRAP);
        String encode_content = Base64.encodeToString(dblog.content.getBytes(), Base64.NO_WRAP);
        encode_key = encode_key.replaceAll("\\+", "-").replaceAll("\\/", "_");

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("content-type", "application/octet-stream");
        headers.put("Authorization", "UpToken " + dblog.qiniu_content.upload_token);
        WebUtils.SyncResponse upload_response = new WebUtils.SyncResponse();
        WebUtils.Request_params upload_params = new WebUtils.Request_params();
        upload_params.api = "qiniu";
        upload_params.method = "post";
        upload_params.url = "putb64/-1/key/" + encode_key;
        upload_params.request_code = REQUEST_UPLOAD_DBLOG;
        upload_params.data = encode_content;
        upload_params.headers = headers;
        WebUtils.getInstance(ctx).sendRequest(upload_params, upload_response);
        // Upload success is judged only by a quoted key field appearing in the response text.
        if (!String.valueOf(upload_response.content).contains("\"key\"")) {
            msg = handler.obtainMessage();
            msg.what = HIDE_OVERLAY_WHEN_ERROR;
            msg.arg1 = REQUEST_UPLOAD_DBLOG;
            msg.sendToTarget();
            return;
        }

        sendDblogInfo(dblog);
    }

    private void sendDblogInfo(UploadDblogBean dblog) {
        Message msg = handler.obtainMessage();
        msg.obj = dblog;
        msg.what = REQUEST_SEND_DBLOG_INFO;
        msg.sendToTarget();

        JSONObject json = new JSONObject();
        try {
            json.put("_id", dblog._id);
            json.put("title", dblog.title);
            json.put("tags", StringTools.list2jsonarray(dblog.tags));
            // A created_via of 0 is treated as unset and sent as 600.
            if (dblog.created_via == 0) {
                json.put("created_via", 600);
            } else {
                json.put("created_via", dblog.created_via);
            }
            if (!TextUtils.isEmpty(dblog.content.trim())) {
                json.put("have_content", true);
                // The digest is sent only when content differs from original_content; a null
                // original never equals non-empty content, so such entries always get one.
                if (!TextUtils.equals(dblog.original_content, dblog.content)) {
                    String text = StringTools.removeHtml(dblog.content);
                    String digest = StringTools.removeBlankChars(text);
                    // A stripped text of 350 characters is cut to its first 200.
                    if (digest.length() > 200) {
                        digest = digest.substring(0, 200);
                    }
                    json.put("digest", digest);
                }
            } else {
                json.put("have_content", false);
            }

            json.put("cover_image", false);

            json.put("hidden", dblog.hidden);

            // An article_id of -1 leaves the field out of the request.
            if (dblog.article_id != -1){
                json.put("article_id", dblog.article_id);
            }

            WebUtils.SyncResponse response = new WebUtils.SyncResponse();
            WebUtils.Request_params params = new WebUtils.Request_params();
            params.api = "rapi";
            if (dblog.is_edit) {
                params.url = "dblogs/" + dblog._id;
                params.method = "put";
            } else {
                params.url = "dblogs";
                params.method = "post";
            }
            params.request_code = REQUEST_SEND_DBLOG_INFO;
            params.data = json;
            WebUtils.getInstance(ctx).sendRequest(params, response);

            // && binds tighter than ||: a new entry succeeds on an all-digit response, an edit
            // only on the exact string "KEY_NO_DATA_NODE".
            if (!dblog.is_edit && String.valueOf(response.content).matches("\\d+") 
                    || dblog.is_edit && "KEY_NO_DATA_NODE".equals(response.content)) {
                // Marked before the success message is posted, so handleMessage's all-uploaded
                // check already counts this entry.
                dblog.uploaded = true;
                msg = handler.obtainMessage();
                msg.what = HIDE_OVERLAY_WHEN_SUCCESS;
                msg.arg1 = REQUEST_SEND_DBLOG_INFO;
                msg.obj = dblog;
                msg.sendToTarget();

               msg = handler.obtainMessage();
               msg.what = ONE_DBLOG_UPLOADED;
               msg.sendToTarget();
            } else {
               msg = handler.obtainMessage();
               msg.what = HIDE_OVERLAY_WHEN_ERROR;
               msg.arg1 = REQUEST_UPLOAD_DBLOG;
               msg.sendToTarget();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first entry in list order whose uploaded flag is false, or null when none is
     * left or the list is empty.
     */
    private UploadDblogBean findDblogToUpload() {
        UploadDblogBean dblog = null;
        for (UploadDblogBean temp_dblog : dblogs) {
            if (temp_dblog.uploaded == false) {
                dblog = temp_dblog;
                break;
            }
        }
        return dblog;
    }

    /**
     * Also rewrites each entry's content and sets have_content in place; it stops at the first
     * entry with too many tag characters, leaving earlier entries already changed. For example, a
     * tag string of length 205 from 3 tags gives 203, which exceeds 200 and is rejected.
     */
    private boolean validateDblogs(ArrayList<UploadDblogBean> dblogs) {
        this.dblogs = dblogs;

        for (UploadDblogBean dblog : dblogs) {
            dblog.content = StringTools.removeHtmlHead(dblog.content);
            String tags_str = StringTools.list2string(dblog.tags);

            if (tags_str.length() - dblog.tags.size() + 1 > 200) {
                String s = app.getString(R.string.tip_too_many_chars_in_tags,
                        tags_str.length() - dblog.tags.size() + 1);
                app.Tip(s);
                return false;
            }
            dblog.have_content = !TextUtils.isEmpty(dblog.content.trim());
        }
        return true;
    }

    public void setOnUploadFinish(OnUploadFinish onUploadFinish) {
        this.onUploadFinish = onUploadFinish;
    }

    public interface OnUploadFinish {
        void onUploadFinish(UploadDblogBean dblog, boolean all_uploaded);
    }

    /**
     * Carries the per-upload state: original_content is compared with content to detect edits, and
     * uploaded drives findDblogToUpload.
     */
    public static class UploadDblogBean extends Dbg.DblogBean {
        public String title;
        public String content;
        public String original_content;
        public boolean is_edit;
        public boolean uploaded;
        public int easymindmap_id;
        public QiNiuContent qiniu_content;
        public List<UploadImage> upload_images;
    }

    public static class QiNiuContent {
        public String key;
        public String upload_token;
        public String b64;
    }

    public static class UploadImage {
        public String upload_token;
        public String key;
        public String file_path;
        public String remote_path;
        public boolean uploaded;
    }
}
