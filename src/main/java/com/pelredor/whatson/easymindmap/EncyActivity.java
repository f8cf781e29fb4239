/*
 * Lets the user type a term, fetch its article from one of several encyclopedia sites, and open
 * the fetched text as a mind map. The chosen source is stored as an index in the key_prefer_ency
 * preference. That index selects both the label from ency_sources and which crawler runs. A search
 * checks the network and the text, URL-encodes the term, and starts an async crawler. The crawler
 * reports back through onCrawling, onFinished and onError. A non-empty result opens
 * GraphTreeActivity. For source 0 only, an empty result that comes with alternative meanings shows
 * a picker, and picking one crawls the chosen link.
 */
package com.pelredor.whatson.easymindmap;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelredor.whatson.easymindmap.dialog.DialogLoading;
import com.pelredor.whatson.easymindmap.interfaces.Crawller;
import com.pelredor.whatson.easymindmap.utils.AsyncBaidu;
import com.pelredor.whatson.easymindmap.utils.AsyncBaike;
import com.pelredor.whatson.easymindmap.utils.AsyncWiki;
import com.pelredor.whatson.easymindmap.utils.Utils;
import com.pelredor.whatson.easymindmap.utils.WebUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EncyActivity extends BaseFragmentActivity implements
		TextView.OnEditorActionListener, Crawller {

	EditText et_search;
	TextView tv_tl;
	ArrayAdapter<String> searchAdapter;
	/**
	 * The order of these labels must match the index branches in onEditorAction, where 0 to 3 each
	 * map to one site.
	 */
	String[] ency_sources;
	int current_ency;
	DialogLoading dialogLoading;
	ImageView iv_del;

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
			ab.setTitle(R.string.page_title_ency);
		}

		// Reassigns app as the application context.
		app = (App) getApplicationContext();
		ency_sources = getResources().getStringArray(R.array.ency_sources);
		current_ency = app.getInt(R.string.key_prefer_ency);
		setContentView(R.layout.activity_ency);
		setView();
	}

	private void setView() {
		iv_del = (ImageView) findViewById(R.id.iv_del);
		setSvg(R.id.iv_del, R.raw.btn_del_gray);
		
		et_search = (EditText) findViewById(R.id.et_search);
		et_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		et_search.setOnEditorActionListener(this);

		tv_tl = (TextView) findViewById(R.id.tv_tl);
		setEncyText();

		setSvg(R.id.iv_settings, R.raw.arrow_down);
	}

	private void setEncyText() {
		// Rereads the preference so the label always matches the stored value. The stored value
		// must be a valid index into ency_sources.
		current_ency = app.getInt(R.string.key_prefer_ency);
		String s = getString(R.string.attach_current_encyclopedia)
				+ ency_sources[current_ency];
		tv_tl.setText(s);
	}

	/**
	 * Network is checked first, and only that failure shows a tip. Empty or whitespace-only text
	 * fails with no message.
	 */
	private boolean isValid() {
		boolean valid = false;
		if (!WebUtils.isNetworkAvailable(this)) {
			app.Tip(R.string.feedback_no_network);
		} else {
			String str = et_search.getEditableText().toString();
			if (str != null && !str.trim().equals("")) {
				valid = true;
			}
		}
		return valid;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.iv_settings:
			selectSource();
			break;
		case R.id.iv_del:
			if (et_search != null) {
				// Clears the search field; the selected source is unchanged.
				et_search.setText("");
			}
			break;
		}
	}

	/**
	 * The dialog preselects the current source. A pick is saved right away and updates the label,
	 * but does not rerun the search.
	 */
	private void selectSource() {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.dialog_title_source))
				.setSingleChoiceItems(ency_sources, current_ency,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								current_ency = which;
								app.setInt(R.string.key_prefer_ency,
										current_ency);
								setEncyText();
								dialog.dismiss();
							}
						}).show();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the search IME action is handled. Returning false leaves the event unconsumed, so
		// the default editor handling still runs.
		if (actionId == EditorInfo.IME_ACTION_SEARCH && isValid()) {
			String raw = et_search.getEditableText().toString().trim();
			try {
				// UTF-8 URL encoding, with %20 for a space as a URL path needs, turns "hello world"
				// into "hello%20world". If encoding fails, the trimmed text is used as it is.
				raw = URLEncoder.encode(raw, "utf-8").replace("+", "%20");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Indexes 2 and 3 both use AsyncWiki and differ only in the language host. Any index
			// outside 0 to 3 starts no crawl.
			if (current_ency == 0) { // baidu baike
				String url = "http://baike.baidu.com/search/word?word=" + raw;
				AsyncBaidu acr = new AsyncBaidu(this);
				acr.execute(url);
			} else if (current_ency == 1) { // hudong baike
				String url = "http://www.baike.com/wiki/" + raw;
				AsyncBaike abk = new AsyncBaike(this);
				abk.execute(url);
			} else if (current_ency == 2) { // chinese wiki
				String url = "http://zh.wikipedia.org/wiki/" + raw;
				AsyncWiki awk = new AsyncWiki(this);
				awk.execute(url);
			} else if (current_ency == 3) { // english wiki
				String url = "http://en.wikipedia.org/wiki/" + raw;
				AsyncWiki awk = new AsyncWiki(this);
				awk.execute(url);
			}
		}
		return false;
	}

	@Override
	public void onCrawling() {
		// The dialog is created once and then reused for later crawls, including the follow-up
		// crawl started from the meanings picker.
		if (dialogLoading == null)
			dialogLoading = new DialogLoading();
		dialogLoading.show(fm, "DialogLoading");
	}

	/**
	 * opstrs and links are parallel arrays: choosing opstrs[which] crawls links[which], and that
	 * crawl calls back into this method again.
	 */
	@Override
	public void onFinished(final String cont, final String[] opstrs,
			final String[] links) {
		if (dialogLoading != null)
			dialogLoading.dismissAllowingStateLoss();
		// Emptiness is tested after Utils.formatCont, so content that formats to "" counts as no
		// result.
		final String s = Utils.formatCont(cont);
		if (current_ency == 0) {
			if (s.equals("")) {
				if (opstrs != null) {
					new AlertDialog.Builder(this)
							.setTitle(
									getString(R.string.dialog_title_multi_sensens))
							.setSingleChoiceItems(opstrs, 0,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											AsyncBaidu acr = new AsyncBaidu(
													EncyActivity.this);
											acr.execute(links[which]);
											dialog.dismiss();

										}
									}).show();
					// Returns so that no map opens until the chosen meaning has been crawled.
					return;
				} else {
					app.Tip(R.string.feedback_no_recommend_frame);
					return;
				}
			}
		} else {
			if (s.equals("")) {
				app.Tip(R.string.feedback_no_recommend_frame);
				return;
			}
		}

		// The title is taken from the search field when the result arrives, so it reflects the
		// field's text at that moment.
		Intent pageIntent = new Intent(this, GraphTreeActivity.class);
		Bundle b = new Bundle();
		b.putBoolean("encyclopedia", true);
		b.putString("cont", s);
		b.putString("title", et_search.getEditableText().toString().trim());
		pageIntent.putExtras(b);
		startActivity(pageIntent);
	}

	@Override
	public void onError() {
		if (dialogLoading != null)
			dialogLoading.dismissAllowingStateLoss();
		// Shows the same tip as an empty result.
		app.Tip(R.string.feedback_no_recommend_frame);
	}
}
