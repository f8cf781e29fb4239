package com.pelredor.whatson.easymindmap.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

import com.pelredor.whatson.easymindmap.App;

/**
 * Base of the pages shown in MainActivity. app is set once the page is attached, before its views
 * are made.
 */
public class BaseFragment extends Fragment implements View.OnClickListener {
    protected App app;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        app = (App) activity.getApplicationContext();
    }

    @Override
    public void onClick(View v) {
    }
}
