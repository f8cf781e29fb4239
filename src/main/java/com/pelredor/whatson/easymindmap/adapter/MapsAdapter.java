/*
 * Binds a list of EMap records to grid rows built from item_map_gv, each showing a MiniMapView
 * preview, a title and tags. Construction fixes one of two row modes. With isRemindActivity false,
 * rows show a bar of star, remind, upload, edit and delete icons; with it true, they show the
 * map's folder name instead. getView inflates and wires a row once and caches its views in a
 * ViewHolder, and setView rebinds that holder to a position on every call. Taps on any wired view
 * reach onClick, which reads the position stored in the view's tag and passes it to the registered
 * MapClickListener.
 */
package com.pelredor.whatson.easymindmap.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.models.EMap;
import com.pelredor.whatson.easymindmap.utils.MTimeUtils;
import com.pelredor.whatson.easymindmap.utils.StringTools;
import com.pelredor.whatson.easymindmap.utils.Utils;
import com.pelredor.whatson.easymindmap.view.MiniMapView;

import java.util.ArrayList;

public class MapsAdapter extends ArrayAdapter<EMap> implements View.OnClickListener {

    /**
     * Caches a row's child views so recycled rows skip findViewById; fields belonging to the mode
     * not chosen at construction stay null.
     */
    public static class ViewHolder {
        public MiniMapView mmv;
        public TextView tv_tags;
        public TextView tv_title;
        public TextView tv_folder_name;
        public ImageView iv_star;
        public ImageView iv_remind;
        public ImageView iv_del;
        public ImageView iv_edit;
        public ImageView iv_upload;
        public View barCont;
        public View fdCont;
    }

    /**
     * Each callback receives the adapter position of the tapped row, taken from the view tag that
     * setView writes, not a map id.
     */
    public interface MapClickListener {
        public void onStarClicked(int index);
        public void onRemindClicked(int index);
        public void onMapClicked(int index);
        public void onUploadClicked(int index);
        public void onEditClicked(int index);
        public void onDelClicked(int index);
        public void onFolderNameClicked(int index);
    }

    /**
     * These icons are loaded once in the constructor and shared by every row, so setView only
     * swaps references.
     */
    private Drawable d_tag;
    private Drawable d_remind_in_the_future;
    private Drawable d_remind_at_today;
    private Drawable d_remind_no;
    private Drawable d_star_solid;
    private Drawable d_star_hollow;
    
    private Context ctx;
    /**
     * Set only in the constructor and read both when a row is built and when it is bound, so the
     * two always agree on which holder fields exist.
     */
    private boolean isRemindActivity;
    /**
     * Optional; while it is null, onClick drops every tap.
     */
    private MapClickListener mapClickListener;

    /**
     * Dispatches on the tapped view's id. The tag is the Integer position written by setView, so
     * the cast holds for each listed id. Title and mini map taps both go to onMapClicked, and
     * unlisted ids fall to the default and are ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_del:
                if (mapClickListener != null) {
                    mapClickListener.onDelClicked((Integer) view.getTag());
                }
                break;
            case R.id.iv_star:
                if (mapClickListener != null) {
                    mapClickListener.onStarClicked((Integer) view.getTag());
                }
                break;
            case R.id.iv_remind:
                if (mapClickListener != null) {
                    mapClickListener.onRemindClicked((Integer) view.getTag());
                }
                break;
            case R.id.tv_title:
            case R.id.mapview:
                if (mapClickListener != null) {
                    mapClickListener.onMapClicked((Integer) view.getTag());
                }
                break;
            case R.id.iv_edit:
                if (mapClickListener != null) {
                    mapClickListener.onEditClicked((Integer) view.getTag());
                }
                break;
            case R.id.iv_upload:
                if (mapClickListener != null) {
                    mapClickListener.onUploadClicked((Integer) view.getTag());
                }
                break;
            case R.id.tv_fdname:
                if (mapClickListener != null) {
                    mapClickListener.onFolderNameClicked((Integer) view.getTag());
                }
                break;
            default:
                break;
        }
    }

    public MapsAdapter(@NonNull Context context, @NonNull ArrayList<EMap> objects, boolean isRemindActivity) {
        super(context, 0, objects);
        ctx = context;
        this.isRemindActivity = isRemindActivity;
        d_tag = ctx.getResources().getDrawable(R.drawable.icon_tag);
        // setCompoundDrawables draws a drawable with the bounds it already has, so they are fixed
        // here at 24 by 24 pixels; with empty bounds the tag icon would not show.
        d_tag.setBounds(0, 0, 24, 24);

        d_remind_in_the_future = Utils.getDrawableFromSvg(R.raw.remind_in_the_future, ctx);
        d_remind_at_today = Utils.getDrawableFromSvg(R.raw.remind_at_today, ctx);
        d_remind_no = Utils.getDrawableFromSvg(R.raw.remind_no, ctx);

        d_star_solid = Utils.getDrawableFromSvg(R.raw.star, ctx);
        d_star_hollow = Utils.getDrawableFromSvg(R.raw.star_hollow, ctx);
    }

    /**
     * Can be replaced at any time; each tap reads the current field, so a new listener takes
     * effect from the next click.
     */
    public void setMapClickListener(MapClickListener mapClickListener) {
        this.mapClickListener = mapClickListener;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_map_gv, null);

            viewHolder.barCont = convertView.findViewById(R.id.ll_barCont);
            viewHolder.fdCont = convertView.findViewById(R.id.ll_fdname);
            viewHolder.tv_tags = (TextView) convertView.findViewById(R.id.tv_tags);
            viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            viewHolder.mmv = (MiniMapView) convertView.findViewById(R.id.mapview);

            // The mini map is clickable in both modes, while the title gets a listener only in the
            // non-remind branch below.
            viewHolder.mmv.setOnClickListener(this);

            // Non-remind rows show the control bar and hide the folder container. The icon views
            // are looked up and wired only here, so their holder fields stay null in remind mode.
            if (!isRemindActivity) {
                viewHolder.barCont.setVisibility(View.VISIBLE);
                viewHolder.fdCont.setVisibility(View.GONE);


                viewHolder.iv_star = (ImageView) convertView.findViewById(R.id.iv_star);
                viewHolder.iv_remind = (ImageView) convertView.findViewById(R.id.iv_remind);
                viewHolder.iv_upload = (ImageView) convertView.findViewById(R.id.iv_upload);
                viewHolder.iv_edit = (ImageView) convertView.findViewById(R.id.iv_edit);
                viewHolder.iv_del = (ImageView) convertView.findViewById(R.id.iv_del);

                viewHolder.tv_title.setOnClickListener(this);
                viewHolder.iv_star.setOnClickListener(this);
                // Each icon view is switched to a software layer once, when the row is created,
                // and recycled rows keep that setting.
                viewHolder.iv_star.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                viewHolder.iv_remind.setOnClickListener(this);
                viewHolder.iv_remind.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                viewHolder.iv_upload.setOnClickListener(this);
                viewHolder.iv_upload.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                // The upload, edit and delete images are the same for every map, so they are set
                // once at creation rather than in setView.
                viewHolder.iv_upload.setImageDrawable(Utils.getDrawableFromSvg(R.raw.upload, ctx));
                viewHolder.iv_edit.setOnClickListener(this);
                viewHolder.iv_edit.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                viewHolder.iv_edit.setImageDrawable(Utils.getDrawableFromSvg(R.raw.edit, ctx));
                viewHolder.iv_del.setOnClickListener(this);
                viewHolder.iv_del.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                viewHolder.iv_del.setImageDrawable(Utils.getDrawableFromSvg(R.raw.del, ctx));
            } else {
                // Remind rows hide the bar and show the folder name, whose tap goes to
                // onFolderNameClicked. The arrow image is static, so it is drawn only at creation.
                viewHolder.barCont.setVisibility(View.GONE);
                viewHolder.fdCont.setVisibility(View.VISIBLE);

                ImageView iv_arrow = (ImageView) convertView.findViewById(R.id.iv_arrow);
                Utils.parseSvg(R.raw.arrow_right_solid, iv_arrow, ctx);

                viewHolder.tv_folder_name = (TextView) convertView.findViewById(R.id.tv_fdname);

                viewHolder.tv_folder_name.setOnClickListener(this);
            }
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Runs for new and recycled rows alike, so all per-map content and tags are refreshed on
        // each call.
        setView(viewHolder, position);
        return convertView;
    }

    /**
     * Rewrites the position tag on every wired view because a recycled row may have served another
     * position and onClick trusts the tag. The null checks skip views that do not exist in this
     * mode.
     */
    private void setView(ViewHolder viewHolder, int position) {
        EMap map = getItem(position);

        if (viewHolder.mmv != null) {
            viewHolder.mmv.setTag(position);
        }

        if (viewHolder.tv_title != null) {
            viewHolder.tv_title.setTag(position);
        }

        if (viewHolder.iv_star != null) {
            viewHolder.iv_star.setTag(position);
        }

        if (viewHolder.iv_remind != null) {
            viewHolder.iv_remind.setTag(position);
        }

        if (viewHolder.iv_upload != null) {
            viewHolder.iv_upload.setTag(position);
        }

        if (viewHolder.iv_edit != null) {
            viewHolder.iv_edit.setTag(position);
        }

        if (viewHolder.iv_del != null) {
            viewHolder.iv_del.setTag(position);
        }

        if (viewHolder.tv_folder_name != null) {
            viewHolder.tv_folder_name.setTag(position);
        }

        // An empty tag list hides tv_tags with INVISIBLE rather than GONE, so the row keeps the
        // space. Two leading spaces separate the text from the icon drawn at its start.
        if (map.tags.size() != 0) {
            viewHolder.tv_tags.setVisibility(View.VISIBLE);
            viewHolder.tv_tags.setText("  " + StringTools.list2string(map.tags));
            viewHolder.tv_tags.setCompoundDrawables(d_tag, null, null, null);
        } else {
            viewHolder.tv_tags.setVisibility(View.INVISIBLE);
        }

        viewHolder.tv_title.setText(map.title);

        // Strips every ASCII and full-width exclamation mark, then splits on commas; for example,
        // "Plan!,Tasks" becomes {"Plan", "Tasks"}.
        String[] firstlevelStrs = map.first_level.replaceAll("[!！]", "").split(",");
        String xposStr = map.posx;
        String yposStr = map.posy;
        String timeStr = MTimeUtils.secondsToTimeStr(map.updated_at);
        // The x and y strings go through getFloats, so malformed coordinates throw here during
        // binding.
        viewHolder.mmv.drawMap(firstlevelStrs, getFloats(xposStr), getFloats(yposStr), timeStr);
        viewHolder.mmv.updateSize();

        if (!isRemindActivity) {

            // A remind value of 0 selects the no-reminder icon, 1 selects the future icon, and any
            // other value selects the today icon.
            if (map.remind == 0) {
                viewHolder.iv_remind.setImageDrawable(d_remind_no);
            } else if (map.remind == 1) {
                viewHolder.iv_remind.setImageDrawable(d_remind_in_the_future);
            } else {
                viewHolder.iv_remind.setImageDrawable(d_remind_at_today);
            }

            // Any nonzero star value shows the solid star.
            if (map.star == 0) {
                viewHolder.iv_star.setImageDrawable(d_star_hollow);
            } else {
                viewHolder.iv_star.setImageDrawable(d_star_solid);
            }
        } else {
            // Only remind rows set the folder name, because tv_folder_name is null in the other
            // mode.
            viewHolder.tv_folder_name.setText(map.folder);
        }
    }

    /**
     * Parses a comma-separated list; for example, "0.5,1.25" gives {0.5f, 1.25f}. split drops
     * trailing empty entries, but an empty string yields one empty element, which Float.parseFloat
     * rejects with NumberFormatException.
     */
    private float[] getFloats(String str) {
        String[] group = str.split(",");
        int len = group.length;
        float[] d = new float[len];
        for (int i = 0; i < len; i++) {
            d[i] = Float.parseFloat(group[i]);
        }
        return d;
    }
}
