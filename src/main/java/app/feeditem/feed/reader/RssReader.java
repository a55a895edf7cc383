/*
 * Lets FeedReader parse RSS 2.0: the root must be rss, and each item element becomes one FeedItem.
 */
package app.feeditem.feed.reader;

import android.content.Context;

/**
 * Reads RSS 2.0 feeds.
 */
public class RssReader extends FeedReader {

    public RssReader(Context context) {
        super(context);
    }

    @Override
    protected String rootName() {
        return "rss";
    }

    @Override
    protected String itemName() {
        return "item";
    }
}
