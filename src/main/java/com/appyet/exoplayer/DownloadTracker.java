/*
 * Keeps one Download per media URI in shared concurrent maps and fetches each over HTTP on a
 * two-thread pool into a file named from the request id and the extension recorded with it.
 * download and resume queue work through run, and fetch does the transfer. pause and remove only
 * change a Download's state; the fetch loop notices the change at its next buffer and quits,
 * leaving the partial file for a later resume to continue with an HTTP Range request.
 */
package com.appyet.exoplayer;

import android.content.Context;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import app.feeditem.util.Logger;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads media into the app's storage on a background thread, one Download per media URI
 * with its state and bytes. A paused download stops and resumes where it stopped.
 */
public class DownloadTracker {

    private final File directory;
    private final Map<Uri, Download> downloads = new ConcurrentHashMap<>();
    private final Map<Uri, String> extensions = new ConcurrentHashMap<>();
    /**
     * At most two fetches run at once; further downloads wait in the pool's queue still in
     * STATE_QUEUED.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    public DownloadTracker(Context context) {
        directory = new File(context.getFilesDir(), "downloads");
    }

    public Download getDownload(String url) {
        // The null check is needed because ConcurrentHashMap.get throws on a null key.
        return url == null ? null : downloads.get(Uri.parse(url));
    }

    public Map<Uri, Download> getDownloads() {
        return downloads;
    }

    /** Where a download's bytes go. */
    public File getFile(Download download) {
        // For a request id "a1" whose URI was recorded with "mp3" this is downloads/a1.mp3 under
        // the app's files directory.
        return new File(directory, download.request.id + "." + extensions.get(download.request.uri));
    }

    public void download(FragmentManager fragmentManager, String id, String title, String url, String extension, DefaultRenderersFactory renderersFactory) {
        Uri uri = Uri.parse(url);
        Download download = new Download(new DownloadRequest(id, uri), Download.STATE_QUEUED);
        // The extension must be recorded before run so that getFile inside fetch builds the right
        // name; a second download of the same URI replaces the earlier entry.
        extensions.put(uri, extension);
        downloads.put(uri, download);
        run(download);
    }

    public void pause(Download download) {
        // Completed, failed or already stopped downloads are left as they are.
        if (download.state == Download.STATE_QUEUED || download.state == Download.STATE_DOWNLOADING) {
            // A running fetch sees this at its next buffer and returns; a queued one returns as
            // soon as it starts, because fetch only proceeds from STATE_QUEUED.
            download.state = Download.STATE_STOPPED;
        }
    }

    public void resume(Download download) {
        if (download.state == Download.STATE_STOPPED || download.state == Download.STATE_FAILED) {
            // Back to queued so fetch accepts it; fetch then continues from the length of the
            // existing file.
            download.state = Download.STATE_QUEUED;
            run(download);
        }
    }

    /** Stops the download and removes its file and entry. */
    public void remove(Download download) {
        download.state = Download.STATE_STOPPED;
        downloads.remove(download.request.uri);
        // The file is deleted even if a fetch is still writing to it; the fetch stops at its next
        // buffer because the state is no longer downloading.
        getFile(download).delete();
    }

    private void run(final Download download) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                fetch(download);
            }
        });
    }

    private void fetch(Download download) {
        // Anything no longer queued, such as a download paused or removed while waiting in the
        // pool, is skipped.
        if (download.state != Download.STATE_QUEUED) {
            return;
        }
        File file = getFile(download);
        HttpURLConnection connection = null;
        try {
            directory.mkdirs();
            long done = file.exists() ? file.length() : 0;
            connection = (HttpURLConnection) new URL(download.request.uri.toString()).openConnection();
            if (done > 0) {
                // With 1000 bytes already on disk the header is "bytes=1000-", asking for the
                // rest.
                connection.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = connection.getResponseCode();
            // Only a 206 answer continues the file; any other code restarts from zero and the file
            // is overwritten because append is false.
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            if (!append) {
                done = 0;
            }
            long length = connection.getContentLengthLong();
            // With 1000 bytes kept and 500 announced, contentLength is 1500; an unknown length
            // from the server stays -1.
            download.contentLength = length < 0 ? -1 : done + length;
            download.bytesDownloaded = done;
            download.state = Download.STATE_DOWNLOADING;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
                byte[] buffer = new byte[16384];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    // Leaving here skips STATE_COMPLETED; the streams are still closed by
                    // try-with-resources and the connection by the finally block.
                    if (download.state != Download.STATE_DOWNLOADING) {
                        return;
                    }
                    out.write(buffer, 0, n);
                    download.bytesDownloaded += n;
                }
            }
            download.state = Download.STATE_COMPLETED;
        } catch (Exception e) {
            Logger.error(e);
            // Only a transfer in progress becomes failed, so a download stopped by pause or remove
            // keeps STATE_STOPPED.
            if (download.state == Download.STATE_DOWNLOADING) {
                download.state = Download.STATE_FAILED;
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
