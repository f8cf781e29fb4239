/*
 * Keeps a local mind map in step with its remote dblog copy in both directions. For upload,
 * syncMapPreCheck checks the listener, the login and any existing dblog_id. mapToDblog then builds
 * a bean that DblogUploadManager creates, and onUploadFinish stores the returned dblog id on the
 * map. For download, downloadDblog fetches the dblog record and requsetOnSuccess saves its title,
 * tags and id; the handler then requests the content file, and the second success saves that
 * content. Results reach the SyncEvents listener through handler messages, and a request error
 * becomes onUploadFinish(null, false).
 */
package com.pelredor.whatson.easymindmap.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pelredor.whatson.easymindmap.App;
import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.models.Dbg;
import com.pelredor.whatson.easymindmap.models.EMap;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class MapSyncManager implements DblogUploadManager.OnUploadFinish, WebUtils.RequestCallback {
    /**
     * These request codes are also Handler message codes, so one value marks the same download
     * step in the WebUtils callback and in handler.what.
     */
    public static final int REQUEST_DBLOG = 878;
    public static final int REQUEST_QINIU_CONTENT = 827;

    private Context ctx;
    private DblogUploadManager upload_manager;
    private MapsManager maps_manager = new MapsManager();
    /**
     * Holds the last bean built by mapToDblog; every create or update overwrites it.
     */
    private DblogUploadManager.UploadDblogBean dblog;
    /**
     * The listener is optional: while it is null, syncMapPreCheck does nothing, and the handler
     * and onUploadFinish skip their notifications.
     */
    private SyncEvents syncEvents;
    private App app;
    private Handler handler;

    public MapSyncManager(Context ctx) {
        this.ctx = ctx;
        this.upload_manager = new DblogUploadManager(ctx);
        this.upload_manager.setOnUploadFinish(this);
        this.app = (App) ctx.getApplicationContext();

        // Built with no Looper argument, so it runs on the looper of the thread that constructs
        // this manager; the success and error callbacks post here, so the follow-up request, the
        // tips and the listener calls run on that thread.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case REQUEST_DBLOG:
                        // Here obj carries the local map id as text and arg1 the dblog id, as set
                        // in requsetOnSuccess.
                        String map_id = msg.obj.toString();
                        WebUtils.Request_params params = new WebUtils.Request_params();
                        params.api = "static";
                        params.method = "get";
                        // Math.random() adds a new query string each time, so each content fetch
                        // uses a distinct URL.
                        params.url = "https://dblogs.mindmap.example/" + msg.arg1 + "?" + Math.random();
                        params.request_code = REQUEST_QINIU_CONTENT;
                        // The map id travels with the request so that the content response can be
                        // matched back to its map.
                        params.others = map_id;
                        WebUtils.getInstance(ctx).sendRequest(params,
                                MapSyncManager.this);
                        break;
                    case REQUEST_QINIU_CONTENT:
                        app.Tip(R.string.feedback_success_download_pelredor);
                        // In this step arg1 is the local map id, so the map is reloaded with the
                        // content just saved.
                        EMap m = maps_manager.getMapById(msg.arg1);
                        if (syncEvents != null)
                            syncEvents.onDblogDownloaded(m);
                }
            }
        };
    }

    public void setSyncEvents(SyncEvents syncEvents) {
        this.syncEvents = syncEvents;
    }

    /**
     * Returns true only when an upload was started; a guest, or a map already linked to a dblog,
     * is handed to the listener instead. Example: logged in with dblog_id 0 gives createDblog and
     * true; dblog_id 12 gives onDblogIdFound and false.
     */
    public boolean syncMapPreCheck(EMap map) {
        boolean ret = false;
        if (syncEvents != null) {
            if (!isUser())
                syncEvents.onGuest();
            else {
                if (map.dblog_id > 0)
                    syncEvents.onDblogIdFound(map);
                else {
                    ret = true;
                    createDblog(map);
                }
            }

        }
        return ret;
    }

    public void downloadDblog(EMap map) {
        WebUtils.Request_params params = new WebUtils.Request_params();
        params.api = "rapi";
        params.method = "get";
        params.url = "dblogs/" + map.dblog_id;
        params.request_code = REQUEST_DBLOG;
        // The local _id goes in others and is read back from the request header in
        // requsetOnSuccess.
        params.others = map._id + "";
        WebUtils.getInstance(ctx).sendRequest(params, this);
    }

    /**
     * 转换emap为dblog对象
     */
    private DblogUploadManager.UploadDblogBean mapToDblog(EMap map) {
        FoldersManager folders_manager = FoldersManager.getInstance(ctx);
        // The bean is also kept in the dblog field. Only a map already linked (dblog_id > 0) gets
        // the remote id and is_edit set.
        dblog = new DblogUploadManager.UploadDblogBean();
        dblog.easymindmap_id = map._id;
        if (map.dblog_id > 0) {
            dblog._id = map.dblog_id;
            dblog.is_edit = true;
        }
        dblog.title = map.title;
        dblog.content = map.content;
        // The tags are the fixed label, the folder name and the title, then the map's own tags;
        // the duplicate removal drops repeats, such as a user tag equal to the title.
        dblog.tags = new ArrayList<String>();
        dblog.tags.add("思维简图");
        dblog.tags.add(folders_manager.getNameById(map.folder));
        dblog.tags.add(map.title);
        dblog.created_via = 600;
        for (String t : map.tags) {
            dblog.tags.add(t);
        }
        dblog.tags = Utils.removeDuplicateStringForArrayList((ArrayList<String>) dblog.tags);
        return dblog;
    }

    public void createDblog(EMap map) {
        DblogUploadManager.UploadDblogBean dblog = mapToDblog(map);
        ArrayList<DblogUploadManager.UploadDblogBean> arr = new ArrayList<DblogUploadManager.UploadDblogBean>();
        arr.add(dblog);
        // The upload result arrives later, in onUploadFinish.
        upload_manager.prepareToCreate(arr);

    }

    public void updateDblog(EMap map) {
        DblogUploadManager.UploadDblogBean dblog = mapToDblog(map);
        ArrayList<DblogUploadManager.UploadDblogBean> arr = new ArrayList<DblogUploadManager.UploadDblogBean>();
        arr.add(dblog);
        upload_manager.prepareToEdit(arr);
    }

    private boolean isUser() {
        // Anyone with a non-empty stored nickname counts as a user.
        return !app.getStr(R.string.key_user_nick_name).equals("");
    }

    @Override
    public void onUploadFinish(DblogUploadManager.UploadDblogBean dblog, boolean is_finish_all) {
        // On full success the returned dblog _id is saved through updateMap, which also rebuilds
        // the structure fields and updated_at.
        if (is_finish_all) {
            EMap map = maps_manager.getMapById(dblog.easymindmap_id);
            map.dblog_id = dblog._id;
            try {
                maps_manager.updateMap(map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            app.Tip(R.string.feedback_success_backup);
            if (syncEvents != null)
                syncEvents.onDblogUploaded(map);
        } else if (ctx instanceof DblogUploadManager.OnUploadFinish) {
            // A failed upload or download: the screen closes its loading dialog.
            ((DblogUploadManager.OnUploadFinish) ctx).onUploadFinish(dblog, false);
        }

    }

    /**
     * Drops tags equal to the attach_add_tag string, the map's folder name or its title, and keeps
     * the rest in order.
     */
    private ArrayList<String> removeTags(ArrayList<String> tags, EMap map) {
        ArrayList<String> tmp = new ArrayList<String>();
        for (String tag : tags) {
            if (!tag.equals(ctx.getString(R.string.attach_add_tag))
                    && !tag.equals(FoldersManager.getInstance(ctx).getNameById(
                    map.folder))
                    && !tag.equals(map.title)) {
                tmp.add(tag);
            }
        }
        return tmp;
    }

    @Override
    public boolean requsetOnSuccess(Call call, String result, String api,
                                    int request_code) throws IOException {
        switch (request_code) {
            case REQUEST_QINIU_CONTENT: {
                Message msg = handler.obtainMessage();
                msg.what = REQUEST_QINIU_CONTENT;
                // Reads the local map id back from the request's others header.
                int _id = Integer.parseInt(call.request().header("others"));
                EMap map = maps_manager.getMapById(_id);
                // The response body becomes the whole map content, and first_level and the
                // positions are rebuilt from it before saving.
                map.content = result;
                map = maps_manager.updateMapFromTitleAndContent(map);
                try {
                    maps_manager.updateMap(map);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A failed save takes the error path and skips the message, so the listener
                    // hears of no download.
                    requestOnError(call, null);
                    break;
                }
                msg.arg1 = _id;
                msg.sendToTarget();
                break;
            }
            case REQUEST_DBLOG:
                try {
                    // First download step: the dblog record supplies the title, tags and id, and
                    // the message below starts the content fetch.
                    JSONObject json = new JSONObject(result);
                    Dbg.DbgBean dbgBean = Dbg.json2bean(json);
                    Dbg.DblogBean dblog_bean = dbgBean.dblog_bean;
                    int _id = Integer.parseInt(call.request().header("others"));
                    EMap map = maps_manager.getMapById(_id);
                    map.title = dblog_bean.title;
                    // The remote tags include the folder and title tags that mapToDblog appended,
                    // so they are stripped before local storage.
                    map.tags = removeTags((ArrayList<String>) dblog_bean.tags, map);
                    map.dblog_id = dblog_bean._id;
                    maps_manager.updateMap(map);
                    Message msg = handler.obtainMessage();
                    msg.what = REQUEST_DBLOG;
                    msg.arg1 = dblog_bean._id;
                    msg.obj = call.request().header("others");
                    msg.sendToTarget();
                } catch (JSONException e) {
                    e.printStackTrace();
                    requestOnError(call, null);
                }
                break;
        }
        return false;
    }

    @Override
    public boolean requestOnError(Call call, IOException e) {
        // Posted to the handler so the failure runs on its thread; a null bean with false falls
        // into the onUploadFinish branch that forwards to the context.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onUploadFinish(null, false);
            }
        });
        return false;
    }

    /**
     * Receives the sync outcomes: guest user, map already linked, upload done and download done.
     */
    public interface SyncEvents {
        void onGuest();

        void onDblogIdFound(EMap map);

        void onDblogUploaded(EMap map);

        void onDblogDownloaded(EMap map);
    }
}
