/*
 * Builds, once per process, the objects every screen reaches by casting getApplicationContext() to
 * this class and reading its public fields. The metadata is loaded first, then settings, theme,
 * preferences and forum state, then the repository and the cache built on it, then the managers.
 * The order matters: Settings and ThemeManager take parts of the metadata, Repository takes
 * metadata and settings, and FeedCache takes the repository.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import app.forum.data.model.ForumState;

import com.appyet.analytics.Analytics;
import com.appyet.data.FeedCache;
import com.appyet.data.Repository;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.ForumManager;
import com.appyet.manager.MediaManager;
import com.appyet.manager.Preferences;
import com.appyet.manager.Settings;
import com.appyet.manager.SyncManager;
import com.appyet.manager.ThemeManager;
import com.appyet.manager.ViewTracker;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * The application: loads assets/metadata.json, opens the database and makes the objects that
 * every screen shares.
 */
public class ApplicationContext extends Application {

    public Metadata metadata;
    public ForumManager forumManager;
    public ForumState forumState;
    public ThemeManager themeManager;
    public Preferences preferences;
    public Settings settings;
    public ViewTracker viewTracker;
    public Analytics analytics;
    public SyncManager syncManager;
    public MediaManager mediaManager;
    public Repository repository;
    public FeedCache feedCache;
    /**
     * A single pool for every list given it, so row views can be reused between them.
     */
    public RecyclerView.RecycledViewPool recycledViewPool;
    /** No ad-free purchase exists: ad slots always show. */
    public boolean isAdFree = false;
    public Long playingFeedItemId;
    public int playState;
    public String itemUpdateAction;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco has to be initialized before any image pipeline use, so it comes first.
        Fresco.initialize(this);
        // The file is read as UTF-8 so non-ASCII text in the metadata survives. Any failure to
        // open or parse it stops start-up with IllegalStateException, since everything after this
        // needs metadata.
        try (Reader reader = new InputStreamReader(getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            metadata = new Gson().fromJson(reader, Metadata.class);
        } catch (Exception e) {
            throw new IllegalStateException("assets/metadata.json", e);
        }
        // The package name is used as a prefix so the action name belongs to this app.
        itemUpdateAction = getPackageName() + ".ITEM_UPDATE";
        settings = new Settings(this, metadata.MetadataSetting);
        themeManager = new ThemeManager(metadata.MetadataTheme);
        preferences = new Preferences(this);
        viewTracker = new ViewTracker();
        analytics = new Analytics();
        forumState = new ForumState();
        // Repository needs settings, so it must come after them; FeedCache needs the repository.
        repository = new Repository(this, metadata, settings);
        feedCache = new FeedCache(repository, metadata);
        forumManager = new ForumManager(this);
        syncManager = new SyncManager(this);
        mediaManager = new MediaManager();
        recycledViewPool = new RecyclerView.RecycledViewPool();
        ExoDownLoadManger.start(this);
    }

    /** The screens start activities from the application, so each starts a task of its own. */
    @Override
    public void startActivity(Intent intent) {
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK. The
        // flag is added to the caller's own intent object.
        super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Delegates to syncManager, so it is valid only after onCreate has run.
     */
    public int getSyncingCount() {
        return syncManager.getSyncingCount();
    }

    /** Frees the image caches. */
    public void clearMemory() {
        // Only the in-memory caches are cleared; disk caches stay.
        Fresco.getImagePipeline().clearMemoryCaches();
    }
}
