package com.pelredor.whatson.easymindmap.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.pelredor.whatson.easymindmap.R;

/**
 * 节点图选择：每格一个节点图片，位置即 Constant.nodesRes 的下标
 */
public class NodeGraphAdapter extends ArrayAdapter<Integer> {

	Context ctx;
	LayoutInflater inflater;

	public NodeGraphAdapter(Context context, Integer[] objects) {
		super(context, 0, objects);
		ctx = context;
		inflater = ((Activity) ctx).getLayoutInflater();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_node_graph, null);
			viewHolder.iv_node = (ImageView) convertView.findViewById(R.id.iv_node);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.iv_node.setImageResource(getItem(position));
		return convertView;
	}

	private static class ViewHolder {
		ImageView iv_node;
	}
}
