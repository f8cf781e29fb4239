/*
 * Dialog for editing one node's text inside a larger text. The arguments give the node text, its
 * start offset in the full text, and a title; setArguments copies them and sets end to start plus
 * the node length, so start and end mark the node's span. OK normalises the input with validString
 * and passes it, with start, end, the full text and the title, to the host's updateGraph, then
 * calls setLock(false). Cancel only calls setLock(false). Eight host activity types get these same
 * calls, and on any other host the dialog just closes.
 */
package com.pelredor.whatson.easymindmap.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.pelredor.whatson.easymindmap.ForceGraphActivity;
import com.pelredor.whatson.easymindmap.GraphForceDirectedActivity;
import com.pelredor.whatson.easymindmap.GraphListicleActivity;
import com.pelredor.whatson.easymindmap.GraphStepsActivity;
import com.pelredor.whatson.easymindmap.GraphTreeActivity;
import com.pelredor.whatson.easymindmap.ListicleActivity;
import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.StepGraphActivity;
import com.pelredor.whatson.easymindmap.TreeActivity;

public class DialogEditNode extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "DialogEditNode";
    EditText et_input;
    /**
     * node is null when no "node" argument was given; the field then starts empty and end stays 0.
     */
    String node;
    String full;
    String title;
    /**
     * start and end are offsets into full; end is derived, never passed in.
     */
    int start;
    int end;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.MDialog);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.dialog_input, null, false);
        et_input = (EditText) v.findViewById(R.id.et_input);
        et_input.setHint(R.string.hint_node);

        if (node != null)
            et_input.setText(node);

        dialog.setContentView(v);
        dialog.setCancelable(false);
        dialog.setTitle(R.string.dialog_title_edit_node);

        //button
        v.findViewById(R.id.btn_ok).setOnClickListener(this);
        v.findViewById(R.id.btn_cancel).setOnClickListener(this);

        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * 把中文感叹号替换为英文感叹号，并保证内容以"!"开头
     *
     * @return 修订后的输入框中的内容
     */
    private String validString() {
        // Example: "  ！idea " trims to "！idea", becomes "!idea" and needs no prefix, while "idea"
        // becomes "!idea". Blank input stays empty and gets no prefix.
        String st = et_input.getEditableText().toString().trim();
        if (!st.equals("")) {
            // replaceAll takes a regex, but the full-width mark has no special meaning in one, so
            // it is replaced literally.
            st = st.replaceAll("！", "!");

            // st is not empty here, so substring(0, 1) always has a character to take.
            if (!st.substring(0, 1).equals("!")) {
                st = "!" + st;
            }
        }

        return st;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Expects a non-null bundle; absent keys leave fields at null or 0.
        if (args.containsKey("node"))
            node = args.getString("node");
        if (args.containsKey("start"))
            start = args.getInt("start");
        if (args.containsKey("full"))
            full = args.getString("full");
        if (args.containsKey("title"))
            title = args.getString("title");

        if (node != null) {
            // Example: start 10 and node "!apple" (6 chars) give end 16, the index just past the
            // node in full.
            end = start + node.length();
        }
    }

    @Override
    public void onClick(View v) {
        Activity ac = getActivity();
        switch (v.getId()) {
            // validString is evaluated inside the matching branch, so each host receives the
            // normalised text once, and then its lock is released.
            case R.id.btn_ok:
                if (ac instanceof GraphTreeActivity) {
                    ((GraphTreeActivity) ac).updateGraph(validString(), start, end, full, title);
                    ((GraphTreeActivity) ac).setLock(false);
                } else if (ac instanceof GraphForceDirectedActivity) {
                    ((GraphForceDirectedActivity) ac).updateGraph(validString(), start, end, full, title);
                    ((GraphForceDirectedActivity) ac).setLock(false);
                } else if (ac instanceof GraphStepsActivity) {
                    ((GraphStepsActivity) ac).updateGraph(validString(), start, end, full, title);
                    ((GraphStepsActivity) ac).setLock(false);
                } else if (ac instanceof GraphListicleActivity) {
                    ((GraphListicleActivity) ac).updateGraph(validString(), start, end, full, title);
                    ((GraphListicleActivity) ac).setLock(false);
                } else if (ac instanceof TreeActivity) {
                    ((TreeActivity) ac).updateGraph(validString(), start, end, full, title);
                    ((TreeActivity) ac).setLock(false);
                } else if (ac instanceof ForceGraphActivity) {
                    ((ForceGraphActivity) ac).updateGraph(validString(), start, end, full, title);
                    ((ForceGraphActivity) ac).setLock(false);
                } else if (ac instanceof StepGraphActivity) {
                    ((StepGraphActivity) ac).updateGraph(validString(), start, end, full, title);
                    ((StepGraphActivity) ac).setLock(false);
                } else if (ac instanceof ListicleActivity) {
                    ((ListicleActivity) ac).updateGraph(validString(), start, end, full, title);
                    ((ListicleActivity) ac).setLock(false);
                }
                // dismissAllowingStateLoss lets the dialog close even after the host has saved its
                // state.
                dismissAllowingStateLoss();
                break;
            case R.id.btn_cancel:
                // Cancel also releases the lock, so either button leaves the host unlocked, but
                // only OK sends the edit.
                if (ac instanceof GraphTreeActivity) {
                    ((GraphTreeActivity) ac).setLock(false);
                } else if (ac instanceof GraphForceDirectedActivity) {
                    ((GraphForceDirectedActivity) ac).setLock(false);
                } else if (ac instanceof GraphStepsActivity) {
                    ((GraphStepsActivity) ac).setLock(false);
                } else if (ac instanceof GraphListicleActivity) {
                    ((GraphListicleActivity) ac).setLock(false);
                } else if (ac instanceof TreeActivity) {
                    ((TreeActivity) ac).setLock(false);
                } else if (ac instanceof ForceGraphActivity) {
                    ((ForceGraphActivity) ac).setLock(false);
                } else if (ac instanceof StepGraphActivity) {
                    ((StepGraphActivity) ac).setLock(false);
                } else if (ac instanceof ListicleActivity) {
                    ((ListicleActivity) ac).setLock(false);
                }

                dismissAllowingStateLoss();
                break;
        }
    }
}
