/*
 * Turns a theme's color string into an int with the platform color parser.
 */
package app.forum.util;

import android.graphics.Color;

public final class ColorUtils {

    private ColorUtils() {
    }

    /** A color as the theme gives it, "#RRGGBB" or "#AARRGGBB". */
    public static int parseColor(String color) {
        return Color.parseColor(color);
    }
}
