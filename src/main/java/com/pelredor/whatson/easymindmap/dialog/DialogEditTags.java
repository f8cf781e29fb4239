/*
 * Tag editor that keeps a working list of JSONObjects, each holding one tag string under "item",
 * shown through AddTagAdapter. onAttach reads "tid" and the starting "tags" list from the
 * arguments, and onCreateDialog copies those tags into the working list. The add button checks the
 * typed text and puts it at the top as "#text#"; the adapter removes an entry by sending a DEL
 * message whose arg1 is its position. On dismiss the working list is turned back into strings and
 * handed to SubmitActivity.setMTags.
 */
package com.pelredor.whatson.easymindmap.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.SubmitActivity;
import com.pelredor.whatson.easymindmap.adapter.AddTagAdapter;
import com.pelredor.whatson.easymindmap.db.DBManager;
import com.pelredor.whatson.easymindmap.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 编辑Tag的对话框
 */
public class DialogEditTags extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "DialogEditTags";

    AddTagAdapter addTagAdapter;
    AutoCompleteTextView actv_tag;
    /**
     * Shared by reference with the adapter, so every change is followed by notifyDataSetChanged.
     */
    ArrayList<JSONObject> arr = new ArrayList<>();
    DBManager db;

    /**
     * Replaced by the arguments' list in onAttach; onDismiss clears and refills this same object
     * before passing it to the host.
     */
    ArrayList<String> existing = new ArrayList<>();
    int tid = -1;

    /**
     * Message code the handler treats as delete; arg1 carries the list position.
     */
    public static final int DEL = 4096;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.MDialog);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.dialog_edit_tag, null, false);

        ImageView iv_add_tag = (ImageView) v.findViewById(R.id.iv_add_item);
        Utils.parseSvg(R.raw.btn_add_tag, iv_add_tag, getActivity());
        iv_add_tag.setOnClickListener(this);
        actv_tag = (AutoCompleteTextView) v.findViewById(R.id.actv_item);

        //显示已添加tag的ListView
        ListView lv_tags = (ListView) v.findViewById(R.id.lv_tags);
        // Given arr and handler, so the adapter shows the same list and routes deletions back
        // here.
        addTagAdapter = new AddTagAdapter(getActivity(), arr, handler);
        lv_tags.setAdapter(addTagAdapter);

        if (existing != null && !existing.equals("")) {
            setTagsToList();
        }

        dialog.setContentView(v);
        dialog.setCancelable(false);
        dialog.setTitle(R.string.dialog_title_add_tag);

        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        DBManager.getInstance();

        Bundle b = getArguments();
        if (b != null) {
            if (b.containsKey("tid"))
                tid = b.getInt("tid");
            if (b.containsKey("tags"))
                existing = b.getStringArrayList("tags");
        }
    }

    /**
     * Created without a Looper, so it binds to the thread that constructs the fragment and runs
     * delTag there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DEL:
                    delTag(msg.arg1);
                    break;
            }
        }
    };

    /**
     * 删除一个tag对象
     *
     * @param pos tag在list中的位置
     */
    private void delTag(int pos) {
        // Removes by index; a position outside the list throws IndexOutOfBoundsException.
        arr.remove(pos);
        addTagAdapter.notifyDataSetChanged();
    }

    /**
     * 把UI之前已经设置的tags添加到list中去
     */
    private void setTagsToList() {
        try {
            // Cleared first so building the dialog again does not duplicate tags; strings are
            // copied as given, with no # added.
            arr.clear();
            for (String s : existing) {
                JSONObject json = new JSONObject();
                json.put("item", s);
                arr.add(json);
            }
            addTagAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addTag() {
        if (isValidTag()) {
            // Example: " work " becomes "#work#" and goes to index 0, so the newest tag shows
            // first.
            String tag = "#" + actv_tag.getText().toString().trim() + "#";
            JSONObject json = new JSONObject();
            try {
                json.put("item", tag);
                arr.add(0, json);
                addTagAdapter.notifyDataSetChanged();
                actv_tag.setText("");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * tag只含中文、字母、数字或下划线，且不在当前列表中时才有效
     *
     * @return 是或否有效的tag
     */
    private boolean isValidTag() {
        boolean result = true;
        String tag = actv_tag.getText().toString().trim();
        // One or more characters from U+4E00–U+9FA5, ASCII letters, digits or underscore:
        // "my_tag2" passes, while "my tag" and an empty field fail.
        if (!tag.matches("[\u4E00-\u9FA5A-Za-z0-9_]{1,}")) {
            Utils.getInstance().makeToast(R.string.feedback_invalid_tag);
            result = false;
        } else {
            try {
                for (JSONObject obj : arr) {
                    // Duplicates are matched on the wrapped form and are case sensitive, so "Work"
                    // is allowed beside "work".
                    if (obj.getString("item").equals("#" + tag + "#")) {
                        Utils.getInstance().makeToast(R.string.feedback_duplicate_tag);
                        result = false;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        //把修订好的列表传送回SubmitActivity中，方便在关闭dialog的时候恢复使用
        try {
            // Rebuilt in list order, newest first.
            existing.clear();
            for (JSONObject json : arr) {
                existing.add(json.getString("item"));
            }

            Activity ac = getActivity();
            if (ac instanceof SubmitActivity) {
                ((SubmitActivity) ac).setMTags(existing);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        // Only the add icon is registered with this listener.
        switch (v.getId()) {
            case R.id.iv_add_item:
                addTag();
                break;
        }
    }
}
