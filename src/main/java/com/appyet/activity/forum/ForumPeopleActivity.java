/*
 * Sets the people title on the base forum screen and adds nothing to its frame.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.bassim.all2017.R;

/**
 * The forum's people screen: only its title.
 */
public class ForumPeopleActivity extends ForumActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.people);
    }
}
