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
 * 待导入文件列表：文件名与勾选状态，点击由列表的 OnItemClickListener 处理
 */
public class FileListAdapter extends ArrayAdapter<ImportFileActivity.FObj> {

	Context ctx;
	LayoutInflater inflater;

	@SuppressWarnings("unchecked")
	public FileListAdapter(Context context, List<? extends ImportFileActivity.FObj> objects) {
		super(context, 0, (List<ImportFileActivity.FObj>) objects);
		ctx = context;
		inflater = ((Activity) ctx).getLayoutInflater();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_filelist, null);
			viewHolder.tv_file = (TextView) convertView.findViewById(R.id.tv_file);
			viewHolder.cb_file = (CheckBox) convertView.findViewById(R.id.cb_file);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		ImportFileActivity.FObj fobj = getItem(position);
		viewHolder.tv_file.setText(fobj.fname);
		viewHolder.cb_file.setChecked(fobj.isCheck);
		return convertView;
	}

	private static class ViewHolder {
		TextView tv_file;
		CheckBox cb_file;
	}
}
