/*
 * Holds one row of the FeedItem table plus screen-only state: the stored columns that Repository
 * reads and writes, the Feed it belongs to, and download and playback fields for the rows. compare
 * and applyChange work as a pair on the same five fields: a reloaded copy is checked with compare
 * and, when it differs, its state is copied over with applyChange, so the held object takes the
 * new state without being replaced. Only the columns listed in Repository are stored; the flag and
 * the public fields live in memory only.
 */
package com.appyet.data;

import android.content.Context;

import java.util.Date;
import java.util.Objects;

public class FeedItem {

    public enum FlagEnum { None, New }

    /**
     * Null until the item is inserted. insertFeedItem then sets it from SQLiteDatabase.insert,
     * which returns -1 when the insert fails; reloadFeedItems and markRead skip negative ids.
     */
    private Long feedItemId;
    private Long feedId;
    private String guid;
    private String title;
    private String link;
    private String description;
    private String author;
    /**
     * Stored as epoch milliseconds in the PubDate column; a NULL column reads back as null.
     */
    private Date pubDate;
    private String thumbnailUrl;
    private String enclosureLink;
    private String enclosureType;
    /**
     * Duration and current position are Integer so that null can stand for no value, matching NULL
     * columns.
     */
    private Integer enclosureDuration;
    private Integer enclosureCurrentPosition;
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    /**
     * Attached by Repository from the Feed table on every read; it is null when no feed row has
     * this FeedId.
     */
    private Feed feed;
    /**
     * Not a column, so every item read from the database starts as None.
     */
    private FlagEnum flag = FlagEnum.None;

    /** Download state shown on the row: a Download.STATE_*, -1 no download, -2 not known yet. */
    public int DownloadState = -2;
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    /** True when the stored state of both items is the same. */
    public boolean compare(FeedItem other, Context context) {
        // Compares read, star, deleted, playback position and title only. Differences in other
        // columns or in the screen-only fields count as equal. Objects.equals makes two null
        // positions or titles match.
        return isRead == other.isRead && isStar == other.isStar && isDeleted == other.isDeleted
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition)
                && Objects.equals(title, other.title);
    }

    /** Takes over the stored state of the other item. */
    public void applyChange(FeedItem other) {
        // Copies exactly the fields that compare checks, so afterwards compare with the same item
        // returns true.
        isRead = other.isRead;
        isStar = other.isStar;
        isDeleted = other.isDeleted;
        enclosureCurrentPosition = other.enclosureCurrentPosition;
        title = other.title;
    }

    /** The enclosure is the item's media. */
    public String getMediaUrl() {
        // Returns the same value as getEnclosureLink.
        return enclosureLink;
    }

    public Long getFeedItemId() {
        return feedItemId;
    }

    public void setFeedItemId(Long feedItemId) {
        this.feedItemId = feedItemId;
    }

    public Long getFeedId() {
        return feedId;
    }

    public void setFeedId(Long feedId) {
        this.feedId = feedId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getEnclosureLink() {
        return enclosureLink;
    }

    public void setEnclosureLink(String enclosureLink) {
        this.enclosureLink = enclosureLink;
    }

    public String getEnclosureType() {
        return enclosureType;
    }

    public void setEnclosureType(String enclosureType) {
        this.enclosureType = enclosureType;
    }

    public Integer getEnclosureDuration() {
        return enclosureDuration;
    }

    public void setEnclosureDuration(Integer enclosureDuration) {
        this.enclosureDuration = enclosureDuration;
    }

    public Integer getEnclosureCurrentPosition() {
        return enclosureCurrentPosition;
    }

    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) {
        this.enclosureCurrentPosition = enclosureCurrentPosition;
    }

    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean getIsStar() {
        return isStar;
    }

    public void setIsStar(boolean isStar) {
        this.isStar = isStar;
    }

    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
    }

    public FlagEnum getFlag() {
        return flag;
    }

    public void setFlag(FlagEnum flag) {
        this.flag = flag;
    }
}
