/*
 * Lists the input modes from the menu_input_mode array and saves the tapped one as an index in
 * App's preferences under key_input_mode. It then asks an OptionsActivity host to refresh and
 * closes itself.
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
import com.pelredor.whatson.easymindmap.OptionsActivity;
import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.adapter.UrlsAdapter;

public class DialogSetInputMode extends DialogFragment implements AdapterView.OnItemClickListener{
    UrlsAdapter adapter;
    App app;
    String[] menuStrs;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity ac = getActivity();
        app = (App) ac.getApplicationContext();
        // Loaded before the adapter is built, because onItemClick takes the position modulo its
        // length; the array must not be empty.
        menuStrs = app.getResources().getStringArray(R.array.menu_input_mode);

        Dialog dialog = new Dialog(getActivity(), R.style.MDialog);
        dialog.setCancelable(false);
        dialog.setTitle(R.string.dailog_title_setInputPanel);

        View view =
                LayoutInflater.from(getActivity()).inflate(R.layout.dialog_urls,
                        null, false);
        ListView lv_url = (ListView) view.findViewById(R.id.lv_url);
        adapter = new UrlsAdapter(this.getActivity(), menuStrs);
        lv_url.setAdapter(adapter);
        lv_url.setOnItemClickListener(this);

        dialog.setContentView(view);
        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Wraps the position into the array's range. For example, with 3 modes, position 4 saves
        // 1.
        int i = position % menuStrs.length;
        app.setInt(R.string.key_input_mode, i);
        Activity ac = getActivity();
        // The choice is saved for any host, but the dialog closes itself only for an
        // OptionsActivity. Because it is not cancelable, it stays open otherwise.
        if(ac instanceof OptionsActivity){
            ((OptionsActivity)ac).updateInputMode();
            this.dismiss();
        }
    }

}
