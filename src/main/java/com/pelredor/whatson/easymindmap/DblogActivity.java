/*
 * Shows one dblog entry in a local HTML page inside a WebView and fills that page with data
 * fetched from the server. Two events must both happen before the page can be filled: the page
 * calls jsObject.ready(), and the "dblogs/<id>" request succeeds. Each event sets its own flag and
 * posts REQUEST_DBLOG to the handler. The handler calls set_params only when both flags are true,
 * so whichever event comes second triggers the fill. The loading dialog shown when the request
 * starts is closed when the page reports its content ready, or when the request fails or returns
 * JSON that cannot be parsed.
 */
package com.pelredor.whatson.easymindmap;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pelredor.whatson.easymindmap.dialog.DialogLoading;
import com.pelredor.whatson.easymindmap.models.Dbg;
import com.pelredor.whatson.easymindmap.utils.StringTools;
import com.pelredor.whatson.easymindmap.utils.WebUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class DblogActivity extends BaseFragmentActivity implements
		WebUtils.RequestCallback {
	private WebView wv;
	private Handler handler;
	private int dblog_id;
	private int user_id;
	private Dbg.DbgBean dblog;
	private boolean is_document_ready;
	private boolean is_data_ready;
	private DialogLoading dialogLoading;
	public static final int REQUEST_DBLOG = 100;
	public static final int REQUEST_LOAD_DBLOG_CONTENT = 109;
	public static final int DISMISS_LOADING = 233;
	private String search_tags;
	String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setDisplayShowHomeEnabled(false); // Remove Application's icon
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayUseLogoEnabled(false);
			ab.setHomeButtonEnabled(true);
			ab.setIcon(R.drawable.logo48);
			ab.setTitle(R.string.page_title_view_pelredor);
		}

		// A missing extra gives -1. If either id is -1, onCreate returns before the handler and
		// layout are set up, so nothing loads and the screen stays blank.
		dblog_id = getIntent().getIntExtra("dblog_id", -1);
		user_id = app.getInt(R.string.key_user_id);
		if (dblog_id == -1 || user_id == -1) {
			return;
		}

		// The handler is created on the main thread, so the WebView and dialog calls it makes run
		// there, even when the message was posted from a JavaScript or network callback.
		handler = new Handler() {
			@SuppressLint("DefaultLocale")
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				int qiniu_id;
				switch (msg.what) {
				case REQUEST_DBLOG:
					// Example: the page is ready first, but is_data_ready is still false, so that
					// message does nothing; the later success callback posts again and this time
					// both flags are true.
					if (is_document_ready && is_data_ready) {
						// When forwardable_id is -1, _id is passed instead. The same test is sent
						// as a boolean further down in the call.
						if (dblog.dblog_bean.forwardable_id == -1) {
							qiniu_id = dblog.dblog_bean._id;
						} else {
							qiniu_id = dblog.dblog_bean.forwardable_id;
						}
						String s = StringTools
								.list2string(dblog.dblog_bean.tags);
						try {
							// Tag text and search tags are Base64-encoded with NO_WRAP, which
							// yields no quotes or line breaks, so the value cannot end the quoted
							// JS string early.
							String tags_string = Base64.encodeToString(
									s.getBytes("utf-8"), Base64.NO_WRAP);
							// The arguments are: id, have_content, tags, nick name, created_at,
							// forwarded flag, hidden, search tags. Numbers and booleans are
							// inserted bare; the three strings are quoted. search_tags turns into
							// an empty string when null.
							String command = "javascript:set_params("
									+ qiniu_id + "," + dblog.dblog_bean.have_content
									+ ",\"" + tags_string 
									+ "\",\"" + escapeJs(dblog.dblog_bean.user_info_bean.nick_name)
									+ "\"," + dblog.dblog_bean.created_at
									+ ","
									+ (dblog.dblog_bean.forwardable_id != -1)
									+ "," + dblog.dblog_bean.hidden + ",\""
									+ (search_tags == null ? "" : Base64.encodeToString(search_tags.getBytes("utf-8"), Base64.NO_WRAP))
									+ "\")";
							wv.loadUrl(command);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					break;
				case DISMISS_LOADING:
					if (dialogLoading != null) {
						dialogLoading.dismissAllowingStateLoss();
					}
					break;
				}
			}
		};
		setContentView(R.layout.activity_dblog);
		wv = (WebView) findViewById(R.id.wv);
		wv.getSettings().setDefaultTextEncodingName("utf-8");
		wv.getSettings().setUseWideViewPort(false);
		wv.getSettings().setJavaScriptEnabled(true);
		// Exposes JsObject to the page as window.jsObject, which is how the page signals readiness
		// and asks for images to be opened.
		wv.addJavascriptInterface(new JsObject(), "jsObject");
		wv.setWebChromeClient(new WebChromeClient() {

		});
		// The request starts right after the page begins loading. Their completion order does not
		// matter because of the two ready flags.
		wv.loadUrl("file:///android_asset/dblog.html");

		loadDblogBasicInfo();
	}

	/** Escapes a value for use inside a double-quoted JavaScript string literal. */
	private static String escapeJs(String value) {
		if (value == null)
			return null;
		// Backslashes are doubled first, so the backslashes added by the later replacements are
		// not doubled again. Example: a"b becomes a\"b.
		return value.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	private void loadDblogBasicInfo() {
		WebUtils.Request_params params = new WebUtils.Request_params();
		params.method = "get";
		params.request_code = REQUEST_DBLOG;
		params.url = "dblogs/" + dblog_id;
		params.api = "rapi";
		WebUtils.getInstance(this).sendRequest(params, this);
		// The dialog instance is created once and then reused if this method runs again.
		if (dialogLoading == null)
			dialogLoading = new DialogLoading();
		dialogLoading.show(fm, "");
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: // app icon in action bar clicked, go home
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The page's JavaScript calls these methods off the UI thread, so they only set state or post
	 * messages to the handler.
	 */
	public final class JsObject {
		@JavascriptInterface
		public void ready() {
			is_document_ready = true;
			handler.sendEmptyMessage(REQUEST_DBLOG);
		}
		@JavascriptInterface
		public void dblogContentReady(String content) {
			// Only closes the loading dialog; the content attached as obj is not read by the
			// DISMISS_LOADING case.
			Message msg = handler.obtainMessage();
			msg.obj = content;
			msg.what = DISMISS_LOADING;
			msg.sendToTarget();
		}
		@JavascriptInterface
		public void openImage(String url) {
			if (!TextUtils.isEmpty(url) && (url.contains("http://") || url.contains("https://"))) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				intent.setData(Uri.parse(url));
				startActivity(intent);
			}
		}
	}

	@Override
	public boolean requsetOnSuccess(Call call, String result, String api,
			int request_code) throws IOException {
		boolean success = true;
		// The message is obtained up front, but it is sent only in the parse-failure branch and
		// the content branch.
		Message msg = handler.obtainMessage();
		switch (request_code) {
		case REQUEST_DBLOG:
			try {
				JSONObject json = new JSONObject(result);
				dblog = Dbg.json2bean(json);
				is_data_ready = true;
				// A separate empty message is posted, so the fill waits on the same both-flags
				// check as ready().
				handler.sendEmptyMessage(REQUEST_DBLOG);
			} catch (JSONException e) {
				e.printStackTrace();
				msg.what = DISMISS_LOADING;
				msg.sendToTarget();
				// Returns false to the caller only when the response body cannot be parsed into a
				// dblog.
				success = false;
			}
			break;
		case REQUEST_LOAD_DBLOG_CONTENT:
			msg.what = request_code;
			msg.obj = result;
			msg.sendToTarget();
			break;
		}
		return success;
	}

	/**
	 * Any network failure only closes the loading dialog; the page stays unfilled.
	 */
	@Override
	public boolean requestOnError(Call call, IOException e) {
		Message msg = handler.obtainMessage();
		msg.what = DISMISS_LOADING;
		msg.sendToTarget();
		return false;
	}

}
