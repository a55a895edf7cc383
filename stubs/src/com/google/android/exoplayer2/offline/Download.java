/*
 * Stand-in for the media player library's Download (stubs/: the player library is not served
 * here). DownloadTracker keeps one per media URL and updates its state and bytes.
 */
package com.google.android.exoplayer2.offline;

public class Download {

    public static final int STATE_QUEUED = 0;
    public static final int STATE_STOPPED = 1;
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_COMPLETED = 3;
    public static final int STATE_FAILED = 4;

    public final DownloadRequest request;
    /**
     * Unlike ExoPlayer's Download, whose state and byte counts are final, these fields change in
     * place.
     */
    public volatile int state;
    public volatile long bytesDownloaded;
    public volatile long contentLength = -1;

    public Download(DownloadRequest request, int state) {
        this.request = request;
        this.state = state;
    }

    /** Percent of the content downloaded, or -1 while the length is unknown. */
    public float getPercentDownloaded() {
        if (state == STATE_COMPLETED) {
            return 100f;
        }
        return contentLength > 0 ? bytesDownloaded * 100f / contentLength : -1f;
    }
}
