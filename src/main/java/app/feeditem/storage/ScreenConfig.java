/*
 * Requests a fresh layout pass for the activity's decor view; no configuration values are read or
 * changed.
 */
package app.feeditem.storage;

import android.app.Activity;

public final class ScreenConfig {

    private ScreenConfig() {
    }

    /** Lays the activity's window out again for its new configuration. */
    public static void apply(Activity activity) {
        activity.getWindow().getDecorView().requestLayout();
    }
}
