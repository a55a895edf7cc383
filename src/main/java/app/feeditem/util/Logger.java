/*
 * Static wrappers over android.util.Log that always use one tag.
 */
package app.feeditem.util;

import android.util.Log;

/**
 * The app's log: errors with their stack trace, and debug lines.
 */
public final class Logger {

    private static final String TAG = "All2017";

    private Logger() {
    }

    public static void error(Throwable e) {
        // valueOf writes a null message as the text null rather than passing null to Log.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
