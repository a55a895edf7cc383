/*
 * Finds an item's download by its media URL in the shared DownloadTracker and pauses, resumes or
 * removes it, doing nothing when no download exists for that URL; it also keeps a shown or hidden
 * flag for the player bar.
 */
package com.appyet.manager;

import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;

/**
 * Acts on an item's media download, and shows or hides the player bar (no playback is built).
 */
public class MediaManager {

    /**
     * The player bar counts as shown until hidePlayer is called.
     */
    private boolean playerShown = true;

    private DownloadTracker tracker() {
        // Looked up on every call and needs ExoDownLoadManger.start to have run first, since
        // getSingle is null before then.
        return ExoDownLoadManger.getSingle().getExoDownloadTracker();
    }

    public void pauseDownload(FeedItem item) {
        Download download = tracker().getDownload(item.getMediaUrl());
        if (download != null) {
            tracker().pause(download);
        }
    }

    public void resumeDownload(FeedItem item) {
        Download download = tracker().getDownload(item.getMediaUrl());
        if (download != null) {
            tracker().resume(download);
        }
    }

    /** Removes the download's file and entry. */
    public void deleteDownload(FeedItem item) {
        Download download = tracker().getDownload(item.getMediaUrl());
        if (download != null) {
            tracker().remove(download);
        }
    }

    public void hidePlayer() {
        playerShown = false;
    }

    public void showPlayer() {
        playerShown = true;
    }

    public boolean isPlayerShown() {
        return playerShown;
    }
}
