/*
 * Shows StatisticsFragment in the base frame under the statistics title. It is added only on a
 * first start, because the fragment manager restores it after recreation.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import app.forum.statistics.StatisticsFragment;

import com.bassim.all2017.R;

/**
 * The forum's statistics card.
 */
public class ForumStatisticsActivity extends ForumActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.statistics);
        if (savedInstanceState == null) {
            showFragment(new StatisticsFragment(), new Bundle());
        }
    }
}
