/*
 * Pairs the outcome of a read with the feed it filled; FeedReader.read passes a feed only with
 * Success.
 */
package app.feeditem.feed.reader;

import com.appyet.data.Feed;

public class ReadResult {

    /**
     * NoChange is the server's 304 answer, with nothing parsed.
     */
    public enum Status { Success, Failed, NoChange }

    private final Status status;
    private final Feed feed;

    public ReadResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() {
        return status;
    }

    /** The feed read, with its items; null unless Success. */
    public Feed getFeed() {
        return feed;
    }
}
