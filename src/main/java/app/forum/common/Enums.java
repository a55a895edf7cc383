/*
 * Holds the app's shared forum enums in a class that cannot be instantiated.
 */
package app.forum.common;

public final class Enums {

    private Enums() {
    }

    /** Which topics a ForumTopicFragment lists. */
    public enum DisplayMode { Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search }
}
