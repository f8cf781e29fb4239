package com.pelredor.whatson.easymindmap.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelredor.whatson.easymindmap.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配色列表：每行 {"name": 名称, "color": "#rrggbb"}，最后一行（恢复默认）颜色为空
 */
public class ColorSetAdapter extends ArrayAdapter<JSONObject> {

	Context ctx;
	LayoutInflater inflater;

	public ColorSetAdapter(Context context, List<JSONObject> objects) {
		super(context, 0, objects);
		ctx = context;
		inflater = ((Activity) ctx).getLayoutInflater();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_color_set, null);
			viewHolder.tv_item = (TextView) convertView.findViewById(R.id.tv_item);
			viewHolder.v_color = convertView.findViewById(R.id.v_color);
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
			viewHolder.tv_item.setText(json.getString("name"));
			String color = json.getString("color");
			if (color.equals("")) {
				viewHolder.v_color.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.v_color.setVisibility(View.VISIBLE);
				viewHolder.v_color.setBackgroundColor(Color.parseColor(color));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static class ViewHolder {
		TextView tv_item;
		View v_color;
	}
}
