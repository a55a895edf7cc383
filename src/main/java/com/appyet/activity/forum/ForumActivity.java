/*
 * Gives every forum screen its shared setup: onCreate reads the application object and the module
 * id from the intent, sets the frame layout and turns on Up in the action bar. Subclasses then put
 * their content in that frame through showFragment. A subclass must call super.onCreate first,
 * because appContext and moduleId are set only there. The static openTopic builds a topic page URL
 * from the shared forum state and hands it to whatever app can view it.
 */
package com.appyet.activity.forum;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.forum.api.ForumApi;
import app.forum.data.model.ForumListItem;

import com.appyet.context.ApplicationContext;
import com.bassim.all2017.R;

/**
 * Base of the forum screens: an action bar with Up, the "ARG_MODULE_ID" extra, and a frame for
 * the screen's fragment.
 */
public class ForumActivity extends AppCompatActivity {

    /**
     * The application object, cast once so that subclasses can reach its shared managers and forum
     * state.
     */
    protected ApplicationContext appContext;
    /**
     * The module whose forum this screen shows; it is 0 when the intent has no ARG_MODULE_ID
     * extra.
     */
    protected long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_activity);
        // A tap on the Up arrow arrives in onOptionsItemSelected as android.R.id.home, which
        // finishes the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /** Shows the fragment in the frame, with the given arguments and the module id. */
    protected void showFragment(Fragment fragment, Bundle args) {
        // The id is written into the caller's bundle, so the fragment always gets it next to its
        // own keys; an ARG_MODULE_ID already in args is overwritten.
        args.putLong("ARG_MODULE_ID", moduleId);
        fragment.setArguments(args);
        // replace drops whatever fragment the frame held. The "ForumFragment" tag is how
        // ForumConversationActivity finds the fragment again to pass results on.
        getSupportFragmentManager().beginTransaction().replace(R.id.forum_activity_frame, fragment, "ForumFragment").commit();
    }

    /** Opens the page of the topic selected last (forumState.selectedItem). */
    public static void openTopic(Activity activity, Long moduleId, String forumId, String topicId) {
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        // The title and announcement flag come from forumState.selectedItem, not from topicId, so
        // the list must store its selection before calling this.
        ForumListItem item = appContext.forumState.selectedItem;
        String url = ForumApi.getTopicUrl(appContext.forumManager.getForumService(moduleId), topicId, item.title, forumId, item.isAnnouncement);
        // ACTION_VIEW lets the system pick the app that shows the page.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
