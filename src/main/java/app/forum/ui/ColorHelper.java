/*
 * Darkens a color by scaling each RGB channel while keeping its alpha unchanged.
 */
package app.forum.ui;

import android.graphics.Color;

public final class ColorHelper {

    private ColorHelper() {
    }

    /** The color with each channel lowered by the fraction (0.2 keeps 80%). */
    public static int darken(int color, double fraction) {
        double keep = 1.0 - fraction;
        // The int casts round down. With fraction 0.25, red 200 becomes 150 and red 255 becomes
        // (int) 191.25 = 191.
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep), (int) (Color.green(color) * keep),
                (int) (Color.blue(color) * keep));
    }
}
