/*
 * Lets FeedReader parse RSS 1.0: the root must be RDF once its prefix is stripped, and each item
 * element becomes one FeedItem.
 */
package app.feeditem.feed.reader;

import android.content.Context;

/**
 * Reads RDF (RSS 1.0) feeds.
 */
public class RdfReader extends FeedReader {

    public RdfReader(Context context) {
        super(context);
    }

    @Override
    protected String rootName() {
        return "RDF";
    }

    @Override
    protected String itemName() {
        return "item";
    }
}
