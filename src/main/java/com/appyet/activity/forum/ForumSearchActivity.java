/*
 * Shows search results. The ARG_SEARCH_QUERY extra becomes the title and is passed, with the
 * Search display mode, to a ForumTopicFragment. A tapped topic opens through openTopic.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import app.forum.common.Enums;
import app.forum.statistics.ForumTopicFragment;

/**
 * The topics that match the "ARG_SEARCH_QUERY" extra; a tap opens a topic's page.
 */
public class ForumSearchActivity extends ForumActivity implements ForumTopicFragment.OnTopicSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        setTitle(query);
        // Only on a first start; after recreation the fragment manager restores the fragment
        // together with its arguments.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("ARG_SEARCH_QUERY", query);
            args.putSerializable("ARG_DISPLAY_MODE", Enums.DisplayMode.Search);
            showFragment(new ForumTopicFragment(), args);
        }
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        openTopic(this, moduleId, forumId, topicId);
    }
}
