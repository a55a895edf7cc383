/*
 * Holds the list settings as fields loaded from the "settings" SharedPreferences file. Getters
 * read the fields, while setters update the field and then persist it. reload() reads every key
 * again, so a change written to the file elsewhere shows only after reload(). Each default is a
 * literal, except the layout, which falls back to the metadata's DefaultLayout.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.appyet.metadata.MetadataSetting;

/**
 * The user's list settings, kept in SharedPreferences and read again by reload().
 */
public class Settings {

    private final SharedPreferences prefs;
    private final MetadataSetting defaults;
    private int sortArticleBy;
    private boolean hideRead;
    private boolean confirmMarkAllRead;
    private boolean unreadOnStar;
    private int searchBarMode;
    private String defaultLayout;

    public Settings(Context context, MetadataSetting defaults) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        this.defaults = defaults;
        // Runs after defaults is assigned, because reload() reads defaults.DefaultLayout.
        reload();
    }

    public void reload() {
        sortArticleBy = prefs.getInt("SortArticleBy", 0);
        hideRead = prefs.getBoolean("HideRead", false);
        // Mark-all-read asks for confirmation unless a stored false turns it off.
        confirmMarkAllRead = prefs.getBoolean("ConfirmMarkAllRead", true);
        unreadOnStar = prefs.getBoolean("UnreadOnStar", false);
        searchBarMode = prefs.getInt("SearchBarMode", 1);
        // A layout stored by the user overrides the metadata default.
        defaultLayout = prefs.getString("DefaultLayout", defaults.DefaultLayout);
    }

    /** 0 newest first, 1 oldest first, 2 by title (sortarticleby_entries). */
    public int getSortArticleBy() {
        return sortArticleBy;
    }

    public void setSortArticleBy(int sortArticleBy) {
        // The field is set before the write, so a getter sees the new value even before apply()
        // has reached the file.
        this.sortArticleBy = sortArticleBy;
        prefs.edit().putInt("SortArticleBy", sortArticleBy).apply();
    }

    public boolean isHideRead() {
        return hideRead;
    }

    public void setHideRead(boolean hideRead) {
        this.hideRead = hideRead;
        prefs.edit().putBoolean("HideRead", hideRead).apply();
    }

    public boolean isConfirmMarkAllRead() {
        return confirmMarkAllRead;
    }

    public boolean isUnreadOnStar() {
        return unreadOnStar;
    }

    /** 1 a search item in the menu, 2 a search field in the app bar. */
    public int getSearchBarMode() {
        return searchBarMode;
    }

    public String getDefaultLayout() {
        return defaultLayout;
    }
}
