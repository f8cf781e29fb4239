package com.pelredor.whatson.easymindmap;

import android.os.Bundle;
import android.view.View;

/**
 * Shows how to write a map, on the first start and from the settings. The OK button closes it.
 */
public class TutorialActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        findViewById(R.id.btn_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_ok) {
            finish();
        }
    }
}
