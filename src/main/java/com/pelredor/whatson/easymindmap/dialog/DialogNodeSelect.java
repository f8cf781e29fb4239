/*
 * Shows a grid of node graph images from Constant.nodesRes and passes the tapped index to an
 * OptionsActivity host via setNodeGraph. The dialog is not cancelable and closes only when a tap
 * reaches an OptionsActivity host. Under any other host a tap does nothing and the dialog stays
 * open.
 */
package com.pelredor.whatson.easymindmap.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pelredor.whatson.easymindmap.OptionsActivity;
import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.adapter.NodeGraphAdapter;
import com.pelredor.whatson.easymindmap.dataObj.Constant;

/*
 * 选择节点图对话框
 */
public class DialogNodeSelect extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    GridView gv;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity(), R.style.MDialog);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_node_select, null, false);

        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.setTitle(R.string.dialog_title_select_node_graph);

        gv = (GridView) view.findViewById(R.id.gv);
        // The adapter is built from Constant.nodesRes, so a grid position is the index that
        // setNodeGraph receives.
        NodeGraphAdapter adapter = new NodeGraphAdapter(getActivity(), Constant.nodesRes);
        gv.setAdapter(adapter);
        gv.setOnItemClickListener(this);

        return dialog;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Activity ac = getActivity();
        if (ac instanceof OptionsActivity) {
            ((OptionsActivity) ac).setNodeGraph(position);
            dismiss();
        }
    }
}
