package com.pelredor.whatson.easymindmap.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelredor.whatson.easymindmap.R;

/**
 * 一行一个字符串（链接或选项名）
 */
public class UrlsAdapter extends ArrayAdapter<String> {

	Context ctx;
	LayoutInflater inflater;

	public UrlsAdapter(Context context, String[] objects) {
		super(context, 0, objects);
		ctx = context;
		inflater = ((Activity) ctx).getLayoutInflater();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_url, null);
			viewHolder.tv_url = (TextView) convertView.findViewById(R.id.tv_url);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.tv_url.setText(getItem(position));
		return convertView;
	}

	private static class ViewHolder {
		TextView tv_url;
	}
}
