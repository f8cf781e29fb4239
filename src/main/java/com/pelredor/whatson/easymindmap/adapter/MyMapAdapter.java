/*
 * Binds cursor rows of saved maps to the item_map_gv layout, reading the tags, _id, title,
 * firstlevel, posx, posy, edittime and folder columns. Each view tag holds the map's database id,
 * and every action is reported as a Message to the Handler passed in, with arg1 carrying that id.
 * Upload, edit and delete send their message at once. Title and mini map taps first play a shared
 * fade, and their message is sent from onAnimationEnd. With isRemind true, the control bar is
 * replaced by the folder name.
 */
package com.pelredor.whatson.easymindmap.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelredor.whatson.easymindmap.App;
import com.pelredor.whatson.easymindmap.MapsListBaseActivity;
import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.utils.Utils;
import com.pelredor.whatson.easymindmap.view.MiniMapView;

public class MyMapAdapter extends CursorAdapter implements Animation.AnimationListener {
    /**
     * Id of the most recently tapped map. A single field serves all rows and is read in
     * onAnimationEnd, so a second tap before the fade ends replaces it.
     */
    int clickId;

    /**
     * One instance is shared by every row. It fades from full opacity to 0.1 over 50 ms, and
     * because fill-after is off the view returns to full opacity at the end.
     */
    AlphaAnimation a_ani = new AlphaAnimation(1f, 0.1f);

    Context ctx;
    App app;

    LayoutInflater inflater;

    /**
     * Every click path sends its Message through this handler, so it must not be null.
     */
    Handler handler;

    Drawable d_tag;
    boolean isRemind;

    public MyMapAdapter(Context context, Cursor c, boolean autoRequery, Handler handler,
                        boolean isRemind) {
        super(context, c, autoRequery);
        ctx = context;
        app = (App) ctx.getApplicationContext();
        // The context must be an Activity, or this cast throws ClassCastException.
        inflater = ((Activity) ctx).getLayoutInflater();
        this.handler = handler;
        this.isRemind = isRemind;

        a_ani.setRepeatCount(0);
        a_ani.setDuration(50);
        a_ani.setInterpolator(new OvershootInterpolator());
        a_ani.setFillAfter(false);
        a_ani.setFillBefore(false);
        a_ani.setAnimationListener(this);

        d_tag = ctx.getResources().getDrawable(R.drawable.icon_tag);
        // setCompoundDrawables uses the bounds as set, so the tag icon is sized here to 24 by 24
        // pixels.
        d_tag.setBounds(0, 0, 24, 24);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.item_map_gv, null);
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        final View barCont = view.findViewById(R.id.ll_barCont);
        final View fdCont = view.findViewById(R.id.ll_fdname);

        final ImageView ivStar = (ImageView) view.findViewById(R.id.iv_star);
        final ImageView ivRemind = (ImageView) view.findViewById(R.id.iv_remind);
        final ImageView iv_upload = (ImageView) view.findViewById(R.id.iv_upload);
        final ImageView iv_edit = (ImageView) view.findViewById(R.id.iv_edit);
        final ImageView ivDel = (ImageView) view.findViewById(R.id.iv_del);

        TextView tv_tags = (TextView) view.findViewById(R.id.tv_tags);
        // An empty tags column hides tv_tags while keeping its space. Otherwise every "#" is
        // removed, so "#work" shows as "  work".
        if (!cursor.getString(cursor.getColumnIndex("tags")).equals("")) {
            tv_tags.setVisibility(View.VISIBLE);
            tv_tags.setText("  " + cursor.getString(cursor.getColumnIndex("tags")).replaceAll("#",""));
            tv_tags.setCompoundDrawables(d_tag, null, null, null);
        } else {
            tv_tags.setVisibility(View.INVISIBLE);
        }

        String id = cursor.getString(cursor.getColumnIndex("_id"));
        // _id is read as a string and parsed, so it must hold a decimal integer. This id, not the
        // list position, is what every tag and message carries.
        final int mapId = Integer.parseInt(id);
        final TextView tv_tit = (TextView) view.findViewById(R.id.tv_title);
        tv_tit.setTag(Integer.valueOf(mapId));
        tv_tit.setText(cursor.getString(cursor.getColumnIndex("title")));
        tv_tit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only records the id and starts the fade; the MAPVIEW_CLICK message follows from
                // onAnimationEnd.
                clickId = (Integer) v.getTag();
                tv_tit.startAnimation(a_ani);
            }
        });

        final MiniMapView mmv = (MiniMapView) view.findViewById(R.id.mapview);
        // Splits on commas first, then strips ASCII and full-width exclamation marks from each
        // part; for example, "Plan!,Tasks" gives {"Plan", "Tasks"}.
        String[] firstlevelStrs = cursor.getString(cursor.getColumnIndex("firstlevel")).split(",");
        String xposStr = cursor.getString(cursor.getColumnIndex("posx"));
        String yposStr = cursor.getString(cursor.getColumnIndex("posy"));
        String timeStr = cursor.getString(cursor.getColumnIndex("edittime"));
        int flen = firstlevelStrs.length;
        for (int f = 0; f < flen; f++) {
            firstlevelStrs[f] = firstlevelStrs[f].replaceAll("[!！]", "");
        }
        // edittime is passed through as text, while the coordinate columns are parsed by
        // getFloats.
        mmv.drawMap(firstlevelStrs, getFloats(xposStr), getFloats(yposStr), timeStr);
        mmv.updateSize();

        if (!isRemind) {
            barCont.setVisibility(View.VISIBLE);
            fdCont.setVisibility(View.GONE);

            mmv.setTag(Integer.valueOf(mapId));
            // The mini map gets a click listener only outside remind mode; in remind mode only the
            // title is tappable.
            mmv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    clickId = (Integer) v.getTag();
                    mmv.startAnimation(a_ani);
                    tv_tit.startAnimation(a_ani);
                }
            });

            Utils.parseSvg(R.raw.upload, iv_upload, ctx);
            iv_upload.setTag(Integer.valueOf(mapId));
            iv_upload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int mapId = (Integer) v.getTag();
                    Message m = handler.obtainMessage();
                    m.what = MapsListBaseActivity.UPLOAD;
                    m.arg1 = mapId;
                    // Sends UPLOAD with the map id in arg1; the edit and delete listeners below
                    // follow the same pattern with EDIT and DEL.
                    handler.sendMessage(m);
                }
            });

            Utils.parseSvg(R.raw.edit, iv_edit, ctx);
            iv_edit.setTag(Integer.valueOf(mapId));
            iv_edit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int mapId = (Integer) v.getTag();
                    Message m = handler.obtainMessage();
                    m.what = MapsListBaseActivity.EDIT;
                    m.arg1 = mapId;
                    handler.sendMessage(m);
                }
            });

            ImageView iv_del = (ImageView) view.findViewById(R.id.iv_del);
            Utils.parseSvg(R.raw.del, iv_del, ctx);
            iv_del.setTag(Integer.valueOf(mapId));
            iv_del.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int mapId = (Integer) v.getTag();
                    Message m = handler.obtainMessage();
                    m.what = MapsListBaseActivity.DEL;
                    m.arg1 = mapId;
                    handler.sendMessage(m);
                }
            });

        } else {
            barCont.setVisibility(View.GONE);
            fdCont.setVisibility(View.VISIBLE);

            ImageView iv_arrow = (ImageView) view.findViewById(R.id.iv_arrow);
            Utils.parseSvg(R.raw.arrow_right_solid, iv_arrow, ctx);

            TextView tv_fd = (TextView) view.findViewById(R.id.tv_fdname);
            tv_fd.setText(cursor.getString(cursor.getColumnIndex("folder")));
        }
    }

    /**
     * "0.5,1.25" gives {0.5f, 1.25f}; an empty string splits into one empty element, and
     * Float.parseFloat throws NumberFormatException on it.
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

    /************************************************************
     ******************* Animation Listener *********************
     ************************************************************/
    @Override
    public void onAnimationEnd(Animation arg0) {
        // Sends MAPVIEW_CLICK with whatever id clickId holds when the fade finishes.
        Message m = handler.obtainMessage();
        m.what = MapsListBaseActivity.MAPVIEW_CLICK;
        m.arg1 = clickId;
        handler.sendMessage(m);
    }

    @Override
    public void onAnimationRepeat(Animation arg0) {

    }

    @Override
    public void onAnimationStart(Animation arg0) {

    }
}
