/*
 * Stand-in for svg-android's com.larvalabs.svgandroid.SVGParser, which no Maven registry serves.
 * Hands the work on to com.caverock:androidsvg: the raw resource is parsed with
 * SVG.getFromInputStream and recorded once with renderToPicture. Only the member the app calls
 * exists.
 */
package com.larvalabs.svgandroid;

import android.content.res.Resources;

import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;
import java.io.InputStream;

public class SVGParser {

    /**
     * Parses the SVG file in res/raw under resId. A file that is not valid SVG throws an unchecked
     * exception, since the callers catch nothing.
     */
    public static SVG getSVGFromResource(Resources resources, int resId) {
        InputStream in = resources.openRawResource(resId);
        try {
            com.caverock.androidsvg.SVG svg = com.caverock.androidsvg.SVG.getFromInputStream(in);
            return new SVG(svg.renderToPicture());
        } catch (SVGParseException e) {
            throw new IllegalArgumentException("Not a valid SVG: raw resource " + resId, e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nothing was written, so nothing is lost
            }
        }
    }
}
