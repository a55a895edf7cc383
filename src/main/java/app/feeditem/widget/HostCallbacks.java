/*
 * Interface a hosted fragment implements so the activity can forward actions and search expansion
 * to it.
 */
package app.feeditem.widget;

/**
 * What the host activity asks of the fragment it shows.
 */
public interface HostCallbacks {
    void onHostAction();

    boolean onSearchExpand();
}
