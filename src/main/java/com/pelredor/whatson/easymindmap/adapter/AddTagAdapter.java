/*
 * Binds a list of JSON tag entries to numbered rows, each with a delete icon. Tapping the icon
 * does not change the list here. It posts a message to the Handler given at construction, with
 * what set to DialogEditTags.DEL and arg1 set to the row position, and leaves removal and refresh
 * to that handler.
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

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;
import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.dialog.DialogEditTags;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddTagAdapter extends ArrayAdapter<JSONObject> {

	Context ctx;
	LayoutInflater inflater;
	Handler handler;
	
	public AddTagAdapter(Context context, List<JSONObject> objects, Handler h) {
		super(context, 0, objects);
		this.ctx = context;
		// The context must be an Activity; any other Context makes this cast throw
		// ClassCastException.
		inflater = ((Activity)ctx).getLayoutInflater();
		handler = h;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_tag, null);
			viewHolder.tv_item = (TextView)convertView.findViewById(R.id.tv_item);
			viewHolder.iv_del = (ImageView)convertView.findViewById(R.id.iv_del);
			viewHolder.tv_item.setTag(position);
			viewHolder.iv_del.setTag(position);
			final ViewHolder holder = viewHolder; 
			viewHolder.iv_del.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {	
					// ask the handler to delete the item at this position
					Message msg = handler.obtainMessage();
					msg.what = DialogEditTags.DEL;
					// The position is read from the tag at click time rather than captured,
					// because setData rewrites the tag on each bind and a recycled row must report
					// the position it now shows.
					msg.arg1 = (Integer)holder.iv_del.getTag();
					handler.sendMessage(msg);
				}	
			});
			convertView.setTag(viewHolder);
		} 
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		setData(viewHolder, position);
			
		return convertView;
	}	
	
	private void setData(ViewHolder viewHolder, int position){
		
		JSONObject item = this.getItem(position);
		try {
			// Strips every '#' from the item string and numbers rows from one, so position 0
			// holding "#work" shows "1. work".
			String temp = item.getString("item").replaceAll("#", "");
			viewHolder.tv_item.setText(position + 1 + ". " + temp);
		} 
		catch (JSONException e) {
			// A missing item key is only logged, and the row keeps whatever text it showed before.
			e.printStackTrace();
		}
		SVG svg = SVGParser.getSVGFromResource(ctx.getResources(), R.raw.btn_del_item);	
		Drawable d = svg.createPictureDrawable();	
		// Uses a software layer so the Picture-backed drawable from the SVG is drawn, since
		// hardware-accelerated canvases on some API levels do not render pictures.
		viewHolder.iv_del.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		viewHolder.iv_del.setImageDrawable(d);
		viewHolder.iv_del.setTag(position);
	}
	
	private static class ViewHolder{
		TextView tv_item;
		ImageView iv_del;
	}
}
