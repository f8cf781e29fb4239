/*
 * Shows every stored tag as a comma-separated run of clickable coloured spans inside one TextView.
 * Tapping a tag opens SearchActivity with that tag under the "tag" extra. A toast replaces the
 * list when there are no tags.
 */
package com.pelredor.whatson.easymindmap;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelredor.whatson.easymindmap.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * page for tags display,after click tags user will be redirected to SearchActivity to display search result.
 */
public class TagsActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener{
	/**
	 * Colours used in turn, one per tag, by the tag's index modulo the array length.
	 */
	int[] colorRes = {R.color.MidGreen1,R.color.MidGreen2,R.color.BarGreen};
	/**
	 * List that onItemClick reads the clicked tag from.
	 */
	ArrayList<JSONObject> arr = new ArrayList<JSONObject>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = getActionBar();
		if (ab != null){
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayUseLogoEnabled(false);
			ab.setHomeButtonEnabled(true);
			ab.setIcon(R.drawable.logo48);
			ab.setTitle(R.string.page_title_tags);
		}
		setContentView(R.layout.activity_tags);
		setView();
	}

	private void setView() {
		TextView tv_tags = (TextView)findViewById(R.id.tv_tags);
		tv_tags.setText("");
		ArrayList<String> tags = Utils.getAllTags();
		int len = tags.size();
		if(len == 0){
			Utils.getInstance().makeToast(R.string.feedback_no_tags_yet);
		}else{
			int count = 0;
			for( String s:tags ){
				// Each tag is padded with a space on both sides, so s.length()+2 spans the whole
				// string, padding included.
				SpannableString sp = new SpannableString(" "+s+" ");
				sp.setSpan(new NoLineClickSpan(s), 0, s.length()+2, 
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				sp.setSpan(new ForegroundColorSpan(getResources().getColor(colorRes[count%colorRes.length])), 
						0, s.length()+2, 
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The first tag replaces the empty text, and later tags are appended after a
				// comma.
				if( tv_tags.getText().toString().trim().equals("") ){
					tv_tags.setText(sp);
				}else{
					tv_tags.append(",");
					tv_tags.append(sp);
				}
				// The link movement method is what lets the ClickableSpans receive taps.
				tv_tags.setMovementMethod(LinkMovementMethod.getInstance());
				count++;
			}

		}
	}

	/**
	 * Span that remembers its tag, draws in the link colour without an underline, and starts a
	 * search when tapped.
	 */
	private class NoLineClickSpan extends ClickableSpan{
		String text;

		public NoLineClickSpan(String text){
			super();
			this.text = text;
		}

		@Override
		public void updateDrawState(TextPaint ds){
			ds.setColor(ds.linkColor);
			ds.setUnderlineText(false);
		}

		@Override
		public void onClick(View widget){
			Log.e("",text);
			processHyperLinkClick(text);
		}
	}
	private void processHyperLinkClick(String tag) {
		Intent intent = new Intent(this,SearchActivity.class);
		Bundle args = new Bundle();
		args.putString("tag", tag);
		intent.putExtras(args);
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// Takes the "tag" field of the entry at the clicked position. A missing field only
			// prints the exception.
			JSONObject json = arr.get(position);
			Intent intent = new Intent(this,SearchActivity.class);
			Bundle args = new Bundle();
			args.putString("tag", json.getString("tag"));
			intent.putExtras(args);
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
