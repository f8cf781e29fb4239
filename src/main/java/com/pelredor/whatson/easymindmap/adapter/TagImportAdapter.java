package com.pelredor.whatson.easymindmap.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelredor.whatson.easymindmap.ImportPelredorActivity;
import com.pelredor.whatson.easymindmap.R;

import java.util.List;

/**
 * 待导入的标签列表：标签文字与勾选状态
 */
public class TagImportAdapter extends ArrayAdapter<ImportPelredorActivity.TagObj> {

	Context ctx;
	LayoutInflater inflater;

	public TagImportAdapter(Context context, List<ImportPelredorActivity.TagObj> objects) {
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
			viewHolder.tv_tags = (TextView) convertView.findViewById(R.id.tv_file);
			viewHolder.cb_tag = (CheckBox) convertView.findViewById(R.id.cb_file);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		ImportPelredorActivity.TagObj tag = getItem(position);
		viewHolder.tv_tags.setText(tag.tags);
		viewHolder.cb_tag.setChecked(tag.isCheck);
		return convertView;
	}

	private static class ViewHolder {
		TextView tv_tags;
		CheckBox cb_tag;
	}
}
