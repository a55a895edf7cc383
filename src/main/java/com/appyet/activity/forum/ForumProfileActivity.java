/*
 * Shows one user's topics in two tabs. The frame holds a ForumTopicFragment that showTab builds
 * again whenever a tab is picked, using the user's name and id from the intent and a display mode
 * for the tab. Topic taps arrive through onTopicSelected and open the topic page through the
 * shared openTopic.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;

import app.forum.common.Enums;
import app.forum.statistics.ForumTopicFragment;

import com.bassim.all2017.R;
import com.google.android.material.tabs.TabLayout;

/**
 * A user's topics: the ones started by the user and the ones replied to, in two tabs.
 */
public class ForumProfileActivity extends ForumActivity implements ForumTopicFragment.OnTopicSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("ARG_USER_NAME"));
        TabLayout tabs = findViewById(R.id.forum_activity_tabs);
        tabs.setVisibility(View.VISIBLE);
        tabs.addTab(tabs.newTab().setText(R.string.started_by));
        tabs.addTab(tabs.newTab().setText(R.string.replied_by));
        // Only a change of tab reloads the list; picking the current tab again does nothing.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Adding the first tab selects it before the listener exists, so the first list is shown
        // here explicitly. After recreation the fragment manager restores the fragment instead.
        if (savedInstanceState == null) {
            showTab(0);
        }
    }

    private void showTab(int position) {
        Bundle args = new Bundle();
        args.putString("ARG_USER_NAME", getIntent().getStringExtra("ARG_USER_NAME"));
        args.putString("ARG_USER_ID", getIntent().getStringExtra("ARG_USER_ID"));
        // Position 0 maps to StartedBy, and every other position maps to RepliedBy.
        args.putSerializable("ARG_DISPLAY_MODE", position == 0 ? Enums.DisplayMode.StartedBy : Enums.DisplayMode.RepliedBy);
        // Each tab change replaces the fragment with a new one, so the list loads again from the
        // start.
        showFragment(new ForumTopicFragment(), args);
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        openTopic(this, moduleId, forumId, topicId);
    }
}
