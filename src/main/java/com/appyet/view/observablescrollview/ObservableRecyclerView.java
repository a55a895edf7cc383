package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that tells its callbacks how it scrolls.
 */
public class ObservableRecyclerView extends RecyclerView {

    private final ScrollTracker tracker = new ScrollTracker();

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        tracker.callbacks = callbacks;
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
