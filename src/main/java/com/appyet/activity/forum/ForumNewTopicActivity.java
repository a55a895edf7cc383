/*
 * A two-field form that posts a topic through forumManager in the forum named by the ARG_FORUM_ID
 * extra, then returns RESULT_FIRST_USER and closes.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import app.forum.api.ForumApi.ListResult;

import com.bassim.all2017.R;

/**
 * Posts a new topic in the "ARG_FORUM_ID" forum; result 1 when posted.
 */
public class ForumNewTopicActivity extends ForumFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.new_topic);
    }

    @Override
    protected int[] hints() {
        return new int[]{R.string.subject, R.string.message};
    }

    @Override
    protected ListResult<?> submit(String[] values) throws Exception {
        // In hint order, values[0] is the subject and values[1] is the message.
        return appContext.forumManager.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), values[0], values[1]);
    }

    @Override
    protected void done(ListResult<?> result) {
        setResult(RESULT_FIRST_USER);
        finish();
    }
}
