/*
 * Lets the user tick which push topics from the radio_topic array to receive. onCreate rebuilds
 * the ticked state from a string of 1s and 0s kept under key_radio_topic, one character per topic,
 * and builds the adapter that onCreateDialog later attaches to the list. Row taps flip a flag in
 * arr. OK walks arr in order, subscribing each ticked topic and unsubscribing each other one
 * through MiPushClient, then saves the new status string.
 */
package com.pelredor.whatson.easymindmap.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelredor.whatson.easymindmap.App;
import com.pelredor.whatson.easymindmap.ImportFileActivity;
import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.adapter.TopicAdapter;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;

public class DialogSetRadioTopic extends DialogFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    App app;
    /**
     * One entry per topic, in array order, so indexes here line up with the topic array and the
     * status string.
     */
    ArrayList<ImportFileActivity.FObj> arr = new ArrayList<>();
    TopicAdapter adapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.MDialog);

        LayoutInflater inflater =
                LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_set_radio_topic, null,
                false);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.setTitle(R.string.dialog_title_set_radio_top);

        ListView lv = (ListView) view.findViewById(R.id.lv_topic);
        View footview = inflater.inflate(R.layout.foot_topic_button, null);
        // Added before setAdapter and marked not selectable, so the OK button sits below the rows
        // and is kept out of item clicks.
        lv.addFooterView(footview, null, false);

        lv.setOnItemClickListener(this);
        lv.setAdapter(adapter);

        footview.findViewById(R.id.btn_ok).setOnClickListener(this);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.app = (App) this.getActivity().getApplicationContext();

        String[] topics = this.getResources().getStringArray(R.array.radio_topic);
        String key_radio = app.getStr(R.string.key_radio_topic);
        int len = topics.length;
        String[] selectStatus = new String[len];
        // With no saved status, every topic starts ticked.
        if (key_radio.equals("")) {
            for (int i = 0; i < len; i++) {
                selectStatus[i] = "1";
            }
        } else {
            for (int j = 0; j < len; j++) {
                // A saved string shorter than the topic list leaves the extra topics ticked. For
                // example, "01" with three topics gives 0, 1, 1.
                selectStatus[j] = j < key_radio.length() ? key_radio.substring(j, j + 1) : "1";
            }
        }

        arr.clear();
        for (int m = 0; m < len; m++) {
            ImportFileActivity.FObj obj = new ImportFileActivity.FObj();
            obj.fname = topics[m];
            // Only the character "1" reads as ticked; any other character reads as unticked.
            obj.isCheck = selectStatus[m].equals("1");
            arr.add(obj);
        }
        // Built here rather than in onCreateDialog, so it already exists when the list is set up
        // there.
        adapter = new TopicAdapter(this.getActivity(), arr);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                String status = "";
                String[] topics =
                        this.app.getResources().getStringArray(R.array.radio_topic);
                int count = 0;
                // count tracks the topic index. For example, ticking the first and third of three
                // topics saves "101".
                for (ImportFileActivity.FObj obj : arr) {
                    if (obj.isCheck) {
                        status += "1";
                        // A subscribe or unsubscribe call is sent for every topic on each OK, even
                        // for topics whose tick did not change.
                        MiPushClient.subscribe(app, topics[count], null);
                    } else {
                        status += "0";
                        MiPushClient.unsubscribe(app, topics[count], null);
                    }
                    count++;
                }
                app.setStr(R.string.key_radio_topic, status);
                this.dismiss();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,
                            long id) {
        // position counts only adapter rows, because the footer was added as non-selectable and
        // does not trigger item clicks.
        ImportFileActivity.FObj obj = arr.get(position);
        obj.isCheck = !(obj.isCheck);
        // Redraws the rows so the changed tick shows. Nothing is saved until OK is pressed.
        adapter.notifyDataSetChanged();
    }
}
