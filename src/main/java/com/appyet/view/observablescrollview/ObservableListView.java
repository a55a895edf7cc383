/*
 * Sends an estimated vertical offset to a ScrollTracker on every touch and scroll change, so
 * callbacks set through setScrollViewCallbacks learn about drags and offsets.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView that tells its callbacks how it scrolls.
 */
public class ObservableListView extends ListView {

    private final ScrollTracker tracker = new ScrollTracker();

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        tracker.callbacks = callbacks;
    }

    /** Pixels scrolled from the top, from the first visible row. */
    private int scrollY() {
        View first = getChildAt(0);
        // Assumes every row has the height of the first visible row. For example, row 3 at the top
        // with height 100 and top -20 gives 3*100+20 = 320.
        return first == null ? 0 : getFirstVisiblePosition() * first.getHeight() - first.getTop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The offset is sampled before the list handles the event, so a down records where the
        // drag started.
        tracker.onTouch(ev, scrollY());
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        tracker.onScrolled(scrollY());
    }
}
