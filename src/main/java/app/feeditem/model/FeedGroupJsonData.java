/*
 * Plain holder whose single public list receives the grouped feed ids.
 */
package app.feeditem.model;

import java.util.List;

/**
 * The JsonData of a FeedGroup module: the feeds it groups.
 */
public class FeedGroupJsonData {
    public List<Long> feedIds;
}
