/*
 * Turns touch events and scroll offsets into callback calls. A down records the start offset. Each
 * changed offset is reported, flagged if it is the first since the down. An up or cancel reports
 * the direction by comparing the current offset with the start.
 */
package com.appyet.view.observablescrollview;

import android.view.MotionEvent;

/**
 * Follows a scrolling view's touches and offset for its callbacks.
 */
class ScrollTracker {

    ObservableScrollViewCallbacks callbacks;
    private int startScrollY;
    private int lastScrollY;
    private boolean dragging;
    private boolean firstScroll;

    void onTouch(MotionEvent ev, int scrollY) {
        if (callbacks == null) {
            return;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startScrollY = scrollY;
                dragging = true;
                firstScroll = true;
                callbacks.onDownMotionEvent();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // A larger offset means later rows came into view: a start of 100 and an end of
                // 250 give UP, and equal offsets give STOP.
                ScrollState state = scrollY > startScrollY ? ScrollState.UP : scrollY < startScrollY ? ScrollState.DOWN : ScrollState.STOP;
                callbacks.onUpOrCancelMotionEvent(state);
                break;
            default:
                break;
        }
    }

    void onScrolled(int scrollY) {
        // A repeated offset is dropped; lastScrollY starts at 0, so a first offset of 0 is never
        // reported.
        if (callbacks != null && scrollY != lastScrollY) {
            lastScrollY = scrollY;
            callbacks.onScrollChanged(scrollY, firstScroll, dragging);
            firstScroll = false;
        }
    }
}
