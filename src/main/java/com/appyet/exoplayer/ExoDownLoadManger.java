/*
 * Holds one process-wide DownloadTracker built on the application context, so the long-lived
 * holder keeps no Activity alive; each start replaces the holder and its tracker, and getSingle
 * returns null until start has run.
 */
package com.appyet.exoplayer;

import android.content.Context;

/**
 * Holds the app's one DownloadTracker; ApplicationContext starts it.
 */
public class ExoDownLoadManger {

    private static ExoDownLoadManger single;
    private final DownloadTracker downloadTracker;

    private ExoDownLoadManger(Context context) {
        downloadTracker = new DownloadTracker(context);
    }

    public static synchronized void start(Context context) {
        single = new ExoDownLoadManger(context.getApplicationContext());
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }
}
