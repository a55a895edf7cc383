/*
 * Reads feeds on one background thread and saves the items not yet stored. syncModule and syncAll
 * pass a feed list to start(), which counts the job in syncing and runs each feed through syncFeed
 * on the executor. When the job ends, it lowers the count and broadcasts itemUpdateAction, even if
 * a feed threw. The executor has a single thread, so jobs run one after another in the order they
 * were submitted.
 */
package com.appyet.manager;

import android.content.Intent;

import app.feeditem.feed.reader.AtomReader;
import app.feeditem.feed.reader.FeedReader;
import app.feeditem.feed.reader.RdfReader;
import app.feeditem.feed.reader.ReadResult;
import app.feeditem.feed.reader.RssReader;
import app.feeditem.util.Logger;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the feeds in the background and stores their new items; broadcasts itemUpdateAction
 * when a sync ends.
 */
public class SyncManager {

    /**
     * Captures the src of the first img tag, quoted with either quote mark; the match ignores
     * case, so IMG and SRC also match.
     */
    private static final Pattern IMAGE = Pattern.compile("<img[^>]+src=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private final ApplicationContext context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Counts jobs queued or running. It is raised on the caller's thread before submission, so a
     * poll right after syncAll already sees it above zero.
     */
    private final AtomicInteger syncing = new AtomicInteger();

    public SyncManager(ApplicationContext context) {
        this.context = context;
    }

    public int getSyncingCount() {
        return syncing.get();
    }

    /** Syncs one module's feeds; force skips the feed's Etag and Last-Modified. */
    public void syncModule(final Long moduleId, final boolean force) {
        start(context.repository.getFeedsByModule(moduleId), force);
    }

    /** Syncs every feed. */
    public void syncAll(boolean force) {
        start(context.repository.getFeeds(), force);
    }

    private void start(final List<Feed> feeds, final boolean force) {
        syncing.incrementAndGet();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    for (Feed feed : feeds) {
                        syncFeed(feed, force);
                    }
                } finally {
                    // In finally so the count drops and the broadcast is sent even when a feed
                    // throws an unchecked exception.
                    syncing.decrementAndGet();
                    context.sendBroadcast(new Intent(context.itemUpdateAction).setPackage(context.getPackageName()));
                }
            }
        });
    }

    /** Reads a feed (its stored type first, else RSS, Atom, RDF) and stores its new items. */
    public ReadResult syncFeed(Feed feed, boolean force) {
        // The validators are cleared on the same Feed object before the read, so force applies to
        // this read; the cleared values are saved only on the success path, by updateFeed.
        if (force) {
            feed.setEtag(null);
            feed.setLastModified(null);
        }
        // Every type is tried, with the stored type moved to the front: a feed stored as ATOM
        // tries ATOM first, then the other types in enum order.
        List<Feed.FeedTypeEnum> types = new ArrayList<>(Arrays.asList(Feed.FeedTypeEnum.values()));
        if (feed.getFeedType() != null) {
            types.remove(feed.getFeedType());
            types.add(0, feed.getFeedType());
        }
        ReadResult result = null;
        for (Feed.FeedTypeEnum type : types) {
            result = reader(type).read(feed);
            // Any status other than Failed ends the search and records the type, even a status
            // that is not Success; the check below then returns early.
            if (result.getStatus() != ReadResult.Status.Failed) {
                feed.setFeedType(type);
                break;
            }
        }
        // result stays null only if the enum has no constants. A result that is not Success
        // returns without touching the database.
        if (result == null || result.getStatus() != ReadResult.Status.Success) {
            return result;
        }
        try {
            // Used as a seen-set: add() is false for a guid already stored or already met in this
            // batch, so an item repeated inside one feed is inserted once.
            Set<String> stored = context.repository.getFeedItemGuids(feed.getFeedId());
            List<FeedItem> items = feed.getFeedItems();
            for (FeedItem item : items) {
                prepareFeedItem(feed, item);
            }
            processFeedItems(items, true);
            for (FeedItem item : items) {
                if (stored.add(item.getGuid())) {
                    context.repository.insertFeedItem(item);
                }
            }
            context.repository.updateFeed(feed);
        } catch (Exception e) {
            Logger.error(e);
        }
        return result;
    }

    private FeedReader reader(Feed.FeedTypeEnum type) {
        switch (type) {
            case ATOM:
                return new AtomReader(context);
            case RDF:
                return new RdfReader(context);
            default:
                return new RssReader(context);
        }
    }

    /** Ties an item read from a feed to that feed. */
    public void prepareFeedItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        item.setFeedId(feed.getFeedId());
        if (item.getGuid() == null) {
            item.setGuid(item.getLink() != null ? item.getLink() : item.getTitle());
        }
    }

    /** Gives items without a thumbnail their description's first image; flags them new. */
    public void processFeedItems(List<FeedItem> items, boolean markNew) {
        for (FeedItem item : items) {
            if (item.getThumbnailUrl() == null && item.getDescription() != null) {
                Matcher matcher = IMAGE.matcher(item.getDescription());
                if (matcher.find()) {
                    item.setThumbnailUrl(matcher.group(1));
                }
            }
            if (markNew) {
                item.setFlag(FeedItem.FlagEnum.New);
            }
        }
    }
}
