package com.pelredor.whatson.easymindmap.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelredor.whatson.easymindmap.ImportFileActivity;
import com.pelredor.whatson.easymindmap.R;

import java.util.List;

/**
 * 推送主题列表：fname 为主题名，isCheck 为是否订阅
 */
public class TopicAdapter extends ArrayAdapter<ImportFileActivity.FObj> {

	Context ctx;
	LayoutInflater inflater;

	public TopicAdapter(Context context, List<ImportFileActivity.FObj> objects) {
		super(context, 0, objects);
		ctx = context;
		inflater = ((Activity) ctx).getLayoutInflater();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_filelist, null);
			viewHolder.tv_topic = (TextView) convertView.findViewById(R.id.tv_file);
			viewHolder.cb_topic = (CheckBox) convertView.findViewById(R.id.cb_file);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		ImportFileActivity.FObj topic = getItem(position);
		viewHolder.tv_topic.setText(topic.fname);
		viewHolder.cb_topic.setChecked(topic.isCheck);
		return convertView;
	}

	private static class ViewHolder {
		TextView tv_topic;
		CheckBox cb_topic;
	}
}
