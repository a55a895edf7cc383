/*
 * Stand-in for the media player library's DownloadRequest (stubs/): what to download, under
 * which id.
 */
package com.google.android.exoplayer2.offline;

import android.net.Uri;

/**
 * ExoPlayer's request also carries a MIME type, stream keys and data.
 */
public class DownloadRequest {

    public final String id;
    public final Uri uri;

    public DownloadRequest(String id, Uri uri) {
        this.id = id;
        this.uri = uri;
    }
}
