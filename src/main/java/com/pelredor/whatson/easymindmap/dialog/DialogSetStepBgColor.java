/*
 * Shows a dialog that cannot be cancelled and lists background color choices from a string array
 * resource, marking the one saved in the app's preferences as current. Each row is a JSON object
 * holding its index and whether that index equals the stored setting, and an adapter renders these
 * rows. Tapping a row saves its position as the new setting, asks a StepGraphActivity host to
 * redraw, and closes the dialog.
 */
package com.pelredor.whatson.easymindmap.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.StepGraphActivity;
import com.pelredor.whatson.easymindmap.adapter.SetSimpleItemAdapter;
import com.pelredor.whatson.easymindmap.dataObj.AppContext;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogSetStepBgColor extends DialogFragment implements
        AdapterView.OnItemClickListener {

    public static final String TAG = "DialogSetStepBgColor";

    SetSimpleItemAdapter adapter;
    AppContext app;

    ArrayList<JSONObject> arr = new ArrayList<>();
    int colorset;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        app = (AppContext) getActivity().getApplicationContext();
        // The list is a field, so it is cleared here; if the dialog is created again, the rows
        // would otherwise be added twice.
        arr.clear();

        Dialog d = new Dialog(getActivity(), R.style.MDialog);
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_set_simple_item, null, false);
        d.setContentView(v);
        d.setCancelable(false);
        d.setTitle(R.string.dialog_title_set_graph_mode);

        ListView lv = (ListView) v.findViewById(R.id.lv);

        String[] modes = getResources().getStringArray(R.array.menu_bgcolors);
        int count = 0;
        // If the stored index matches no row, then no row is marked current.
        int mode = app.getSpInt(R.string.key_step_graph_bgcolor_set);
        for(String s : modes) {
            JSONObject json = new JSONObject();
            try {
                json.put("item", count);
                json.put("isCurrent", mode == count);
                count++;
                arr.add(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        adapter = new SetSimpleItemAdapter(getActivity(), arr, R.array.menu_bgcolors);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(this);

        return d;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows are added in array order, so the tapped position is the same as the "item"
            // index written above.
            app.setSpInt(R.string.key_step_graph_bgcolor_set, position);
            Activity ac = getActivity();
            // Any other host keeps the saved value but is not told to redraw.
            if (ac instanceof StepGraphActivity) {
                ((StepGraphActivity) ac).updateGraph();
            }
        dismiss();
    }
}
