/*
 * Keeps the forum email and password in a private SharedPreferences file, with one pair of keys
 * per service built from its moduleId, so two services never share a login.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import app.forum.data.model.ForumService;

/**
 * The forum credentials stored per service.
 */
public class Preferences {

    private final SharedPreferences prefs;

    public Preferences(Context context) {
        prefs = context.getSharedPreferences("forum_credentials", Context.MODE_PRIVATE);
    }

    public String getForumEmail(ForumService service) {
        // Returns null until setForumEmail has stored a value for this moduleId.
        return prefs.getString("email_" + service.moduleId, null);
    }

    public void setForumEmail(ForumService service, String email) {
        // apply() writes to disk in the background, but the new value can be read back at once.
        prefs.edit().putString("email_" + service.moduleId, email).apply();
    }

    public String getForumPassword(ForumService service) {
        return prefs.getString("password_" + service.moduleId, null);
    }

    public void setForumPassword(ForumService service, String password) {
        prefs.edit().putString("password_" + service.moduleId, password).apply();
    }
}
