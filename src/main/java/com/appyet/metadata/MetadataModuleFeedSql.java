/*
 * Ties a query string to the module whose Id equals ModuleId.
 */
package com.appyet.metadata;

/**
 * The items of a FeedQuery module: a WHERE clause over FeedItem.
 */
public class MetadataModuleFeedSql {
    public long ModuleId;
    public String Query;
}
