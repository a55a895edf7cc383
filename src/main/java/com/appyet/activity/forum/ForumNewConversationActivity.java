/*
 * A three-field form that sends a new conversation through forumManager. On success it returns
 * RESULT_FIRST_USER to its caller and closes.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import app.forum.api.ForumApi.ListResult;

import com.bassim.all2017.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts a conversation with the comma-separated recipients; result 1 when sent.
 */
public class ForumNewConversationActivity extends ForumFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.new_conversation);
    }

    @Override
    protected int[] hints() {
        // This order fixes the values: values[0] holds the recipients, values[1] the subject and
        // values[2] the message.
        return new int[]{R.string.recipients, R.string.subject, R.string.message};
    }

    @Override
    protected ListResult<?> submit(String[] values) throws Exception {
        List<String> recipients = new ArrayList<>();
        // The names are split on commas and trimmed, and blank parts are dropped, so " ann, ,bob "
        // gives [ann, bob]. An empty field gives an empty list.
        for (String name : values[0].split(",")) {
            if (!name.trim().isEmpty()) {
                recipients.add(name.trim());
            }
        }
        return appContext.forumManager.newConversation(moduleId, recipients, values[1], values[2]);
    }

    @Override
    protected void done(ListResult<?> result) {
        // RESULT_FIRST_USER has the value 1, which the caller sees as its result code.
        setResult(RESULT_FIRST_USER);
        finish();
    }
}
