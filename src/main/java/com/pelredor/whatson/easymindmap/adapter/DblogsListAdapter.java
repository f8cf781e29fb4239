/*
 * Lists DblogItemBean entries, showing each entry's tags, its digest with all whitespace removed,
 * and a select icon. Taps on the row and on the icon become messages to the supplied Handler. The
 * message's what is SearchPelredorActivity.VIEW or SELECT and arg1 is the row position, so the
 * handler decides what each action does.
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
import com.pelredor.whatson.easymindmap.SearchPelredorActivity;
import com.pelredor.whatson.easymindmap.models.DblogItem;
import com.pelredor.whatson.easymindmap.utils.StringTools;

import java.util.List;

public class DblogsListAdapter extends ArrayAdapter<DblogItem.DblogItemBean>{

	Context ctx;
	LayoutInflater inflater;
	Handler handler;
	
	Drawable d_select;
	
	public DblogsListAdapter(Context context, List<DblogItem.DblogItemBean> objects, Handler h) {
		super(context, 0, objects);
		this.ctx = context; 
		// Throws ClassCastException unless the context is an Activity.
		inflater = ((Activity) this.ctx).getLayoutInflater();
		this.handler = h;
		// The icon is parsed once here, and the same Drawable instance is set on every row's
		// select icon.
		SVG svg = SVGParser.getSVGFromResource(ctx.getResources(), R.raw.select_tag);
		d_select = svg.createPictureDrawable();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_pelredor, null);
			viewHolder.tv_tag = (TextView)convertView.findViewById(R.id.tv_tag);
			viewHolder.tv_cont = (TextView)convertView.findViewById(R.id.tv_cont);
			viewHolder.iv_select = (ImageView)convertView.findViewById(R.id.iv_check);
			viewHolder.ll_pelredor = convertView.findViewById(R.id.ll_pelredor);
			
			final ViewHolder holder = viewHolder;
			viewHolder.ll_pelredor.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {	
					Message msg = handler.obtainMessage();
					msg.what = SearchPelredorActivity.VIEW;
					// The position comes from the tag that setData rewrites on each bind, so
					// listeners created once for a recycled row still report the row it now shows.
					msg.arg1 = (Integer)holder.ll_pelredor.getTag();
					handler.sendMessage(msg);
				}	
			});
			viewHolder.iv_select.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Message msg = handler.obtainMessage();
					msg.what = SearchPelredorActivity.SELECT;
					msg.arg1 = (Integer)holder.iv_select.getTag();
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
		
		viewHolder.ll_pelredor.setTag(position);
		viewHolder.iv_select.setTag(position);
		
		DblogItem.DblogItemBean dblog = getItem(position);
		
		viewHolder.tv_tag.setText(StringTools.list2string(dblog.tags));
		// Removes every run of whitespace, line breaks included, so "a b\nc" becomes "abc".
		viewHolder.tv_cont.setText(dblog.digest.replaceAll("[\\s\\n]+", ""));
		
		// Uses a software layer so the shared Picture-backed drawable is rendered on canvases that
		// would skip pictures under hardware acceleration.
		viewHolder.iv_select.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		viewHolder.iv_select.setImageDrawable(d_select);

	}
	
	private static class ViewHolder{
		TextView tv_tag;
		TextView tv_cont;
		View ll_pelredor;
		ImageView iv_select;
	}
}
