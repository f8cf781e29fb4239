/*
 * Lets the user pick a graph background color set from a list and saves the choice for one kind of
 * graph. setArguments reads a type flag, STEP or LISTICLE, which onCreateDialog uses to decide
 * which saved setting marks the current row. Each row is a small JSON object holding its index and
 * an isCurrent flag, rendered by SetSimpleItemAdapter against the menu_bgcolors array. onItemClick
 * saves the tapped position under the key that fits the host activity's class, then asks that host
 * to redraw via updateGraph. setArguments must run before the dialog is created for type to take
 * effect.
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

import com.pelredor.whatson.easymindmap.App;
import com.pelredor.whatson.easymindmap.GraphListicleActivity;
import com.pelredor.whatson.easymindmap.GraphStepsActivity;
import com.pelredor.whatson.easymindmap.ListicleActivity;
import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.StepGraphActivity;
import com.pelredor.whatson.easymindmap.adapter.SetSimpleItemAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogGraphBgColor extends DialogFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = "DialogSetStepBgColor";

    /**
     * Values for the "type" argument; with no such argument type stays 0, the same as STEP.
     */
    public static final int STEP = 0;
    public static final int LISTICLE = 1;

    /**
     * One JSON row per color set, rebuilt on each creation.
     */
    ArrayList<JSONObject> arr = new ArrayList<>();
    int colorset;
    int type;

    App app;
    SetSimpleItemAdapter adapter;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // Only the "type" key is read; any other key in the bundle is ignored.
        if (args.containsKey("type")) {
            type = args.getInt("type");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        app = (App) getActivity().getApplicationContext();
        // Cleared so a recreated dialog does not duplicate rows.
        arr.clear();

        Dialog dialog = new Dialog(getActivity(), R.style.MDialog);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_set_simple_item, null, false);

        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.setTitle(R.string.dialog_title_set_graph_mode);

        ListView lv = (ListView) view.findViewById(R.id.lv);
        String[] modes = getResources().getStringArray(R.array.menu_bgcolors);

        int count = 0;
        int mode = app.getInt(R.string.key_step_graph_bgcolor_set);

        // type picks which saved index marks the current row: STEP reads the step key and LISTICLE
        // the listicle key. Any other value keeps the step value read just above.
        if (type == STEP) {
            mode = app.getInt(R.string.key_step_graph_bgcolor_set);
        } else if (type == LISTICLE) {
            mode = app.getInt(R.string.key_listicle_graph_bgcolor_set);
        }

        // Example: three color names and a saved mode of 1 give {item:0,isCurrent:false},
        // {item:1,isCurrent:true} and {item:2,isCurrent:false}.
        for (String s : modes) {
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

        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Activity ac = getActivity();

        // The key written is chosen by the host activity's class, not by type. Steps hosts save
        // under the step key, listicle hosts under the listicle key, and each then redraws.
        if (ac instanceof GraphStepsActivity) {

            app.setInt(R.string.key_step_graph_bgcolor_set, position);
            ((GraphStepsActivity) ac).updateGraph();
        } else if (ac instanceof GraphListicleActivity) {
            app.setInt(R.string.key_listicle_graph_bgcolor_set, position);
            ((GraphListicleActivity) ac).updateGraph();
        } else if (ac instanceof StepGraphActivity) {
            app.setInt(R.string.key_step_graph_bgcolor_set, position);
            ((StepGraphActivity) ac).updateGraph();
        } else if (ac instanceof ListicleActivity) {
            app.setInt(R.string.key_listicle_graph_bgcolor_set, position);
            ((ListicleActivity) ac).updateGraph();
        }
        // Dismissed even when the host is none of the four classes, in which case nothing is
        // saved.
        dismiss();
    }
}
