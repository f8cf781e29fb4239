/*
 * Base of the app's activities. It gives them the application object (app), the framework
 * fragment manager that every dialog is shown with (fm), a loading dialog, and setSvg for icons
 * drawn from raw SVG files. It is the click listener of those icons; subclasses that handle clicks
 * override onClick and call super. Permission answers are handed to the Grant library, which
 * requests storage access for the import and export screens.
 */
package com.pelredor.whatson.easymindmap;

import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.anthonycr.grant.PermissionsManager;
import com.larvalabs.svgandroid.SVGParser;
import com.pelredor.whatson.easymindmap.dialog.DialogLoading;

public class BaseFragmentActivity extends FragmentActivity implements View.OnClickListener {
    protected App app;
    protected FragmentManager fm;
    protected DialogLoading dialogLoading = new DialogLoading();

    /**
     * Sets only fields: subclasses still request window features after this returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getApplicationContext();
        fm = getFragmentManager();
    }

    /**
     * Draws a raw SVG into the ImageView with the given id and makes this activity its click
     * listener. Picture drawables need a software layer to be drawn.
     */
    protected void setSvg(int viewId, int rawRes) {
        ImageView iv = (ImageView) findViewById(viewId);
        iv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        iv.setImageDrawable(SVGParser.getSVGFromResource(getResources(), rawRes).createPictureDrawable());
        iv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }
}
