/*
 * Keeps feeds in memory for the lists and answers FeedQuery modules. queryFeedItems finds the
 * metadata module with the stored module's guid, then the SQL query registered for that metadata
 * id, and runs it through the repository with its usual filters, sort order and paging.
 */
package com.appyet.data;

import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The feeds as the list last loaded them, and the items of FeedQuery modules.
 */
public class FeedCache {

    /**
     * Filled by callers as the list loads; feedsById and metadataFeedsById index feeds by id. They
     * are Hashtables, so single reads and writes are synchronized.
     */
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedsById = new Hashtable<>();
    public Hashtable<Long, MetadataModuleFeed> metadataFeedsById = new Hashtable<>();

    private final Repository repository;
    private final Metadata metadata;

    public FeedCache(Repository repository, Metadata metadata) {
        this.repository = repository;
        this.metadata = metadata;
    }

    /** The items of the module's query: the MetadataModuleFeedSql of its metadata module. */
    public List<FeedItem> queryFeedItems(Module module, long limit, long offset) {
        // The first metadata module with a matching guid and its first query win; no match gives
        // an empty list.
        for (MetadataModule metadataModule : metadata.MetadataModules) {
            if (metadataModule.Guid.equals(module.getGuid())) {
                for (MetadataModuleFeedSql sql : metadata.MetadataModuleFeedSqls) {
                    if (sql.ModuleId == metadataModule.Id) {
                        // No id filter is passed, so the query applies to all items, still minus
                        // deleted ones and, with hide-read on, read ones.
                        return repository.getFeedItemsWhere(sql.Query, null, limit, offset);
                    }
                }
            }
        }
        return new ArrayList<>();
    }
}
