/*
 * Holds enums shared by the article list and the view tracker; the private constructor prevents
 * instances.
 */
package app.feeditem.core;

public final class Constants {

    private Constants() {
    }

    /** What a FeedItemListFragment lists. */
    public enum DisplayType { Module, Media, FeedQuery, FeedGroup, All, Search, Download, Preview }

    /** The screen shown, as the view tracker records it. */
    public enum ViewType { FeedArticleView }
}
