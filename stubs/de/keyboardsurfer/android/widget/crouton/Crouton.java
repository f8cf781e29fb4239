/*
 * Stand-in for the Crouton library's de.keyboardsurfer.android.widget.crouton.Crouton, which no
 * Maven registry serves: a short message shown as a coloured bar across the top of the
 * activity's content, removed again after the style's duration. A new Crouton replaces one that
 * is still showing in the same activity. Only the members the app calls exist.
 */
package de.keyboardsurfer.android.widget.crouton;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Crouton {
    private static final Object TAG = Crouton.class;

    private final Activity activity;
    private final CharSequence text;
    private final Style style;

    private Crouton(Activity activity, CharSequence text, Style style) {
        this.activity = activity;
        this.text = text;
        this.style = style;
    }

    public static Crouton makeText(Activity activity, CharSequence text, Style style) {
        return new Crouton(activity, text, style);
    }

    public static Crouton makeText(Activity activity, int textResourceId, Style style) {
        return new Crouton(activity, activity.getText(textResourceId), style);
    }

    /** Shows the message; may be called from any thread. */
    public void show() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNow();
            }
        });
    }

    private void showNow() {
        View root = activity.findViewById(android.R.id.content);
        if (!(root instanceof FrameLayout)) {
            // no content to lay the bar over yet
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
            return;
        }
        final FrameLayout content = (FrameLayout) root;
        View previous = content.findViewWithTag(TAG);
        if (previous != null) {
            content.removeView(previous);
        }
        float density = activity.getResources().getDisplayMetrics().density;
        int padding = Math.round(12 * density);
        final TextView bar = new TextView(activity);
        bar.setTag(TAG);
        bar.setText(text);
        bar.setTextColor(style.textColor);
        bar.setBackgroundColor(style.backgroundColor);
        bar.setGravity(Gravity.CENTER);
        bar.setPadding(padding, padding, padding, padding);
        content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        bar.postDelayed(new Runnable() {
            @Override
            public void run() {
                content.removeView(bar);
            }
        }, style.durationMs);
    }
}
