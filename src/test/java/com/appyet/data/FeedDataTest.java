/*
 * Exercises feed handling against a local feed server: each reader parses its own format and
 * rejects the others, and the sync manager fills the repository without duplicates. Repository
 * queries are then checked by module, group, search, star, read state, sort order and soft
 * deletion. Tests that query stored items first call syncFeeds from AppTestBase. Settings changed
 * through app.settings alter later repository answers, so the order of calls within a test
 * matters.
 */
package com.appyet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.AppTestBase;
import app.feeditem.feed.reader.AtomReader;
import app.feeditem.feed.reader.RdfReader;
import app.feeditem.feed.reader.ReadResult;
import app.feeditem.feed.reader.RssReader;
import app.feeditem.model.FeedGroupJsonData;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Feed data: the readers, the sync, and the repository's queries over what it stored. */
public class FeedDataTest extends AppTestBase {

    /**
     * Only the link is set, so whatever a reader returns comes from the file served at that
     * address.
     */
    private static Feed feed(String file) {
        Feed feed = new Feed();
        feed.setLink("http://localhost:8089/feeds/" + file);
        return feed;
    }

    private static List<String> titles(List<FeedItem> items) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void eachReaderReadsItsFormatAndFailsOnAnother() {
        ReadResult rss = new RssReader(app).read(feed("rss.xml"));
        assertEquals(ReadResult.Status.Success, rss.getStatus());
        assertEquals("Daily News", rss.getFeed().getTitle());
        FeedItem story = rss.getFeed().getFeedItems().get(0);
        assertEquals("News story 1", story.getTitle());
        assertEquals("news-1", story.getGuid());
        assertEquals("http://localhost:8089/articles/news-1.html", story.getLink());
        assertEquals(1796112000000L, story.getPubDate().getTime());

        ReadResult atom = new AtomReader(app).read(feed("atom.xml"));
        FeedItem note = atom.getFeed().getFeedItems().get(2);
        assertEquals(Arrays.asList("Tech note 3", "http://localhost:8089/articles/tech-3.html", "urn:tech:3", "Ada"),
                Arrays.asList(note.getTitle(), note.getLink(), note.getGuid(), note.getAuthor()));

        ReadResult rdf = new RdfReader(app).read(feed("rdf.xml"));
        FeedItem digest = rdf.getFeed().getFeedItems().get(0);
        assertEquals(Arrays.asList("Science Digest", "Science digest 1", "Marie", "http://localhost:8089/articles/science-1.html"),
                Arrays.asList(rdf.getFeed().getTitle(), digest.getTitle(), digest.getAuthor(), digest.getGuid()));

        // The podcast feed is RSS with enclosures, so RssReader is used; its second item carries
        // the media URL, the type and a duration of 150.
        FeedItem episode = new RssReader(app).read(feed("podcast.xml")).getFeed().getFeedItems().get(1);
        assertEquals("http://localhost:8089/media/episode2.mp3", episode.getMediaUrl());
        assertEquals("audio/mpeg", episode.getEnclosureType());
        assertEquals(Integer.valueOf(150), episode.getEnclosureDuration());

        // Each reader given another format ends in Failed status, and so does a file the server
        // does not have.
        assertEquals(ReadResult.Status.Failed, new RssReader(app).read(feed("atom.xml")).getStatus());
        assertEquals(ReadResult.Status.Failed, new AtomReader(app).read(feed("rdf.xml")).getStatus());
        assertEquals(ReadResult.Status.Failed, new RdfReader(app).read(feed("rss.xml")).getStatus());
        assertEquals(ReadResult.Status.Failed, new RssReader(app).read(feed("missing.xml")).getStatus());
    }

    @Test
    public void aSecondSyncAddsNothingAndAnUnchangedFeedIsNoChange() throws Exception {
        syncFeeds();
        // A page of 100 at offset 0 is larger than the 14 stored items, so the size is the whole
        // count.
        assertEquals(14, app.repository.getAllFeedItems(100, 0).size());
        Feed rss = app.repository.getFeedsByModule(1L).get(0);
        assertEquals(Feed.FeedTypeEnum.RSS, rss.getFeedType());
        assertEquals(Feed.FeedTypeEnum.ATOM, app.repository.getFeedsByModule(1L).get(1).getFeedType());
        // Syncing the unchanged feed with false reports NoChange, while true makes the same feed
        // report Success; the full sync that follows still leaves 14 items, so repeated reads
        // store no duplicates.
        assertEquals(ReadResult.Status.NoChange, app.syncManager.syncFeed(rss, false).getStatus());
        assertEquals(ReadResult.Status.Success, app.syncManager.syncFeed(rss, true).getStatus());
        syncFeeds();
        assertEquals(14, app.repository.getAllFeedItems(100, 0).size());
    }

    @Test
    public void queriesByModuleGroupQuerySearchAndDownloadIds() throws Exception {
        syncFeeds();
        Repository repository = app.repository;
        assertEquals("Tech note 3", repository.getFeedItemsByModule(1L, 50, 0).get(0).getTitle());
        assertEquals(9, repository.getFeedItemsByModule(1L, 50, 0).size());
        // The last two arguments are a page size and an offset: skipping 3 of module 1's nine
        // items and taking 2 starts at News story 6.
        assertEquals("News story 6", repository.getFeedItemsByModule(1L, 2, 3).get(0).getTitle());
        FeedGroupJsonData group = new FeedGroupJsonData();
        group.feedIds = Arrays.asList(1L, 3L);
        assertEquals(9, repository.getFeedItemsByGroup(group, 50, 0).size());
        assertEquals(Arrays.asList("Science digest 1"), titles(repository.searchFeedItems("number 1", 50, 0)));

        FeedItem episode = repository.getFeedItemsByModule(2L, 50, 0).get(0);
        repository.updateStar(episode.getFeedItemId(), true);
        // After Episode 2 is starred, the feed cache's query for module 4 returns it alone.
        assertEquals(Arrays.asList("Episode 2"), titles(app.feedCache.queryFeedItems(repository.getModule(4L), 50, 0)));
        assertEquals(Arrays.asList("Episode 2"), titles(repository.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0",
                Arrays.asList(episode.getFeedItemId()), 50, 0)));
        assertEquals("Weekly Podcast", episode.getFeed().getTitle());
    }

    @Test
    public void hideReadSortAndDeleteWithUndo() throws Exception {
        syncFeeds();
        Repository repository = app.repository;
        List<FeedItem> science = repository.getFeedItemsByModule(3L, 50, 0);
        assertEquals(Arrays.asList("Science digest 3", "Science digest 2", "Science digest 1"), titles(science));
        // The null entry in the list is tolerated, and only Science digest 3 is marked read.
        repository.markRead(Arrays.asList(null, science.get(0)));
        app.settings.setHideRead(true);
        assertEquals(Arrays.asList("Science digest 2", "Science digest 1"), titles(repository.getFeedItemsByModule(3L, 50, 0)));
        assertEquals(2, repository.getUnreadCount(3L));
        app.settings.setHideRead(false);
        // Hide-read is switched off first so all three digests are listed again; sort mode 1 puts
        // digest 1 first, and mode 2 makes an item of Daily News lead module 1.
        app.settings.setSortArticleBy(1);
        assertEquals("Science digest 1", repository.getFeedItemsByModule(3L, 50, 0).get(0).getTitle());
        app.settings.setSortArticleBy(2);
        assertEquals("Daily News", repository.getFeedItemsByModule(1L, 50, 0).get(0).getFeed().getTitle());

        // updateDeletedItems returns how many items it changed; true hides digests 3 and 2 from
        // module queries and false brings them back.
        assertEquals(2, repository.updateDeletedItems(science.subList(0, 2), true));
        assertEquals(Arrays.asList("Science digest 1"), titles(repository.getFeedItemsByModule(3L, 50, 0)));
        repository.updateDeletedItems(science.subList(0, 2), false);
        assertEquals(3, repository.getFeedItemsByModule(3L, 50, 0).size());
        assertNull(repository.getFeedItemsByModule(3L, 50, 0).get(0).getEnclosureLink());
        // The list given is null followed by digest 3, yet index 0 of the answer is digest 3 with
        // its stored read flag, so null entries are dropped from the reloaded list.
        assertTrue(repository.reloadFeedItems(Arrays.asList(null, science.get(0))).get(0).getIsRead());

        assertEquals(8, repository.getUnreadCount(5L));
        // Marking module 5 read brings its count to 0 but leaves 3 unread in module 1 and 2 in
        // module 2.
        repository.markAllReadByModule(5L);
        assertEquals(0, repository.getUnreadCount(5L));
        assertEquals(3, repository.getUnreadCount(1L));
        assertEquals(2, repository.getUnreadCount(2L));
    }
}
