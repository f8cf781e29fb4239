package com.pelredor.whatson.easymindmap.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.utils.Utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 侧边菜单：每行 {"title": 文字, "icon": raw 中的 svg}
 */
public class RootMenuAdapter extends ArrayAdapter<JSONObject> {

	Context ctx;
	LayoutInflater inflater;

	public RootMenuAdapter(Context context, List<JSONObject> objects) {
		super(context, 0, objects);
		ctx = context;
		inflater = ((Activity) ctx).getLayoutInflater();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_root_menu, null);
			viewHolder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		setData(viewHolder, position);
		return convertView;
	}

	private void setData(ViewHolder viewHolder, int position) {
		JSONObject json = getItem(position);
		try {
			viewHolder.tv_title.setText(json.getString("title"));
			Utils.parseSvg(json.getInt("icon"), viewHolder.iv_icon, ctx);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static class ViewHolder {
		ImageView iv_icon;
		TextView tv_title;
	}
}
