package com.pelredor.whatson.easymindmap;

import android.content.Intent;
import android.net.Uri;

/**
 * Base of the four graph screens and of the older ones. Links found in map nodes are opened from
 * here, also by DialogUrls when a node holds several links.
 */
public class GraphBaseActivity extends BaseFragmentActivity {

    public void openWebPage(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }
}
