/*
 * Draws a small radial map: a centre dot with a line out to each node, and each node as a dot with
 * a short label above it. Callers pass labels and per-node offsets to drawMap, which stores them
 * and asks for a redraw. onDraw then places each node at the view's centre plus its offset scaled
 * by screen density. updateSize marks the centre to be recomputed on the next draw.
 */
package com.pelredor.whatson.easymindmap.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.pelredor.whatson.easymindmap.R;

public class MiniMapView extends View {

    private Paint paint;
    private Paint linePaint;
    private Paint bgPaint;
    private Paint transPaint;
    Shader shaderBg;

    private float cenX;
    private float cenY;

    Rect rect = new Rect();
    boolean hvNewSize = true;

    int[] bgColors = {0xEE484921, 0xFF484921};
    float[] fadeStep = {0.0f, 1.0f};

    private String nodes[];
    private float[] nodesX;
    private float[] nodesY;
    String tStr;

    int[] graphColors = {
            0xFFDCFBAB, 0xFFD3F6A4, 0xFFC1E998, 0xFFAEDC8B
    };
    /**
     * Screen density that scales offsets, text size and dot radii; it stays 1.0 when the context
     * is not an Activity.
     */
    float den = 1.0f;
    int colorId;

    private static final int T_SIZE = 10;
    public static final int RADIUS = 100;
    private static final int OFFSET_Y = 16;

    public MiniMapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        DisplayMetrics metric = new DisplayMetrics();
        if (context instanceof Activity) {
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metric);
            den = metric.density;
        }
        context.getResources().getColor(R.color.DarkGreen2);
        // Picks 0 to length-1, and 0 is bumped to 1, so the result falls in 1 to 3.
        colorId = (int) (Math.random() * graphColors.length);
        if (colorId == 0) {
            colorId = 1;
        }

        paint = new Paint();
        int nodecolor = Color.parseColor("#ffc7bdb5");
        paint.setColor(nodecolor);
        paint.setTextSize(T_SIZE * den);

        linePaint = new Paint();
        linePaint.setColor(nodecolor);

        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);

        transPaint = new Paint();
        transPaint.setColor(Color.parseColor("#005e8b36"));
    }

    /**
     * The arrays are held as given, so the next draw uses whatever they contain at that time;
     * postInvalidate lets this be called from a non-UI thread.
     */
    public void drawMap(String[] nodes, float[] nodesX, float[] nodesY, String tStr) {
        this.nodes = nodes;
        this.nodesX = nodesX;
        this.nodesY = nodesY;
        this.tStr = tStr;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The centre is worked out only when flagged, e.g. a 300x200 view gives (150, 84) after
        // the upward shift of OFFSET_Y.
        if (hvNewSize) {
            cenX = getWidth() >> 1;
            cenY = (getHeight() >> 1) - OFFSET_Y;

            bgPaint.setStyle(Paint.Style.STROKE);
            bgPaint.setStrokeWidth(1.0f);
            bgPaint.setColor(Color.parseColor("#005e8b36"));

            hvNewSize = false;
        }

        canvas.drawRect(0, 0, getRight(), getBottom(), bgPaint);
        canvas.drawRect(0, 0, getRight(), getBottom(), transPaint);

        if (nodes != null) {

            int len = nodes.length;

            for (int i = 0; i < len; i++) {

                // Stop drawing entirely when the coordinate arrays are shorter than the labels
                if (i > nodesX.length - 1 || i > nodesY.length - 1) {
                    return;
                }

                // Offsets are multiplied by den, e.g. nodesX of 50 at density 2 puts the node 100
                // px right of centre.
                canvas.drawLine(cenX, cenY, cenX + nodesX[i] * den, cenY + nodesY[i] * den, linePaint);

                canvas.drawCircle(cenX + nodesX[i] * den, cenY + nodesY[i] * den, 4 * den, paint);

                String s = nodes[i];
                // Labels longer than 8 characters become their first 6 plus "...", e.g.
                // "Brainstorm" becomes "Brains...".
                if (s.length() > 8) {
                    s = s.substring(0, 6) + "...";
                }
                paint.getTextBounds(s, 0, s.length(), rect);
                int w = rect.width();
                // The label is centred on the node by half its measured width, with its baseline
                // 10 density units above the node.
                canvas.drawText(s, (cenX + nodesX[i] * den) - w / 2, (cenY + (nodesY[i] - 10) * den), paint);

            }
            // Drawn last so it covers where the lines meet; the early return above skips it.
            canvas.drawCircle(cenX, cenY, 8 * den, paint);
        }
    }

    /**
     * This does not trigger a redraw itself, so the new centre appears on the next draw.
     */
    public void updateSize() {
        hvNewSize = true;
    }
}
