/*
 * Keeps modules, feeds and items in one SQLite file through SQLiteOpenHelper, which calls onCreate
 * the first time the database is opened to build the tables and seed them from the metadata. Item
 * reads all go through queryItems, which adds the deleted, hide-read, sort and paging rules, and
 * readItems, which turns rows into FeedItem objects; callers only supply a WHERE fragment and its
 * arguments. feedsOf chooses a module's feeds by ModuleId or, for FeedGroup modules, by the feed
 * ids in the module's JSON. Writes are small UPDATEs, mostly one item at a time.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import app.feeditem.model.FeedGroupJsonData;

import com.appyet.manager.Settings;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's SQLite database: modules, feeds and their items. The first run seeds modules and
 * feeds from the metadata. Item lists leave deleted items out, and read items while hide-read is
 * on, in the order the settings sort by; each item has its Feed attached.
 */
public class Repository extends SQLiteOpenHelper {

    /**
     * Indexed by settings.getSortArticleBy(): 0 is newest first, 1 is oldest first and 2 is title
     * order ignoring case. FeedItemId breaks ties between equal dates, so paging is stable.
     */
    private static final String[] SORT_ORDERS = {"PubDate DESC, FeedItemId DESC", "PubDate ASC, FeedItemId ASC", "Title COLLATE NOCASE ASC"};
    /**
     * readItems reads these columns by position 0 to 15, so this list and readItems must change
     * together.
     */
    private static final String ITEM_COLUMNS = "FeedItemId, FeedId, Guid, Title, Link, Description, Author, PubDate, ThumbnailUrl, "
            + "EnclosureLink, EnclosureType, EnclosureDuration, EnclosureCurrentPosition, IsRead, IsStar, IsDeleted";

    private final Metadata metadata;
    private final Settings settings;

    public Repository(Context context, Metadata metadata, Settings settings) {
        // Version 1 of the schema. SQLiteOpenHelper compares this number with the stored one to
        // decide whether to call onCreate or onUpgrade.
        super(context, "all2017.db", null, 1);
        this.metadata = metadata;
        this.settings = settings;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ModuleId has no AUTOINCREMENT and is filled from the metadata, so each stored module
        // keeps its metadata Id, which FeedCache relies on through the guid match.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Type TEXT, Name TEXT, Layout TEXT, JsonData TEXT, IsSubscribed INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER, Guid TEXT, Link TEXT, Title TEXT, ImageLink TEXT, FeedType TEXT, Etag TEXT, LastModified TEXT)");
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT, Title TEXT, Link TEXT, Description TEXT, Author TEXT, PubDate INTEGER, ThumbnailUrl TEXT, "
                + "EnclosureLink TEXT, EnclosureType TEXT, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER, IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0)");
        // Allows one row per guid per feed, while the same guid may appear in two feeds. Inserting
        // an existing pair fails, and insert returns -1.
        db.execSQL("CREATE UNIQUE INDEX FeedItemGuid ON FeedItem (FeedId, Guid)");
        // This runs inside the transaction SQLiteOpenHelper opens for onCreate, so an exception
        // here leaves no half-built database.
        for (MetadataModule m : metadata.MetadataModules) {
            ContentValues values = new ContentValues();
            values.put("ModuleId", m.Id);
            values.put("Guid", m.Guid);
            values.put("Type", m.Type);
            values.put("Name", m.Name);
            values.put("Layout", m.Layout);
            values.put("JsonData", m.JsonData);
            db.insert("Module", null, values);
        }
        // Only module, guid, link and title are seeded; updateFeed fills in the title, image, type
        // and cache headers after reads.
        for (MetadataModuleFeed f : metadata.MetadataModuleFeeds) {
            ContentValues values = new ContentValues();
            values.put("ModuleId", f.ModuleId);
            values.put("Guid", f.Guid);
            values.put("Link", f.Link);
            values.put("Title", f.Title);
            db.insert("Feed", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Modules

    private static Module readModule(Cursor c) {
        // Used with "SELECT *", so it depends on the column order created in onCreate: id, guid,
        // type, name, layout, JSON, subscribed.
        Module m = new Module();
        m.setModuleId(c.getLong(0));
        m.setGuid(c.getString(1));
        m.setType(c.getString(2));
        m.setName(c.getString(3));
        m.setLayout(c.getString(4));
        m.setJsonData(c.getString(5));
        // Flags are stored as 1 or 0.
        m.setIsSubscribed(c.getInt(6) == 1);
        return m;
    }

    /** The subscribed modules, in metadata order. */
    public List<Module> getModules() {
        List<Module> modules = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Module WHERE IsSubscribed = 1 ORDER BY ModuleId", null)) {
            while (c.moveToNext()) {
                modules.add(readModule(c));
            }
        }
        return modules;
    }

    /**
     * Returns null when no module has this id.
     */
    public Module getModule(Long moduleId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Module WHERE ModuleId = ?", args(moduleId))) {
            return c.moveToFirst() ? readModule(c) : null;
        }
    }

    public void setModuleSubscribed(Long moduleId, boolean subscribed) {
        getWritableDatabase().execSQL("UPDATE Module SET IsSubscribed = ? WHERE ModuleId = ?", new Object[]{subscribed ? 1 : 0, moduleId});
    }

    public void setModuleLayout(Long moduleId, String layout) {
        getWritableDatabase().execSQL("UPDATE Module SET Layout = ? WHERE ModuleId = ?", new Object[]{layout, moduleId});
    }

    /** Removes the feeds and items of unsubscribed modules. */
    public void cleanup() {
        SQLiteDatabase db = getWritableDatabase();
        // Items go first, while the Feed rows that tie them to modules still exist; in the other
        // order they could no longer be found.
        db.execSQL("DELETE FROM FeedItem WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 0))");
        db.execSQL("DELETE FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 0)");
    }

    /** The clause that picks a module's feeds: a FeedGroup's are the feedIds of its JsonData. */
    private String feedsOf(Long moduleId, List<String> clauseArgs) {
        Module module = getModule(moduleId);
        if (module != null && "FeedGroup".equals(module.getType())) {
            // The JSON is parsed again on each call.
            FeedGroupJsonData group = new Gson().fromJson(module.getJsonData(), FeedGroupJsonData.class);
            for (Long id : group.feedIds) {
                clauseArgs.add(String.valueOf(id));
            }
            return "FeedId IN (" + placeholders(group.feedIds.size()) + ")";
        }
        // Any other type, or a module that does not exist, selects by ModuleId through the Feed
        // table.
        clauseArgs.add(String.valueOf(moduleId));
        return "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)";
    }

    /** Unread, not deleted items of a module. */
    public int getUnreadCount(Long moduleId) {
        List<String> a = new ArrayList<>();
        String feeds = feedsOf(moduleId, a);
        // Does not go through queryItems, so the count ignores the hide-read setting, paging and
        // sort order.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM FeedItem WHERE IsRead = 0 AND IsDeleted = 0 AND " + feeds,
                a.toArray(new String[0]))) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    // Feeds

    public List<Feed> getFeeds() {
        List<Feed> feeds = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT FeedId, ModuleId, Guid, Link, Title, ImageLink, FeedType, Etag, LastModified FROM Feed", null)) {
            while (c.moveToNext()) {
                Feed f = new Feed();
                f.setFeedId(c.getLong(0));
                f.setModuleId(c.getLong(1));
                f.setGuid(c.getString(2));
                f.setLink(c.getString(3));
                f.setTitle(c.getString(4));
                f.setImageLink(c.getString(5));
                // The type is stored as the enum name; a NULL column stays null.
                f.setFeedType(c.isNull(6) ? null : Feed.FeedTypeEnum.valueOf(c.getString(6)));
                f.setEtag(c.getString(7));
                f.setLastModified(c.getString(8));
                feeds.add(f);
            }
        }
        return feeds;
    }

    /**
     * Loads every feed and filters in memory.
     */
    public List<Feed> getFeedsByModule(Long moduleId) {
        List<Feed> feeds = new ArrayList<>();
        for (Feed feed : getFeeds()) {
            if (feed.getModuleId().equals(moduleId)) {
                feeds.add(feed);
            }
        }
        return feeds;
    }

    /** Stores what a read told of the feed: its title, image, type and cache headers. */
    public void updateFeed(Feed feed) {
        ContentValues values = new ContentValues();
        values.put("Title", feed.getTitle());
        values.put("ImageLink", feed.getImageLink());
        values.put("FeedType", feed.getFeedType() == null ? null : feed.getFeedType().name());
        values.put("Etag", feed.getEtag());
        values.put("LastModified", feed.getLastModified());
        // Only these five columns change; ModuleId, Guid and Link keep their values. An unknown
        // FeedId updates no row.
        getWritableDatabase().update("Feed", values, "FeedId = ?", args(feed.getFeedId()));
    }

    // Items

    private static String[] args(Object... values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = String.valueOf(values[i]);
        }
        return result;
    }

    /**
     * A count of 3 gives "?,?,?", and 0 gives an empty string.
     */
    private static String placeholders(int count) {
        return TextUtils.join(",", java.util.Collections.nCopies(count, "?"));
    }

    private List<FeedItem> queryItems(String where, List<String> whereArgs, long limit, long offset) {
        // Deleted items are always dropped, whatever the caller's clause says.
        StringBuilder sql = new StringBuilder("SELECT " + ITEM_COLUMNS + " FROM FeedItem WHERE IsDeleted = 0");
        // The setting is read on every query, so a change applies from the next page on.
        if (settings.isHideRead()) {
            sql.append(" AND IsRead = 0");
        }
        if (where != null) {
            // The caller's clause is wrapped in parentheses, so an OR inside it, as in search,
            // cannot escape the AND with the base filter.
            sql.append(" AND (").append(where).append(")");
        }
        // The setting is clamped to 0 to 2: -1 gives newest first and 5 gives title order.
        sql.append(" ORDER BY ").append(SORT_ORDERS[Math.max(0, Math.min(SORT_ORDERS.length - 1, settings.getSortArticleBy()))]);
        // Limit and offset are bound as the last two arguments, after the clause's own. For
        // example, limit 20 with offset 40 returns rows 41 to 60 of the sorted result.
        sql.append(" LIMIT ? OFFSET ?");
        List<String> all = new ArrayList<>(whereArgs);
        all.add(String.valueOf(limit));
        all.add(String.valueOf(offset));
        return readItems(sql.toString(), all.toArray(new String[0]));
    }

    private List<FeedItem> readItems(String sql, String[] sqlArgs) {
        // All feeds are loaded once per call into a map, so each row gets its Feed without a query
        // per row.
        Map<Long, Feed> feeds = new HashMap<>();
        for (Feed feed : getFeeds()) {
            feeds.put(feed.getFeedId(), feed);
        }
        List<FeedItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, sqlArgs)) {
            while (c.moveToNext()) {
                FeedItem i = new FeedItem();
                i.setFeedItemId(c.getLong(0));
                i.setFeedId(c.getLong(1));
                i.setGuid(c.getString(2));
                i.setTitle(c.getString(3));
                i.setLink(c.getString(4));
                i.setDescription(c.getString(5));
                i.setAuthor(c.getString(6));
                // PubDate holds epoch milliseconds; NULL stays null rather than becoming the
                // epoch.
                i.setPubDate(c.isNull(7) ? null : new Date(c.getLong(7)));
                i.setThumbnailUrl(c.getString(8));
                i.setEnclosureLink(c.getString(9));
                i.setEnclosureType(c.getString(10));
                i.setEnclosureDuration(c.isNull(11) ? null : c.getInt(11));
                i.setEnclosureCurrentPosition(c.isNull(12) ? null : c.getInt(12));
                // Flags are stored as 1 or 0.
                i.setIsRead(c.getInt(13) == 1);
                i.setIsStar(c.getInt(14) == 1);
                i.setIsDeleted(c.getInt(15) == 1);
                i.setFeed(feeds.get(i.getFeedId()));
                items.add(i);
            }
        }
        return items;
    }

    /**
     * Selects by ModuleId only; FeedGroup modules need getFeedItemsByGroup.
     */
    public List<FeedItem> getFeedItemsByModule(Long moduleId, long limit, long offset) {
        List<String> a = new ArrayList<>();
        a.add(String.valueOf(moduleId));
        return queryItems("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", a, limit, offset);
    }

    public List<FeedItem> getFeedItemsByGroup(FeedGroupJsonData group, long limit, long offset) {
        List<String> a = new ArrayList<>();
        for (Long id : group.feedIds) {
            a.add(String.valueOf(id));
        }
        return queryItems("FeedId IN (" + placeholders(a.size()) + ")", a, limit, offset);
    }

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        return queryItems(null, new ArrayList<String>(), limit, offset);
    }

    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        List<String> a = new ArrayList<>();
        // The term is wrapped in % for a substring match on the title or the description. A % or _
        // inside the term also acts as a wildcard.
        a.add("%" + term + "%");
        a.add("%" + term + "%");
        return queryItems("Title LIKE ? OR Description LIKE ?", a, limit, offset);
    }

    /** Items matching a given WHERE clause; with ids, only those items. */
    public List<FeedItem> getFeedItemsWhere(String where, List<Long> ids, long limit, long offset) {
        List<String> a = new ArrayList<>();
        String clause = where;
        if (ids != null) {
            for (Long id : ids) {
                a.add(String.valueOf(id));
            }
            // The caller's clause is kept in parentheses and ANDed with the id list, so both must
            // match.
            clause = "(" + where + ") AND FeedItemId IN (" + placeholders(a.size()) + ")";
        }
        return queryItems(clause, a, limit, offset);
    }

    /** The stored state of the given items (nulls and preview items skipped), read again. */
    public List<FeedItem> reloadFeedItems(List<FeedItem> items) {
        // Skips queryItems, so deleted and read items come back too. Rows arrive in the order
        // SQLite returns them, not the input order, and items no longer stored are absent.
        List<String> a = new ArrayList<>();
        for (FeedItem item : items) {
            if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
                a.add(String.valueOf(item.getFeedItemId()));
            }
        }
        if (a.isEmpty()) {
            return new ArrayList<>();
        }
        return readItems("SELECT " + ITEM_COLUMNS + " FROM FeedItem WHERE FeedItemId IN (" + placeholders(a.size()) + ")", a.toArray(new String[0]));
    }

    /** The guids already stored for a feed. */
    public Set<String> getFeedItemGuids(Long feedId) {
        // A set, so the same guid is held once and lookups are quick.
        Set<String> guids = new HashSet<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT Guid FROM FeedItem WHERE FeedId = ?", args(feedId))) {
            while (c.moveToNext()) {
                guids.add(c.getString(0));
            }
        }
        return guids;
    }

    /**
     * IsRead, IsStar and IsDeleted take their default 0 and the position stays NULL. The id set
     * afterwards is the new row id, or -1 when the insert failed, for example on an existing
     * FeedId and Guid pair.
     */
    public void insertFeedItem(FeedItem item) {
        ContentValues v = new ContentValues();
        v.put("FeedId", item.getFeedId());
        v.put("Guid", item.getGuid());
        v.put("Title", item.getTitle());
        v.put("Link", item.getLink());
        v.put("Description", item.getDescription());
        v.put("Author", item.getAuthor());
        v.put("PubDate", item.getPubDate() == null ? null : item.getPubDate().getTime());
        v.put("ThumbnailUrl", item.getThumbnailUrl());
        v.put("EnclosureLink", item.getEnclosureLink());
        v.put("EnclosureType", item.getEnclosureType());
        v.put("EnclosureDuration", item.getEnclosureDuration());
        item.setFeedItemId(getWritableDatabase().insert("FeedItem", null, v));
    }

    private void setFlag(String column, boolean value, Long feedItemId) {
        // The column name is joined into the SQL text; callers pass only IsRead, IsStar or
        // IsDeleted.
        getWritableDatabase().execSQL("UPDATE FeedItem SET " + column + " = ? WHERE FeedItemId = ?", new Object[]{value ? 1 : 0, feedItemId});
    }

    public void updateRead(FeedItem item, boolean read) {
        setFlag("IsRead", read, item.getFeedItemId());
    }

    public void updateStar(Long feedItemId, boolean star) {
        setFlag("IsStar", star, feedItemId);
    }

    public void updateDeleted(FeedItem item, boolean deleted) {
        setFlag("IsDeleted", deleted, item.getFeedItemId());
    }

    /** Sets the deleted flag of the items; returns how many there were. */
    public int updateDeletedItems(List<FeedItem> items, boolean deleted) {
        // One transaction, so all items change together or none do, and the writes are committed
        // once instead of once per item.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                setFlag("IsDeleted", deleted, item.getFeedItemId());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Returns the list size, which also counts items whose id matched no row.
        return items.size();
    }

    public void updateEnclosurePosition(Long feedItemId, Integer position) {
        getWritableDatabase().execSQL("UPDATE FeedItem SET EnclosureCurrentPosition = ? WHERE FeedItemId = ?", new Object[]{position, feedItemId});
    }

    /** Marks the items read; the list may hold nulls. */
    public void markRead(List<FeedItem> items) {
        // Each item is its own UPDATE, outside any transaction.
        for (FeedItem item : items) {
            if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
                setFlag("IsRead", true, item.getFeedItemId());
            }
        }
    }

    public void markAllReadByModule(Long moduleId) {
        List<String> a = new ArrayList<>();
        String feeds = feedsOf(moduleId, a);
        // Unlike getUnreadCount, this also marks deleted items read.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + feeds, a.toArray());
    }

    /** Marks read the items of a FeedQuery module's query, a given WHERE clause. */
    public void markReadByQuery(String query) {
        // The query is added to the SQL as text with no arguments, so it must be a complete WHERE
        // clause with its values written inline.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + query);
    }
}
