/*
 * Turns a list of JSON objects into rows that show their "tag" and "cont" text next to a selection
 * icon drawn from an SVG resource. Rows are recycled through a ViewHolder, and the click listeners
 * are attached once for each inflated row. The listeners read the position from the view tags that
 * setData refreshes, so a recycled row reports its current item. Tapping a row sends message what
 * 0 to the handler, and tapping the icon sends what 1, each with the position in arg1.
 */
package com.pelredor.whatson.easymindmap.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.larvalabs.svgandroid.SVGParser;
import com.pelredor.whatson.easymindmap.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TagListAdapter extends ArrayAdapter<JSONObject> {

	Context ctx;
	
	Handler handler;
	
	LayoutInflater inflater;
	Drawable d_select;
	
	public TagListAdapter(Context context, List<JSONObject> objects, Handler handler) {
		super(context, 0, objects);
		ctx = context;
		// The context must be an Activity; any other context makes this cast throw
		// ClassCastException.
		inflater = ((Activity) context).getLayoutInflater();
		this.handler = handler;
		// The SVG is parsed once, and every row shares the resulting drawable.
		d_select = SVGParser.getSVGFromResource(ctx.getResources(), R.raw.select_tag).createPictureDrawable();
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_pelredor, null);
			viewHolder.tv_tag = (TextView) convertView.findViewById(R.id.tv_tag);
			viewHolder.tv_cont = (TextView) convertView.findViewById(R.id.tv_cont);
			viewHolder.iv_select = (ImageView) convertView.findViewById(R.id.iv_check);
			viewHolder.ll_pelredor = convertView.findViewById(R.id.ll_pelredor);
			// A final copy of the holder lets the anonymous listeners reach its views.
			final ViewHolder holder = viewHolder;
			viewHolder.ll_pelredor.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Message msg = handler.obtainMessage();
					msg.what = 0;
					msg.arg1 = (Integer) holder.ll_pelredor.getTag();
					handler.sendMessage(msg);
				}
			});
			viewHolder.iv_select.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Message msg = handler.obtainMessage();
					msg.what = 1;
					msg.arg1 = (Integer) holder.iv_select.getTag();
					handler.sendMessage(msg);
				}
			});
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		setData(viewHolder, position);
		return convertView;
	}
	
	private void setData(ViewHolder viewHolder, int position) {
		// The position tags must be set here on every bind, because the listeners attached at
		// inflation read them when clicked.
		viewHolder.ll_pelredor.setTag(position);
		viewHolder.iv_select.setTag(position);
		JSONObject json = this.getItem(position);
		try {
			// A missing or null key empties that TextView, so a reused row shows none of its last item.
			if(json.has("tag") && !json.isNull("tag")) viewHolder.tv_tag.setText( json.getString("tag") ); else viewHolder.tv_tag.setText("");
			if(json.has("cont") && !json.isNull("cont")) viewHolder.tv_cont.setText( json.getString("cont") ); else viewHolder.tv_cont.setText("");
		} catch (JSONException e) { e.printStackTrace(); }
		// Picture drawables from SVGParser are drawn on a software layer, because
		// hardware-accelerated canvases on older Android versions do not draw Pictures.
		viewHolder.iv_select.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		viewHolder.iv_select.setImageDrawable(d_select);
		
	}
	
	private static class ViewHolder {
		View ll_pelredor;
		TextView tv_tag;
		TextView tv_cont;
		ImageView iv_select;
	}

}
