/*
 * Sends HTTP requests through OkHttp to three backends picked by a string api tag ("rapi",
 * "mindapi", "qiniu"), and builds content URLs from a bucket code, key, size and cache version. A
 * caller fills a Request_params and calls sendRequest. wrapRequest checks connectivity, picks a
 * client, prefixes the base URL, adds headers and the stored session cookie, then passes the
 * builder to get, post, put, delete or the multipart upload. With a RequestCallback the call is
 * enqueued, and the reply goes through successWrapper and analysicResponse before it reaches the
 * callback; without one, touchSyncResponse runs the call on the calling thread and fills the
 * SyncResponse. Tips for the user are posted to a Handler on the main looper, which forwards them
 * to App.Tip.
 */
package com.pelredor.whatson.easymindmap.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.pelredor.whatson.easymindmap.App;
import com.pelredor.whatson.easymindmap.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A util used to handle the web requests.
 * 
 */
public class WebUtils {

	/**
	 * The KEY_ strings are sentinel results that analysicResponse returns in place of content, so
	 * callers can compare the returned string against them to learn how the request ended.
	 */
	public static final String KEY_ERROR_DUPLICATE = "ERROR_DUPLICATE";
	public static final String KEY_ERROR_NOT_EXIST = "ERROR_NOT_EXIST";
	public static final String KEY_ERROR_NO_RIGHT = "ERROR_NO_RIGHT";
	public static final String KEY_JSON_ERROR = "KEY_JSON_ERROR";
	public static final String KEY_ERROR_HAS_BEEN_NOTIFIED = "KEY_ERROR_HAS_BEEN_NOTIFIED";
	public static final String KEY_NO_DATA_NODE = "KEY_NO_DATA_NODE";
	public static final String KEY_DATA_IS_NULL = "KEY_DATA_IS_NULL";
	/**
	 * Holds the type of the last network seen by isNetworkAvailable, and is written only when that
	 * network is available. NET_WIFI (1) and NET_MOBILE (0) equal the ConnectivityManager type
	 * values that getType returns.
	 */
	public static int CONNETION;
	public static int NET_NO_NETWORK = -1;
	public static int NET_WIFI = 1;
	public static int NET_MOBILE = 0;
	/**
	 * wrapRequest prepends these base URLs by plain concatenation, so each must end with "/" and
	 * Request_params.url must be a relative path.
	 */
	public static String RAPI = "https://rapi.mindmap.example/";
	public static String MIND_API = "https://mindapi.mindmap.example/";
	public static String QINIU_API = "https://upload.qiniu.com/";
	public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
	/**
	 * Message code for a user tip: arg1 carries a string resource id, unless obj is set, in which
	 * case obj's text is shown instead.
	 */
	private static final int MAKE_TIP = 0x2e2;
	/**
	 * Message code posted by analysicResponse when a rapi reply carries a non-null "notify" node;
	 * obj holds that node.
	 */
	public static final int NEW_MESSAGE = 0xdd;

	private NotificationManagerCompat notification_manager;
	private int notification_counter = 0;

	/**
	 * Reassigned by every wrapRequest call just before dispatch; the async branches of get, post,
	 * put, delete and uploadFileToQiniu enqueue on whatever client this field holds.
	 */
	private OkHttpClient client;
	private Context ctx;

	public static final String KEY_REFRESH = "refresh mode";
	
	/**
	 * Lazily created by getInstance and shared by every caller afterwards.
	 */
	private static WebUtils web_util;

	/**
	 * Bound to the main looper so that OkHttp worker threads can post tips and the toasts are
	 * still shown on the UI thread.
	 */
	private Handler handler;

	/**
	 * Constructor of WebUtils.
	 * 
	 * @param ctx
	 */
	public WebUtils(Context ctx) {
		// Captured as final so the anonymous Handler below can call App.Tip without reaching back
		// through ctx.
		final App app = (App) ctx.getApplicationContext();
		this.ctx = ctx;
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case MAKE_TIP:
					// A null obj means the tip is a string resource id in arg1; a non-null obj is
					// the server's own "msg" text, sent from the default branch of
					// analysicResponse.
					if (msg.obj == null) {
						int string_id = msg.arg1;
						app.Tip(string_id);
					} else {
						app.Tip(msg.obj.toString());
					}
					break;
				case WebUtils.NEW_MESSAGE:
					JSONObject jsonObject = (JSONObject) msg.obj;
					setNotification(jsonObject);

				default:
				}
			}
		};
	}

	/**
	 * Hook for the notifications sent by the server; currently does nothing.
	 * 
	 * @param jsonObject
	 */
	private void setNotification(JSONObject jsonObject) {
	}

	/**
	 * Returns the instance of WebUtils.
	 * 
	 * @param ctx
	 * @return WebUtils
	 */
	public static WebUtils getInstance(final Context ctx) {
		// Only the first call's context is stored; later calls return the same instance and ignore
		// their ctx argument.
		if (web_util == null) {
			web_util = new WebUtils(ctx);
		}
		return web_util;
	}

	/**
	 * Check if connection available.
	 * 
	 * @param ctx
	 * @return true if connection available.
	 */
	public static boolean isNetworkAvailable(Context ctx) {
		// Returns false when there is no active network at all; otherwise it records the network
		// type in CONNETION and returns that network's isAvailable flag.
		ConnectivityManager cManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netWorkInfo = cManager.getActiveNetworkInfo();
		boolean isAvailable;
		if (netWorkInfo == null) {
			isAvailable = false;
		} else {
			if (netWorkInfo != null && cManager.getActiveNetworkInfo().isAvailable()) {
				CONNETION = netWorkInfo.getType();
			}
			isAvailable = cManager.getActiveNetworkInfo().isAvailable();
		}
		return isAvailable;
	}

	/**
	 * Get the url of a dblog content.
	 * 
	 * @param id
	 * @return
	 */
	public static String get_dblog_content_url(final String id) {
		// Uses the dblog content bucket (4). For content buckets get_qiniu_url ignores the size,
		// so the 0 passed here has no effect, and no "?ver=" part is added.
		String url = get_qiniu_url(id, QINIU_DBLOGS, 0);
		return url;
	}
	

	/**
	 * Returns the url prefix of the given qiniu bucket.
	 */

	public static String get_qiniu_url_prefix(final int space_name){
		// Maps a bucket code (0 to 5) to its URL prefix; any other code returns null.
		String prefix = null;
		switch (space_name) {
			case QINIU_AVATARS:
				prefix = KEY_QINIU_AVATAR;
				break;
			case QINIU_INLINE_PICTURES:
				prefix = KEY_QINIU_DBLOGS_INLINE_PICTURES;
				break;
			case QINIU_DBLOGS_COVER_PICTURES:
				prefix = KEY_QINIU_DBLOGS_COVER_PICTURES;
				break;
			case QINIU_ARTICLES_COVER_PICTURES:
				prefix = KEY_QINIU_ARTICLES_COVER_PICTURES;
				break;
			case QINIU_DBLOGS:
				prefix = KEY_QINIU_DBLOGS;
				break;
			case QINIU_ARTICLES_CONTENT:
				prefix = KEY_QINIU_ARTICLES_CONTENT;
				break;
			default:
		}
		return prefix;
	}

	/**
	 * Bucket codes used as switch cases in get_qiniu_url_prefix and get_qiniu_url, so their values
	 * must stay distinct.
	 */
	public static final int QINIU_AVATARS = 0;
	public static final int QINIU_INLINE_PICTURES = 1;
	public static final int QINIU_DBLOGS_COVER_PICTURES = 2;
	public static final int QINIU_ARTICLES_COVER_PICTURES = 3;
	public static final int QINIU_DBLOGS = 4;
	public static final int QINIU_ARTICLES_CONTENT = 5;
	/**
	 * Qiniu prefix for avatar
	 */
	private static final String KEY_QINIU_AVATAR = "http://avatar.mindmap.example/";
	/**
	 * Qiniu prefix for inline pictures
	 */
	private static final String KEY_QINIU_DBLOGS_INLINE_PICTURES = "http://inline-pictures.mindmap.example/";
	/**
	 * Qiniu prefix for cover pictures
	 */
	private static final String KEY_QINIU_DBLOGS_COVER_PICTURES = "http://cover-images.mindmap.example/";
	/**
	 * Qiniu prefix for article.
	 */
	private static final String KEY_QINIU_ARTICLES_COVER_PICTURES = "http://article-covers.mindmap.example/";

	/**
	 * Qiniu prefix for dblog content
	 */
	private static final String KEY_QINIU_DBLOGS = "http://dblogs.mindmap.example/";
	/**
	 * Qiniu prefix for article content
	 */
	private static final String KEY_QINIU_ARTICLES_CONTENT = "http://articles.mindmap.example/";

	/**
	 * Match the string to get the desired domine name.
	 * 
	 * @param id
	 *            The key of the content.
	 * @param space_name
	 *            The avatar is 0, the inline picture is 1, dblog cover is 2,
	 *            post cover is 3, dblg content is 4, post content is 5.
	 * @param size
	 * @return
	 */
	public static String get_qiniu_url(final String id, final int space_name, final int size) {
		// Passing -1 as cache_version means the URL gets no "?ver=" query.
		return get_qiniu_url(id, space_name, size, -1);
	}

	/**
	 * Match the string to get the desired domine name.
	 * 
	 * @param id
	 *            The key of the content.
	 * @param type
	 *            The avatar is 0, the inline picture is 1, dblog cover is 2,
	 *            post cover is 3, dblg content is 4, post content is 5.
	 * @param size
	 *            > -1
	 * @param cache_version
	 * @return
	 */
	public static String get_qiniu_url(final String id, final int type, final int size, final int cache_version) {

		// The name-to-prefix map is rebuilt on every call; each case below looks up its prefix by
		// bucket name.
		HashMap<String, String> buckets = new HashMap<>();
		buckets.put("avatars", KEY_QINIU_AVATAR);
		buckets.put("dblog_inline_pictures", KEY_QINIU_DBLOGS_INLINE_PICTURES);
		buckets.put("dblog_cover_pictures", KEY_QINIU_DBLOGS_COVER_PICTURES);
		buckets.put("article_cover_pictures", KEY_QINIU_ARTICLES_COVER_PICTURES);
		buckets.put("dblog_content", KEY_QINIU_DBLOGS);
		buckets.put("article_content", KEY_QINIU_ARTICLES_CONTENT);

		String url = null;
		// Example: type 0, id "abc", size 100, cache_version 3 gives the avatar prefix plus
		// "abc?ver=3!100", because the size suffix is added after the version query. A size of -1
		// skips the "!" suffix, while 0 yields "!0". An unknown type returns null.
		switch (type) {
		case QINIU_AVATARS:
			if (cache_version > -1) {
				url = buckets.get("avatars") + id + "?ver=" + cache_version;
			} else {
				url = buckets.get("avatars") + id;
			}
			if (size != -1) {
				url = url + "!" + size;
			}
			break;
		case QINIU_INLINE_PICTURES:
			if (cache_version > -1) {
				url = buckets.get("dblog_inline_pictures") + id + "?ver=" + cache_version;
			} else {
				url = buckets.get("dblog_inline_pictures") + id;
			}
			if (size != -1) {
				url = url + "!" + size;
			}
			break;
		case QINIU_DBLOGS_COVER_PICTURES:
			if (cache_version > -1) {
				url = buckets.get("dblog_cover_pictures") + id + "?ver=" + cache_version;
			} else {
				url = buckets.get("dblog_cover_pictures") + id;
			}
			if (size != -1) {
				url = url + "!" + size;
			}
			break;
		case QINIU_ARTICLES_COVER_PICTURES:
			if (cache_version > -1) {
				url = buckets.get("article_cover_pictures") + id + "?ver=" + cache_version;
			} else {
				url = buckets.get("article_cover_pictures") + id;
			}
			if (size != -1) {
				url = url + "!" + size;
			}
			break;

		// The two content buckets never add a size suffix; only the four picture buckets do.
		case QINIU_DBLOGS:
			if (cache_version > -1) {
				url = buckets.get("dblog_content") + id + "?ver=" + cache_version;
			} else {
				url = buckets.get("dblog_content") + id;
			}
			break;
		case QINIU_ARTICLES_CONTENT:
			if (cache_version > -1) {
				url = buckets.get("article_content") + id + "?ver=" + cache_version;
			} else {
				url = buckets.get("article_content") + id;
			}
			break;
		default:
		}
		return url;
	}

	

	/**
	 * To send request to back server without callback. The request result can
	 * be gotten by SyncResponse.
	 * 
	 * @param request_params
	 * 
	 * @param sync_response
	 * @return true if sent.
	 */
	public boolean sendRequest(Request_params request_params, SyncResponse sync_response) {
		// Runs the request on the calling thread and blocks until it ends. Results are written
		// into the given sync_response in place, and that object is left untouched when the
		// request fails. The true return only means the request was dispatched.
		return wrapRequest(request_params, null, sync_response);
	}

	/**
	 * To send request to back server with callback. The request result can be
	 * gotten by then callback.
	 * 
	 * @param request_params
	 * @param requestCallback
	 * @return true if sent.
	 */
	public boolean sendRequest(Request_params request_params, RequestCallback requestCallback) {
		// The callback runs on an OkHttp worker thread, not on the main thread; true means the
		// call was enqueued, not that it succeeded.
		return wrapRequest(request_params, requestCallback, null);
	}

	/**
	 * A wrapper for app web request.
	 * 
	 * @param request_params
	 * @param requestCallback
	 * @return true if sent.
	 */
	private boolean wrapRequest(final Request_params request_params, final RequestCallback requestCallback,
			SyncResponse sync_response) {
		// A null parameter object is rejected silently, with no tip.
		if (request_params == null) {
			return false;
		}

		final App app = (App) ctx.getApplicationContext();

		// When offline, the user is shown the no-network tip and nothing is sent.
		if (!isNetworkAvailable(ctx)) {
			android.os.Message msg = handler.obtainMessage();
			msg.arg1 = R.string.tip_no_network;
			msg.what = MAKE_TIP;
			handler.sendMessage(msg);
			return false;
		}

		/**
		 * Decide which kind of client do for different api.
		 */
		if (request_params.api.equals("rapi")) {
			// Only "rapi" requests get a client that gzips request bodies; every client built by
			// getOkHttpClient retries failed responses up to twice.
			client = getOkHttpClient(true);
		} else {
			client = getOkHttpClient(false);
		}

		/**
		 * Prepend the base url of the api.
		 */
		if (request_params.api != null) {
			// request_params.url is rewritten in place, so sending the same Request_params a
			// second time would prefix the base URL again. Qiniu GETs keep their URL as given, so
			// they need a full address.
			if (request_params.api.equals("rapi")) {
				request_params.url = RAPI + request_params.url;
			}else if (request_params.api.equals("mindapi")){
				request_params.url = MIND_API + request_params.url;
			}else if (request_params.api.equals("qiniu") && request_params.method.equals("post")) { // Upload picture.
				request_params.url = QINIU_API + request_params.url;
			}
		}

		/**
		 * If no_cache is true and the method is get, then add random number at
		 * the end of the URL.
		 */
		if (request_params.method.equals("get") && request_params.no_cache) {
			// Cache busting: a trailing "/" is replaced by a random query, so "users/" becomes
			// "users?0.123…"; any other URL simply gets "?" plus the random number appended.
			if (!request_params.url.substring(request_params.url.length() - 1).equals("/")) {
				request_params.url += "?" + Math.random();
			} else {
				request_params.url = request_params.url.substring(0, request_params.url.length() - 1) + "?"
						+ Math.random();
			}
		}

		// Format slots: %1$ is the device model, %2$ the SDK level, %3$ the release name, and %4$
		// the app tag, which is placed before the parenthesis.
		String user_agent = "Mozilla/5.0 AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1 %4$s(MOBILE_BRAND/%1$s; SDK_VER/%2$s; SDK_RELEASE/%3$s)";
		user_agent = String.format(user_agent,
				Build.MODEL, Build.VERSION.SDK_INT, Build.VERSION.RELEASE,
				"MindMapApp/Android");
		// The "api" and "request_code" headers are read back from the request in onResponse and in
		// touchSyncResponse to choose how the reply is parsed and to recover the caller's code, so
		// both must always be set here.
		Request.Builder builder = new Request.Builder().url(request_params.url).addHeader("api", request_params.api)
				.addHeader("User-Agent", user_agent).addHeader("rapi-ver", "200-2.0.0")
				.addHeader("request_code", "" + request_params.request_code);
		if (request_params.others != null) {
			try {
				// URL-encoded so arbitrary text can travel as a header value; touchSyncResponse
				// copies the header back into SyncResponse.others still in its encoded form.
				builder.addHeader("others", URLEncoder.encode(request_params.others, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if (request_params.api.equals("rapi")) {
			builder.addHeader("rapi-ver", "200-2.0.0");
		}

		/**
		 * If there are any headers, then add them to the request.
		 */
		if (request_params.headers != null) {
			// Caller headers are added after the defaults; addHeader appends, so a caller header
			// with a default's name adds a second value instead of replacing it.
			Set<String> set = request_params.headers.keySet();
			for (Iterator iterator = set.iterator(); iterator.hasNext();) {
				String key = (String) iterator.next();
				builder.addHeader(key, request_params.headers.get(key));
			}
		}

		/**
		 * Attach the stored session cookie.
		 */
		if (!app.getStr(R.string.key_user_cookie).equals("") && !"qiniu".equals(request_params.api)) {
			// The stored cookie is cut down to the _dblog_sess pair when present, and the whole
			// stored string is sent otherwise. Qiniu requests are skipped so the session is never
			// sent to the upload service.
			String cookie = app.getStr(R.string.key_user_cookie);
			// Using regular expression to get the _dblog_sess=... value.
			Pattern pt = Pattern.compile("_dblog_sess=[^;]+");
			Matcher matcher = pt.matcher(cookie);
			if (matcher.find()) {
				cookie = matcher.group();
			}
			builder.addHeader("cookie", cookie);
		}
		
		// An explicit JSON content-type is set for mindapi bodies on top of the media type that
		// post and put give their request bodies.
		if (request_params.api.equals("mindapi") && (request_params.method.equals("post") || request_params.method.equals("put"))){
			builder.addHeader("content-type", "application/json");
		}

		okhttp3.Callback callback = null;
		if (requestCallback != null) {
			callback = new okhttp3.Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					requestCallback.requestOnError(call, e);
					android.os.Message msg = handler.obtainMessage();
					msg.arg1 = R.string.tip_failed_to_connect;
					msg.what = MAKE_TIP;
					handler.sendMessage(msg);
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					// The body is read and analysed first because an OkHttp response body can be
					// consumed only once. This path does not check the HTTP status, so error
					// statuses are analysed like successful ones.
					String result = successWrapper(call, response);
					String api = call.request().header("api");
					String cookie = response.header("Set-Cookie");
					// A Set-Cookie from rapi or mindapi replaces the stored session, trimmed to
					// the _dblog_sess pair. response.header returns only the last value when
					// several are present.
					if (!TextUtils.isEmpty(cookie) && (api.equals("rapi")||api.equals("mindapi"))) {
						Pattern pt = Pattern.compile("_dblog_sess=[^;]+");
						Matcher matcher = pt.matcher(cookie);
						if (matcher.find()) {
							cookie = matcher.group();
						}
						app.setStr(R.string.key_user_cookie, cookie);
					}

					// The code the caller put in Request_params comes back through the request
					// header, so the callback can tell concurrent requests apart.
					int request_code = Integer.parseInt(call.request().header("request_code"));
					requestCallback.requsetOnSuccess(call, result, api, request_code);
				}
			};
		}

		// Method names are matched exactly in lower case; any other value sends nothing, yet still
		// returns true.
		if (request_params.method.equals("get")) {
			get(builder, callback, sync_response);
		} else if (request_params.method.equals("post")) {
			// A post with file_path goes out as a multipart upload; otherwise data.toString()
			// becomes the JSON body, so data must be non-null for post and put.
			if (request_params.file_path == null) {
				post(builder, request_params.data.toString(), callback, sync_response);
			} else {
				uploadFileToQiniu(builder, request_params, callback, sync_response);
			}
		} else if (request_params.method.equals("put")) {
			put(builder, request_params.data.toString(), callback, sync_response);
		} else if (request_params.method.equals("delete")) {
			delete(builder, callback, sync_response);
		}
		return true;
	}

	/**
	 * To analysic the response information and do something. return the most
	 * useful string for the users.
	 * 
	 * @param api
	 * @param result
	 * @return
	 */
	private String analysicResponse(String api, String result) {
		// For rapi, code 0 returns the "data" node as a string, or a sentinel when it is missing
		// or null. Example: {"code":0,"data":{"id":1}} returns {"id":1}, while {"code":6} shows a
		// tip and returns KEY_ERROR_HAS_BEEN_NOTIFIED. A missing "code" reads as -1, the
		// unknown-error case.
		if (api.equals("rapi")) {
			JSONObject json = null;
			try {
				json = new JSONObject(result);
				// The notify node is forwarded to the main-thread handler as a NEW_MESSAGE
				// whenever it is present and non-null, whatever the code.
				if (json.has("notify") && !json.isNull("notify")) {
					android.os.Message msg = handler.obtainMessage();
					msg.obj = json.get("notify");
					msg.what = NEW_MESSAGE;
					handler.sendMessage(msg);
				}
				int code = StringTools.getValueFromJson(json, "code", -1);
				if (code == 0) {
					if (!json.has("data")) {
						result = WebUtils.KEY_NO_DATA_NODE;
					} else if (json.isNull("data")) {
						result = WebUtils.KEY_DATA_IS_NULL;
					} else {
						result = json.getString("data");
					}
				} else {
					// One message is obtained up front and sent only in the branches that show a
					// tip. sendToTarget and handler.sendMessage behave the same here, because the
					// message's target is this handler.
					android.os.Message msg = handler.obtainMessage();
					msg.what = MAKE_TIP;
					switch (code) {
					// Codes 7, -508 and -504 return a sentinel without any tip, leaving the caller
					// to react; all other non-zero codes show a tip and return
					// KEY_ERROR_HAS_BEEN_NOTIFIED.
					case 7:
						result = WebUtils.KEY_ERROR_NO_RIGHT;
						break;
					case 6:
						msg.arg1 = R.string.tip_no_right_to_read_the_dblog;
						handler.sendMessage(msg);
						result = WebUtils.KEY_ERROR_HAS_BEEN_NOTIFIED;
						break;
					case 5:
						msg.arg1 = R.string.tip_wrong_validate_number;
						handler.sendMessage(msg);
						result = WebUtils.KEY_ERROR_HAS_BEEN_NOTIFIED;
						break;
					case 4:
						msg.arg1 = R.string.tip_wrong_params_format;
						handler.sendMessage(msg);
						result = WebUtils.KEY_ERROR_HAS_BEEN_NOTIFIED;
						break;
					case 3:
						msg.arg1 = R.string.tip_authorization_failed;
						handler.sendMessage(msg);
						result = WebUtils.KEY_ERROR_HAS_BEEN_NOTIFIED;
						break;
					case -422:
						msg.arg1 = R.string.tip_invalid_data_format;
						msg.sendToTarget();
						result = WebUtils.KEY_ERROR_HAS_BEEN_NOTIFIED;
						break;
					case -404:
						msg.arg1 = R.string.tip_no_such_url;
						msg.sendToTarget();
						result = WebUtils.KEY_ERROR_HAS_BEEN_NOTIFIED;
						break;
					case -500:
						msg.arg1 = R.string.tip_server_error;
						msg.sendToTarget();
						result = WebUtils.KEY_ERROR_HAS_BEEN_NOTIFIED;
						break;
						case -1:
						msg.arg1 = R.string.tip_unknown_error;
						handler.sendMessage(msg);
						result = WebUtils.KEY_ERROR_HAS_BEEN_NOTIFIED;
						break;
					case -508:
						result = WebUtils.KEY_ERROR_DUPLICATE;
						break;
					case -504:
						result = WebUtils.KEY_ERROR_NOT_EXIST;
						break;
					default:
						// Unlisted codes display the server's "msg" text through obj, falling back
						// to an empty string.
						msg.obj = StringTools.getValueFromJson(json, "msg", "");
						handler.sendMessage(msg);
						result = WebUtils.KEY_ERROR_HAS_BEEN_NOTIFIED;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A body that is not valid JSON yields KEY_JSON_ERROR instead of raw text.
				result = WebUtils.KEY_JSON_ERROR;
			}
		} else if (api.equals("qiniu")) {
			// Qiniu responses are returned as they are.
		} else if (api.equals("mindapi")) {
			// For mindapi only the "data" node is returned; a missing node or an unparseable body
			// falls through to null.
			try {
				JSONObject json = new JSONObject(result);
				if (json.has("data")){
					return json.getString("data");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			result = null;
		}
		return result;
	}

	/**
	 * This method will be called when successfully got response from back
	 * server.
	 * 
	 * @param call
	 * @param response
	 * @return response body
	 * @throws IOException
	 */
	private String successWrapper(Call call, Response response) throws IOException {
		// string() reads the entire body into memory and closes it.
		String result = response.body().string();
		String api = call.request().header("api");
		return analysicResponse(api, result);
	}

	/**
	 * Process request synchronously.
	 * 
	 * @param builder
	 * @param sync_response
	 * @param type
	 * @param request_body
	 * @return The result content.
	 */
	private SyncResponse touchSyncResponse(Request.Builder builder, SyncResponse sync_response, String type, RequestBody request_body) {
		// Checks connectivity again, because this is also the entry for synchronous calls. It
		// returns null when offline, on a non-2xx status or on IOException; otherwise it returns
		// the same sync_response object, filled in.
		final App app = (App) ctx.getApplicationContext();
		if (!isNetworkAvailable(ctx)) {
			android.os.Message msg = handler.obtainMessage();
			msg.arg1 = R.string.tip_no_network;
			msg.what = MAKE_TIP;
			handler.sendMessage(msg);
			sync_response = null;
		} else {
			if (!TextUtils.isEmpty(app.getStr(R.string.key_user_cookie))) {
				// Adds the full stored cookie string, unlike wrapRequest, which trims it to the
				// session pair.
				builder.addHeader("cookie", app.getStr(R.string.key_user_cookie));
			}

			Request request = null;
			// Calling post, put or delete on the builder here replaces any method set earlier by
			// the post or put helper.
			if (type.equals("post")) {
				request = builder.post(request_body).build();
			} else if (type.equals("put")) {
				request = builder.put(request_body).build();
			} else if (type.equals("delete")) {
				request = builder.delete().build();
			} else {
				request = builder.get().build();
			}

			try {
				// A fresh default client is used, so the timeouts, retry and gzip set up in
				// getOkHttpClient do not apply to synchronous calls.
				OkHttpClient client = new OkHttpClient();
				Response response = client.newCall(request).execute();
				ResponseBody body = response.body();
				if (response.isSuccessful()) {
					String response_content = null;
					if (body != null) {
						response_content = body.string();
					}
					
					String content = analysicResponse(request.header("api"), response_content);
					// The request code and the encoded "others" value are recovered from the
					// request's own headers, which wrapRequest set.
					sync_response.request_code = Integer.parseInt(request.header("request_code"));
					sync_response.others = request.header("others");
					sync_response.content = content;
				} else {
					sync_response = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
				sync_response = null;
			}
		}
		return sync_response;
	}

	/**
	 * A wrapper for GET request.
	 * 
	 * @param builder
	 * @param callback
	 * @param sync_response
	 * @return
	 */
	private SyncResponse get(Request.Builder builder, okhttp3.Callback callback, SyncResponse sync_response) {
		// Returns null on the async path; the result then arrives through the callback.
		SyncResponse result = null;
		if (callback != null) {
			Request request = builder.get().build();
			client.newCall(request).enqueue(callback);
		} else {
			result = touchSyncResponse(builder, sync_response, "get", null);
		}
		return result;
	}

	/**
	 * A wrapper for POST request.
	 * 
	 * @param builder
	 * @param data
	 * @param callback
	 * @param sync_response
	 * @return
	 */
	private SyncResponse post(Request.Builder builder, String data, okhttp3.Callback callback, SyncResponse sync_response) {
		SyncResponse result = null;
		// The body and the request are built up front, but the built request is enqueued only on
		// the async path; the sync path builds again from the same builder.
		RequestBody request_body = RequestBody.create(MEDIA_TYPE_JSON, data);
		Request request = builder.post(request_body).build();
		if (callback != null) {
			client.newCall(request).enqueue(callback);
		} else {
			result = touchSyncResponse(builder, sync_response, "post", request_body);
		}
		return result;
	}

	/**
	 * A wrapper for uploading image.
	 * 
	 * @param builder
	 * @param request_params
	 * @param callback
	 * @param sync_response
	 * @return
	 */
	private SyncResponse uploadFileToQiniu(Request.Builder builder, Request_params request_params, okhttp3.Callback callback, SyncResponse sync_response) {
		SyncResponse result = null;
		if (request_params.file_path != null) {
			File f = new File(request_params.file_path);
			// The image media type comes from the file's extension through FileUtils.getFileType;
			// the multipart form carries the file, its key and the upload token as fields named
			// "file", "key" and "token".
			MediaType MEDIA_TYPE = MediaType.parse("image/" + FileUtils.getFileType(f.getName()));
			RequestBody request_body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", f.getName(), RequestBody.create(MEDIA_TYPE, f)).addFormDataPart("key", request_params.key).addFormDataPart("token", request_params.token).build();
			Request request = builder.post(request_body).build();
			if (callback != null) {
				client.newCall(request).enqueue(callback);
			} else {
				result = touchSyncResponse(builder, sync_response, "post", request_body);
			}
		}
		return result;
	}

	/**
	 * A wrapper for PUT request.
	 * 
	 * @param builder
	 * @param data
	 * @param callback
	 * @param sync_response
	 * @return
	 */
	private SyncResponse put(Request.Builder builder, String data, okhttp3.Callback callback, SyncResponse sync_response) {
		SyncResponse result = null;
		RequestBody request_body = RequestBody.create(MEDIA_TYPE_JSON, data);
		Request request = builder.put(request_body).build();
		if (callback != null) {
			client.newCall(request).enqueue(callback);
		} else {
			result = touchSyncResponse(builder, sync_response, "put", request_body);
		}
		return result;
		
	}
	

	/**
	 * A wrapper for DELETE request.
	 * 
	 * @param builder
	 * @param callback
	 * @return
	 */
	private SyncResponse delete(Request.Builder builder, okhttp3.Callback callback, SyncResponse sync_response) {
		SyncResponse result = null;
		Request request = builder.delete().build();
		if (callback != null) {
			client.newCall(request).enqueue(callback);
		} else {
			result = touchSyncResponse(builder, sync_response, "delete", null);
		}
		return result;
		
	}

	/**
	 * A callback interface for asynchronized request.
	 * 
	 */
	public interface RequestCallback {
		/**
		 * Both methods are called on an OkHttp worker thread; the shown code ignores their boolean
		 * results.
		 */
		boolean requsetOnSuccess(Call call, String content, String api, int request_code) throws IOException;

		boolean requestOnError(Call call, IOException e);
	}

	/**
	 * A class used to manage the parameters when requesting.
	 * 
	 */
	public static class Request_params {
		/**
		 * url is a relative path, or a full address for qiniu GETs; method is one of "get",
		 * "post", "put" or "delete"; api selects the backend and the parser; key and token are
		 * used only by file uploads; data.toString() becomes the body.
		 */
		public String url;
		public String method;
		public int request_code = 0;
		public String others;
		public String api;
		public String key;
		public String token;
		public String file_path;
		public HashMap<String, String> headers;
		public Object data;
		public boolean no_cache;
	}

	/**
	 * The class for synchronized request. Users can get all the informations
	 * they want in this class.
	 * 
	 */
	public static class SyncResponse {
		/**
		 * Filled by touchSyncResponse only after a 2xx reply; content holds what analysicResponse
		 * returned, which may be a KEY_ sentinel or null.
		 */
		public int request_code;
		public String others;
		public String content;
	}

	/**
	 * A interceptor to add qzip header.
	 * 
	 */
	public static class GzipRequestInterceptor implements Interceptor {
		@Override
		public Response intercept(Chain chain) throws IOException {
			Request originalRequest = chain.request();
			// Requests with no body, or whose body is already encoded, pass through unchanged.
			if (originalRequest.body() == null || originalRequest.header("Content-Encoding") != null) {
				return chain.proceed(originalRequest);
			}

			// The body is compressed first and then fully buffered, so that a real Content-Length
			// can be sent instead of the unknown length the gzip wrapper reports.
			Request compressedRequest = originalRequest.newBuilder().header("Content-Encoding", "gzip").method(originalRequest.method(), forceContentLength(gzip(originalRequest.body()))).build();
			return chain.proceed(compressedRequest);
		}

		/**
		 * Writes the whole body into an in-memory buffer once, so its size is known and the
		 * buffered snapshot can be written out as many times as needed.
		 */
		private RequestBody forceContentLength(final RequestBody requestBody) throws IOException {
			final Buffer buffer = new Buffer();
			requestBody.writeTo(buffer);
			return new RequestBody() {
				@Override
				public MediaType contentType() {
					return requestBody.contentType();
				}

				@Override
				public long contentLength() {
					return buffer.size();
				}

				@Override
				public void writeTo(BufferedSink sink) throws IOException {
					sink.write(buffer.snapshot());
				}
			};
		}

		private RequestBody gzip(final RequestBody body) {
			return new RequestBody() {
				@Override
				public MediaType contentType() {
					return body.contentType();
				}

				@Override
				public long contentLength() {
					// -1 tells OkHttp that the length is unknown.
					return -1; // We don't know the compressed length in
								// advance!
				}

				@Override
				public void writeTo(BufferedSink sink) throws IOException {
					BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
					body.writeTo(gzipSink);
					// Closing the gzip sink writes the gzip trailer; without it the compressed
					// body would be incomplete.
					gzipSink.close();
				}
			};
		}
	}

	/**
	 * Builds the http client, optionally gzipping the request bodies.
	 * 
	 * @return OkHttpClient
	 */
	private static OkHttpClient getOkHttpClient(boolean use_gzip) {
		// Timeouts: 3 s to connect and 10 s each for reads and writes. The retry interceptor is
		// added first, so each retry runs the gzip interceptor again.
		OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).writeTimeout(10, TimeUnit.SECONDS).addInterceptor(new WebUtils.RetryIntercepter(2));

		if (use_gzip) {
			builder.addInterceptor(new WebUtils.GzipRequestInterceptor());
		}

		OkHttpClient okHttpClient = builder.build();
		return okHttpClient;
	}

	/**
	 * A class used to retry requesting.
	 * 
	 */
	public static class RetryIntercepter implements Interceptor {
		public int maxRetry;// 最大重试次数
		private int retryNum = 0;// 假如设置为3次重试的话，则最大可能请求4次

		public RetryIntercepter(int maxRetry) {
			this.maxRetry = maxRetry;
		}

		@Override
		public Response intercept(Chain chain) throws IOException {
			Request request = chain.request();
			Response response = chain.proceed(request);
			// With maxRetry 2, a failing first attempt is followed by two retries, and the third
			// response is returned whatever its status. The previous response is closed before
			// each retry to free its connection. An IOException is not retried; it propagates to
			// the caller. retryNum lives in the instance, and getOkHttpClient creates a new
			// interceptor for each request, so the count starts at zero for each send.
			while (!response.isSuccessful() && retryNum < maxRetry) {
				retryNum++;
				response.close();
				response = chain.proceed(request);
			}
			return response;
		}
	}

	private static class Message {
		public int count;
		public ArrayList<String> persons;
		public String literal;
		public String content;
	}
}
