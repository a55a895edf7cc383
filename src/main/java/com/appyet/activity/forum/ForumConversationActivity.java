/*
 * Shows the user's conversation list and reacts to its events. onCreate puts
 * ForumConversationBoxFragment in the frame once. A selection opens a dialog built from
 * forumState.selectedConversation. Results of request 8 are passed on to the list fragment so it
 * can react to a new conversation.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import app.core.data.forum.ForumConversation;
import app.forum.api.ForumApi;
import app.forum.statistics.ForumConversationBoxFragment;

import com.bassim.all2017.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The user's conversations. A selection shows the conversation's title and participants; the
 * result of a new conversation (request 8) goes to the list.
 */
public class ForumConversationActivity extends ForumActivity implements ForumConversationBoxFragment.OnConversationSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.conversations);
        // Only on a first start; after recreation the fragment manager has already restored the
        // list, and a second one would replace it.
        if (savedInstanceState == null) {
            showFragment(new ForumConversationBoxFragment(), new Bundle());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list is found by the tag that showFragment gave it.
        Fragment box = getSupportFragmentManager().findFragmentByTag("ForumFragment");
        // Only request 8 is forwarded, and only while the list is attached; other results stop
        // here.
        if (requestCode == 8 && box != null) {
            box.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        // The dialog reads the conversation the list stored in the shared state, not
        // conversationId, so the list must set it first.
        ForumConversation conversation = appContext.forumState.selectedConversation;
        List<String> names = new ArrayList<>();
        if (conversation.participants != null) {
            // Each participant value is a map, and its "username" entry, passed through
            // ForumApi.text, becomes one name. With null participants the dialog message is empty.
            for (Object participant : conversation.participants.values()) {
                names.add(ForumApi.text(((Map<?, ?>) participant).get("username")));
            }
        }
        // The names are joined with ", ", for example "ann, bob"; OK only closes the dialog.
        new MaterialAlertDialogBuilder(this).setTitle(conversation.title).setMessage(TextUtils.join(", ", names))
                .setPositiveButton(R.string.ok, null).show();
    }
}
