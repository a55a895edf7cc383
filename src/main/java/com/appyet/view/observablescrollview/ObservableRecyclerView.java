/*
 * Like the list version, passes touches and computeVerticalScrollOffset to a ScrollTracker. It
 * also builds an AdapterContextMenuInfo for the row whose context menu opens, so a menu handler
 * can read the row's adapter position and id from getMenuInfo().
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that tells its callbacks how it scrolls.
 */
public class ObservableRecyclerView extends RecyclerView {

    private final ScrollTracker tracker = new ScrollTracker();
    /**
     * Set each time a row's context menu is requested and kept until the next request; it is null
     * before the first.
     */
    private ContextMenu.ContextMenuInfo contextMenuInfo;

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        tracker.callbacks = callbacks;
    }

    /** A row's context menu gets the row's adapter position, as a list's would. */
    @Override
    public boolean showContextMenuForChild(View child) {
        // getChildAdapterPosition gives NO_POSITION for a row with no adapter position, such as
        // one being removed.
        contextMenuInfo = new AdapterView.AdapterContextMenuInfo(child, getChildAdapterPosition(child), getChildItemId(child));
        return super.showContextMenuForChild(child);
    }

    @Override
    public boolean showContextMenuForChild(View child, float x, float y) {
        // Same as the one-argument form, for a menu opened at a touch point.
        contextMenuInfo = new AdapterView.AdapterContextMenuInfo(child, getChildAdapterPosition(child), getChildItemId(child));
        return super.showContextMenuForChild(child, x, y);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextMenuInfo;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        tracker.onTouch(ev, computeVerticalScrollOffset());
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        tracker.onScrolled(computeVerticalScrollOffset());
    }
}
