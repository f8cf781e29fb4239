/*
 * Stand-in for svg-android's com.larvalabs.svgandroid.SVG, which no Maven registry serves.
 * Holds the Picture that SVGParser recorded from an SVG raw resource (parsed and drawn by
 * com.caverock:androidsvg) and hands it out as a drawable. Only the member the app calls exists.
 */
package com.larvalabs.svgandroid;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

public class SVG {
    private final Picture picture;

    SVG(Picture picture) {
        this.picture = picture;
    }

    /**
     * A new drawable on each call, all sharing the one recorded picture. A Picture draws only on a
     * software layer, so the views that show it use View.LAYER_TYPE_SOFTWARE.
     */
    public PictureDrawable createPictureDrawable() {
        return new PictureDrawable(picture);
    }
}
