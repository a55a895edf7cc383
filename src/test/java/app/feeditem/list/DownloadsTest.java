/*
 * Takes one podcast episode through its whole download life. It starts the download from the
 * long-press sheet, waits for completion and compares the bytes with those the server serves. It
 * then finds the episode in the Downloads module, fakes a half-finished download to pause and
 * resume it, and finally deletes it. waitFor polls the Download object returned by the tracker.
 */
package app.feeditem.list;

import static app.feeditem.list.FeedItemListTest.list;
import static app.feeditem.list.FeedItemListTest.position;
import static app.feeditem.list.FeedItemListTest.sheet;
import static app.feeditem.list.FeedItemListTest.titles;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import app.AppTestBase;

import com.appyet.activity.MainActivity;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.bassim.all2017.R;
import com.google.android.exoplayer2.offline.Download;

import org.junit.Test;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;

/** Media downloads: from the sheet, onto the row, into the Download list, and back. */
public class DownloadsTest extends AppTestBase {

    private static final String EPISODE = "http://localhost:8089/media/episode1.mp3";

    private static void waitFor(Download download, int state) throws InterruptedException {
        // Polls at most 200 times every 20 ms, about four seconds, then asserts, so a timeout
        // fails showing the expected and actual states.
        for (int i = 0; i < 200 && download.state != state; i++) {
            Thread.sleep(20);
        }
        assertEquals(state, download.state);
    }

    private static String rowState(FeedItemListFragment fragment, String title) {
        // Reads the download label through the row's view holder, which is null if that row is not
        // laid out.
        return ((TextView) fragment.recyclerView.findViewHolderForAdapterPosition(position(fragment, title)).itemView
                .findViewById(R.id.feeditem_download)).getText().toString();
    }

    @Test
    public void downloadsFromTheSheetShowsTheStateAndListsTheDownload() throws Exception {
        syncFeeds();
        MainActivity activity = startMain();
        openModule(activity, "Podcasts");
        FeedItemListFragment podcasts = list(activity);
        // While nothing is stored, the sheet's last entry is Download, and tapping it starts the
        // download.
        assertEquals(List.of("Star / unstar", "Read / unread", "Played / not played", "Delete", "Download"), sheet(podcasts, "Episode 1", "Download"));
        DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        Download download = tracker.getDownload(EPISODE);
        waitFor(download, Download.STATE_COMPLETED);
        idle();
        assertEquals("Downloaded", rowState(podcasts, "Episode 1"));
        byte[] served = new java.net.URL(EPISODE).openStream().readAllBytes();
        File file = tracker.getFile(download);
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
        // Once the download completes, that entry reads Delete download; the empty tap string taps
        // nothing.
        assertEquals(List.of("Star / unstar", "Read / unread", "Played / not played", "Delete", "Delete download"), sheet(podcasts, "Episode 1", ""));

        openModule(activity, "Downloads");
        assertEquals(List.of("Episode 1"), titles(list(activity)));

        try (RandomAccessFile half = new RandomAccessFile(file, "rw")) {
            // The file is cut to half its length and the state is set by hand, so the row looks
            // like a download in progress and the sheet offers Pause download.
            half.setLength(served.length / 2);
        }
        download.state = Download.STATE_DOWNLOADING;
        FeedItemListFragment downloads = list(activity);
        assertEquals(List.of("Star / unstar", "Read / unread", "Played / not played", "Delete", "Pause download", "Delete download"),
                sheet(downloads, "Episode 1", "Pause download"));
        // The pause takes effect before idle(), so the state is already STOPPED.
        assertEquals(Download.STATE_STOPPED, download.state);
        idle();
        assertEquals("Paused", rowState(downloads, "Episode 1"));
        assertEquals(List.of("Star / unstar", "Read / unread", "Played / not played", "Delete", "Resume download", "Delete download"),
                sheet(downloads, "Episode 1", "Resume download"));
        // Resuming has to fill the file again, so the bytes match the served ones in full.
        waitFor(download, Download.STATE_COMPLETED);
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));

        sheet(downloads, "Episode 1", "Delete download");
        assertNull(tracker.getDownload(EPISODE));
        assertFalse(file.exists());
        downloads.reloadItems();
        idle();
        assertEquals(List.of(), titles(list(activity)));
    }
}
