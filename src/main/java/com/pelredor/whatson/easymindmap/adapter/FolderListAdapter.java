/*
 * Binds folder records to rows in one of two layouts chosen by isForSelect. The select layout
 * shows only the name. The full layout adds a lock icon plus map, star and reminder counts with
 * their icons. The SVGs are parsed once in the constructor and turned into fresh drawables on each
 * bind. showAni plays a short fade on a row's name, and this adapter, acting as the animation
 * listener, calls AllFolders.enterFolder when the fade ends, so entering a folder waits for the
 * fade.
 */
package com.pelredor.whatson.easymindmap.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;
import com.pelredor.whatson.easymindmap.App;
import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.fragment.AllFolders;
import com.pelredor.whatson.easymindmap.utils.FoldersManager;

import java.util.List;

public class FolderListAdapter extends ArrayAdapter<FoldersManager.Folder> 
								implements Animation.AnimationListener{

	private Context ctx;
	AllFolders af;
	/**
	 * Fixed at construction, so every recycled view matches one layout and the ViewHolder fields
	 * that layout fills.
	 */
	boolean isForSelect;
	AlphaAnimation a_ani;
	
	App app;
	
	LayoutInflater inflater;

	String[] bgColors = new String[]{"#aa5e8b36", "#bb5e8b36", "#cc5e8b36",
			"#dd5e8b36"}, titleColors = new String[]{"#aa272714",
			"#bb272714", "#cc272714", "#dd272714"};
	int[] bgs = new int[]{R.drawable.bg_folder_01,
			R.drawable.bg_folder_02, R.drawable.bg_folder_03,
			R.drawable.bg_folder_04};

	SVG svglock, svgTotal, svgStar, svgRemind;
	
	public FolderListAdapter(Context context, List<FoldersManager.Folder> data,
			boolean isForSelect) {
		
		super(context, 0, data);
		// One animation shared by all rows fades from fully opaque to 10% alpha over 150 ms on an
		// overshoot curve. With fill turned off, the name returns to full opacity once the fade
		// ends.
		this.a_ani = new AlphaAnimation(1, 0.1f);
		ctx = context;
		this.app = (App)ctx.getApplicationContext();
		this.isForSelect = isForSelect;
		inflater = ((Activity) context).getLayoutInflater();

		this.svglock = SVGParser.getSVGFromResource(ctx.getResources(), R.raw.locked);
		
		svgTotal = SVGParser.getSVGFromResource(ctx.getResources(), R.raw.total_light);
		svgStar = SVGParser.getSVGFromResource(ctx.getResources(), R.raw.star_light);
		svgRemind = SVGParser.getSVGFromResource(ctx.getResources(), R.raw.alarm_hv_light);
		
		a_ani.setRepeatCount(0);
		a_ani.setDuration(150);
		a_ani.setInterpolator(new OvershootInterpolator());
		a_ani.setFillAfter(false); 
		a_ani.setFillBefore(false); 
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			if (!isForSelect) {
				convertView = inflater.inflate(R.layout.item_folder, null);
				viewHolder.ll_signs_cont = convertView.findViewById(R.id.ll_signs_cont);
				viewHolder.ll_root = convertView.findViewById(R.id.root);
				viewHolder.tv_total = (TextView) convertView.findViewById(R.id.tv_total);
				viewHolder.tv_remind = (TextView) convertView.findViewById(R.id.tv_remind);
				viewHolder.tv_star = (TextView) convertView.findViewById(R.id.tv_star);
				viewHolder.iv_lock = (ImageView) convertView.findViewById(R.id.iv);
				viewHolder.iv_star = (ImageView) convertView.findViewById(R.id.iv_star);
				viewHolder.iv_remind = (ImageView) convertView.findViewById(R.id.iv_remind);
				viewHolder.iv_total = (ImageView) convertView.findViewById(R.id.iv_total);
			} 
			else {
				// In select mode only tv_item is looked up and the other holder fields stay null,
				// which is why setData touches them only when isForSelect is false.
				convertView = inflater.inflate(
						R.layout.item_folder_for_select, null);
			}
			viewHolder.tv_item = (TextView) convertView.findViewById(R.id.tv_folder);
			convertView.setTag(viewHolder);
		} 
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		setData(position, viewHolder);

		return convertView;
	}

	public void showAni(int position, View convertView, AllFolders af){	
		// Only the first AllFolders passed is stored, and the listener is attached at that point.
		// Later calls keep using it even if a different AllFolders is passed.
		if(this.af==null){
			this.af = af;
			a_ani.setAnimationListener(this);
		}

		// convertView must be a row created by getView, so that its tag is a ViewHolder.
		ViewHolder viewHolder = (ViewHolder)convertView.getTag();
		viewHolder.tv_item.startAnimation(a_ani);
	}
	
	private void setData(int position, ViewHolder viewHolder) {
		
		FoldersManager.Folder folder = getItem(position);
		viewHolder.tv_item.setText(folder.name);

		if (!isForSelect) {
			// A non-empty password marks the folder as locked and shows the lock icon. password
			// must not be null, or the equals call throws.
			if(!folder.password.equals("")){
				viewHolder.iv_lock.setVisibility(View.VISIBLE);	
				viewHolder.iv_lock.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				viewHolder.iv_lock.setImageDrawable(svglock.createPictureDrawable());
			}
			else{
				// GONE hides the icon again on a recycled row that earlier showed a locked folder.
				viewHolder.iv_lock.setVisibility(View.GONE);
			}
			viewHolder.ll_signs_cont.setVisibility(View.VISIBLE);
			viewHolder.iv_total.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			viewHolder.iv_total.setImageDrawable(svgTotal.createPictureDrawable());
			
			viewHolder.iv_star.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			viewHolder.iv_star.setImageDrawable(svgStar.createPictureDrawable());
			
			viewHolder.iv_remind.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			viewHolder.iv_remind.setImageDrawable(svgRemind.createPictureDrawable());

			// Concatenating with "" turns the int counts into text; an int passed straight to
			// setText would be read as a string resource id.
			viewHolder.tv_total.setText("" + folder.maps_count);
			viewHolder.tv_star.setText("" + folder.stars_count);
			viewHolder.tv_remind.setText("" + folder.reminds_count);
			
			// Every row gets the first background, whatever its position.
			viewHolder.ll_root.setBackgroundResource(bgs[0]);
		}
	}

	private static class ViewHolder {
		TextView tv_remind,tv_total, tv_star, tv_item;
		ImageView iv_lock, iv_total, iv_star, iv_remind;
		View ll_root, ll_signs_cont;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Runs at the end of each showAni fade, so the folder opens only after its name has faded.
		// af is null until showAni has run once.
		if(this.af!=null){
			af.enterFolder();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}
}
