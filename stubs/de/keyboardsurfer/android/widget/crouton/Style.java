/*
 * Stand-in for the Crouton library's de.keyboardsurfer.android.widget.crouton.Style, which no
 * Maven registry serves: the look and time of a Crouton. Only the two styles the app uses exist.
 */
package de.keyboardsurfer.android.widget.crouton;

public class Style {
    /** A failure: white text on red, shown a little longer. */
    public static final Style ALERT = new Style(0xFFCC0000, 0xFFFFFFFF, 3500);
    /** A success or a notice: white text on green. */
    public static final Style INFO = new Style(0xFF2E7D32, 0xFFFFFFFF, 2500);

    final int backgroundColor;
    final int textColor;
    final int durationMs;

    private Style(int backgroundColor, int textColor, int durationMs) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.durationMs = durationMs;
    }
}
