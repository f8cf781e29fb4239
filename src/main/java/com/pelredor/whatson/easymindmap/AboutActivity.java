/*
 * Shows the about page bundled in the app's assets in a WebView, with JavaScript on and
 * wide-viewport layout off.
 */
package com.pelredor.whatson.easymindmap;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

@SuppressLint("SetJavaScriptEnabled")
public class AboutActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		WebView wv = (WebView) findViewById(R.id.wv);
		
		wv.getSettings().setDefaultTextEncodingName("utf-8");
		wv.getSettings().setUseWideViewPort(false);
		wv.getSettings().setJavaScriptEnabled(true);
		// The page is read from the APK's asset folder, so it shows without any network request.
		wv.loadUrl("file:///android_asset/about.html");
	}

}
