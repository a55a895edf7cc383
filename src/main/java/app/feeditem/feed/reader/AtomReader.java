/*
 * Lets FeedReader parse Atom: the root must be feed, and each entry element becomes one FeedItem.
 */
package app.feeditem.feed.reader;

import android.content.Context;

/**
 * Reads Atom feeds.
 */
public class AtomReader extends FeedReader {

    public AtomReader(Context context) {
        super(context);
    }

    @Override
    protected String rootName() {
        return "feed";
    }

    @Override
    protected String itemName() {
        return "entry";
    }
}
