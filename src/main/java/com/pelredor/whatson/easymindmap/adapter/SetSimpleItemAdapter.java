/*
 * Shows a list of JSON options as simple rows, each with a label and a dot that marks the current
 * choice. The constructor loads a string-array resource. Each item's "item" value indexes into
 * that array for the label, and its "isCurrent" flag shows or hides the dot.
 */
package com.pelredor.whatson.easymindmap.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelredor.whatson.easymindmap.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SetSimpleItemAdapter extends ArrayAdapter<JSONObject> {

    Context ctx;
    LayoutInflater inflater;
    String[] itemNames;

    /**
     * names is a string-array resource id, and the context must be an Activity for the inflater
     * cast.
     */
    public SetSimpleItemAdapter(Context context, List<JSONObject> objects, int names) {
        super(context, 0, objects);
        ctx = context;
        inflater = ((Activity) ctx).getLayoutInflater();
        itemNames = ctx.getResources().getStringArray(names);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = inflater.inflate(R.layout.item_simple, null);
            viewHolder.tv_mode = (TextView) convertView.findViewById(R.id.tv_item);
            viewHolder.v_dot = convertView.findViewById(R.id.v_dot);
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
            // "item" must be a valid index into itemNames; for example, 3 with a three-entry array
            // throws ArrayIndexOutOfBoundsException, which is not caught here.
            int temp = json.getInt("item");
            viewHolder.tv_mode.setText(itemNames[temp]);
            if (json.getBoolean("isCurrent")) {
                viewHolder.v_dot.setVisibility(View.VISIBLE);
            } else {
                viewHolder.v_dot.setVisibility(View.INVISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static class ViewHolder {
        TextView tv_mode;
        View v_dot;
    }
}
