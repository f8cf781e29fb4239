/*
 * Posts to the account service with OkHttp. postData sends a form, with the session cookie that
 * WebUtils stored at login, without blocking and answers on the main thread, with the reply's JSON
 * or an error. postImg uploads files as a multipart form, blocking, so it runs on a worker thread
 * and reports through PostImageListener.
 */
package com.pelredor.whatson.easymindmap.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pelredor.whatson.easymindmap.App;
import com.pelredor.whatson.easymindmap.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Web {
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();
    private static Web web;
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The context is not kept: replies are handed to the main thread directly.
     */
    public static synchronized Web getInstance(Context ctx) {
        if (web == null) {
            web = new Web();
        }
        return web;
    }

    /**
     * Posts params as a form to url. On the main thread, l.finish gets the reply's JSON object;
     * l.error is called instead when the request fails, the status is not 2xx or the reply is not
     * a JSON object.
     */
    public void postData(String url, HashMap<String, String> params, final ReqListenner l, final int reqcode) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            form.add(e.getKey(), e.getValue());
        }
        Request.Builder request = new Request.Builder().url(url).post(form.build());
        String cookie = App.getInstance().getStr(R.string.key_user_cookie);
        if (!cookie.equals("")) {
            request.header("cookie", cookie);
        }
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(l, null, reqcode);
            }

            @Override
            public void onResponse(Call call, Response response) {
                JSONObject json = null;
                try {
                    if (response.isSuccessful()) {
                        json = new JSONObject(response.body().string());
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                } finally {
                    response.close();
                }
                deliver(l, json, reqcode);
            }
        });
    }

    private void deliver(final ReqListenner l, final JSONObject json, final int reqcode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (json == null) {
                    l.error(reqcode);
                } else {
                    l.finish(json, reqcode);
                }
            }
        });
    }

    /**
     * Uploads files (form field name to file) together with the fields type and token. Blocks
     * until the reply; l.onComplete gets whether the status was 2xx, the "url" of a JSON reply
     * ("" if none) and the reply text or the error message.
     */
    public static void postImg(String type, String url, String token, HashMap<String, File> files, PostImageListener l) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("type", type)
                .addFormDataPart("token", token);
        for (Map.Entry<String, File> e : files.entrySet()) {
            File f = e.getValue();
            MediaType mediaType = MediaType.parse("image/" + FileUtils.getFileType(f.getName()));
            body.addFormDataPart(e.getKey(), f.getName(), RequestBody.create(mediaType, f));
        }
        Request request = new Request.Builder().url(url).post(body.build()).build();
        try (Response response = client.newCall(request).execute()) {
            String reply = response.body().string();
            String imgUrl = "";
            try {
                imgUrl = new JSONObject(reply).optString("url");
            } catch (JSONException e) {
                // not JSON: no url to give
            }
            l.onComplete(response.isSuccessful(), imgUrl, reply);
        } catch (IOException e) {
            l.onComplete(false, "", e.getMessage());
        }
    }

    public interface ReqListenner {
        void finish(JSONObject response, int reqcode);

        void error(int reqcode);
    }
}
