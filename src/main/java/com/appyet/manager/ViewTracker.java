/*
 * Holds the ViewType of the current screen; it stays null until setCurrentView is first called.
 */
package com.appyet.manager;

import app.feeditem.core.Constants.ViewType;

/**
 * Which screen is shown.
 */
public class ViewTracker {

    private ViewType currentView;

    public void setCurrentView(ViewType view) {
        currentView = view;
    }

    public ViewType getCurrentView() {
        return currentView;
    }
}
