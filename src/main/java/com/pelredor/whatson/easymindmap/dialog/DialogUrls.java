/*
 * Shows a dialog that can't be cancelled and lists the urls given through setUrls. Tapping one
 * asks the hosting GraphBaseActivity to open it, then closes the dialog. The urls survive
 * recreation because onSaveInstanceState writes them and the top of onCreateDialog reads them
 * back.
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
import com.pelredor.whatson.easymindmap.GraphBaseActivity;
import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.adapter.UrlsAdapter;

public class DialogUrls extends DialogFragment implements AdapterView.OnItemClickListener{

    App app;
    String[] urls;
    UrlsAdapter adapter;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Made anew by the system, as on a rotation, it takes its urls back from the saved state.
        if(savedInstanceState != null) urls = savedInstanceState.getStringArray("urls");
        Activity ac = getActivity();
        app = (App)ac.getApplicationContext();
        Dialog dialog = new Dialog(getActivity(), R.style.MDialog);
        dialog.setCancelable(false);
        dialog.setTitle(R.string.dialog_title_select_url);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_urls, null, false);
        // When no urls were set or saved, no content view is attached and the dialog shows only
        // its title.
        if(urls != null){
            ListView lv_url = (ListView)view.findViewById(R.id.lv_url);
            adapter = new UrlsAdapter(getActivity(), urls);
            lv_url.setAdapter(adapter);
            lv_url.setOnItemClickListener(this);
            dialog.setContentView(view);
        }
        return dialog;
    }

    /**
     * Must be called before the dialog is shown, because onCreateDialog builds the list from this
     * field.
     */
    public void setUrls(String[] urls) {
        this.urls = urls;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray("urls", urls);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Reads the url from the adapter built in onCreateDialog. A host other than
        // GraphBaseActivity opens nothing, but the dialog is still dismissed.
        String url = adapter.getItem(i);
        Activity ac = getActivity();
        if(ac instanceof GraphBaseActivity){
            ((GraphBaseActivity) ac).openWebPage(url);
        }
        this.dismiss();
    }
}
