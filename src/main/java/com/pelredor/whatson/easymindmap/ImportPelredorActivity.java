/*
 * Builds a screen that lists TagObj rows, with previous-page and next-page buttons framing the
 * list as its header and footer. onCreate sets up the action bar, the database handle and an
 * adapter over arr, then calls setView to build the list chrome.
 */
package com.pelredor.whatson.easymindmap;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelredor.whatson.easymindmap.adapter.TagImportAdapter;
import com.pelredor.whatson.easymindmap.db.DBManager;
import com.pelredor.whatson.easymindmap.dialog.DialogLoading;

import java.util.ArrayList;

public class ImportPelredorActivity extends BaseFragmentActivity {

	public static final String TAG = "importFiles";
	private static final int IMPORTMAP = 1;
	private static final int SELECT_ALL = 0;

	ListView lv_file;
	TagImportAdapter adapter;
	ArrayList<TagObj> arr;
	TextView btn_pre, btn_next;
	DialogLoading dialogLoading;
	int page = 0;

	Handler handler;
	boolean isToSelectAll;
	DBManager db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayUseLogoEnabled(false);
			ab.setHomeButtonEnabled(true);
			ab.setIcon(R.drawable.logo48);
			ab.setTitle(R.string.page_import_pelredor);
		}
		setContentView(R.layout.activity_import_pelredor);
		arr = new ArrayList<TagObj>();
		db = DBManager.getInstance();
		adapter = new TagImportAdapter(this, arr);
		setView();
	}

	private void setView() {
		lv_file = (ListView) findViewById(R.id.lv_files);
		// The same layout is inflated twice because a view can belong to only one parent. btn_pre
		// and btn_next therefore share the id btn_page, and the click listener must tell them
		// apart by reference, not by id.
		View header = LayoutInflater.from(this).inflate(
				R.layout.header_and_footer_page, null);
		btn_pre = (TextView) header.findViewById(R.id.btn_page);
		btn_pre.setText(R.string.btn_pre_page);
		btn_pre.setOnClickListener(this);
		View footer = LayoutInflater.from(this).inflate(
				R.layout.header_and_footer_page, null);
		btn_next = (TextView) footer.findViewById(R.id.btn_page);
		btn_next.setText(R.string.btn_next_page);
		btn_next.setOnClickListener(this);
		// On older platforms, header and footer views must be added before an adapter is set on
		// the list.
		lv_file.addHeaderView(header);
		lv_file.addFooterView(footer);
		lv_file.setAdapter(adapter);
	}

	private void getData() {

	}

	/**
	 * isCheck holds the row's selection state.
	 */
	public static class TagObj {
		public String tid;
		public String tags;
		public boolean isCheck;
	}

}
