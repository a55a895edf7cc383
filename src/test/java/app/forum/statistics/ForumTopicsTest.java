/*
 * Exercises forum browsing and the topic lists in MainActivity's Forum module, as well as the
 * profile and search activities, all against the stub server. shown finds the visible fragment by
 * its tag, which differs between MainActivity and the forum activities; child finds the fragment
 * nested in a frame; rows flattens adapter items into strings. Browsing replaces the fragment
 * inside the same frame, so the tests fetch it again after every tap instead of keeping the old
 * reference.
 */
package app.forum.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.AppTestBase;
import app.forum.data.model.Forum;
import app.forum.data.model.ForumListItem;
import app.stubserver.StubServer;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.bassim.all2017.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Browsing forums and the topic lists, from MainActivity's Forum module. */
public class ForumTopicsTest extends AppTestBase {

    /**
     * MainActivity keeps its content under the tag "ContentFrameFragment", while the forum
     * activities use "ForumFragment".
     */
    static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag(activity instanceof MainActivity ? "ContentFrameFragment" : "ForumFragment");
    }

    static Fragment child(Fragment parent, int frame) {
        return parent.getChildFragmentManager().findFragmentById(frame);
    }

    /**
     * Works on adapter items only, so header and footer views never show up. Forum rows inside a
     * topic list are wrapped in brackets so they can't be confused with a topic that has the same
     * title.
     */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Forum) {
                rows.add(((Forum) item).name);
            } else if (item instanceof ForumListItem) {
                ForumListItem row = (ForumListItem) item;
                rows.add(row.type == ForumListItem.ItemType.Forum ? "[" + row.forumName + "]" : row.title);
            }
        }
        return rows;
    }

    private MainActivity forumTab(int tab) {
        MainActivity activity = startMain();
        openModule(activity, "Forum");
        selectTab(activity, tab);
        return activity;
    }

    /**
     * These have to be stored before a tab opens for that tab to load as a member; once a tab has
     * loaded, a refresh is needed, as newTopicSendsAGuestToSignInAndAMemberPostsAndReloads shows.
     */
    private void storeAliceCredentials() {
        app.preferences.setForumEmail(app.forumManager.getForumService(8), "alice");
        app.preferences.setForumPassword(app.forumManager.getForumService(8), "wonderland");
    }

    /**
     * Tab lists sit in forum_topic_root_frame, while browsing uses forum_browse_root_frame.
     */
    private static ForumTopicFragment topics(MainActivity activity) {
        return (ForumTopicFragment) child(shown(activity), R.id.forum_topic_root_frame);
    }

    @Test
    public void browsesCategoriesIntoATopicListWithAnnouncementsAndStickiesFirst() {
        MainActivity activity = startMain();
        openModule(activity, "Forum");
        Fragment container = shown(activity);
        ForumBrowseFragment root = (ForumBrowseFragment) child(container, R.id.forum_browse_root_frame);
        assertEquals(List.of("General", "Off topic"), rows(root.listView));
        assertTrue(texts(activity).contains("Forum"));

        // Tapping a category replaces the fragment in the same frame and sets the title to the
        // category name. Browse lists have no header, so position 1 in the next step is adapter
        // item 1 ("Help").
        root.listView.performItemClick(null, 0, 0);
        idle();
        ForumBrowseFragment general = (ForumBrowseFragment) child(container, R.id.forum_browse_root_frame);
        assertEquals(List.of("News", "Help"), rows(general.listView));
        assertTrue(texts(activity).contains("General"));

        general.listView.performItemClick(null, 1, 1);
        idle();
        ForumTopicFragment help = (ForumTopicFragment) child(container, R.id.forum_browse_root_frame);
        List<String> rows = rows(help.listView);
        // Announcements and stickies come before the ordinary topics. With 22 rows and hasMore
        // set, further pages are still available.
        assertEquals(List.of("Forum upgrade this weekend", "Read this before posting", "Help question 1"), rows.subList(0, 3));
        assertEquals(22, rows.size());
        assertTrue(help.hasMore);
        assertTrue(texts(activity).contains("Help"));

        // Popping the back stack brings back the parent list along with its title.
        container.getChildFragmentManager().popBackStackImmediate();
        idle();
        assertTrue(texts(activity).contains("General"));
    }

    @Test
    public void timelinePagesByTwentyOnScrollAndAgainAfterARefresh() {
        MainActivity activity = forumTab(1);
        ForumTopicFragment timeline = topics(activity);
        assertEquals(20, timeline.adapter.getCount());
        // The footer tap during a held load must not start any activity. After the release there
        // are 31 items (20 plus 11), hasMore is false, and page is 1, so pages are counted from 0.
        List<Runnable> loading = holdBackgroundWork();
        scrollToEnd(timeline.listView);
        tap(timeline.listView, timeline.footerView);
        assertEquals(null, nextStartedActivity());
        release(loading);
        assertEquals(31, timeline.adapter.getCount());
        assertFalse(timeline.hasMore);
        assertEquals(1, timeline.page);

        // onRefresh resets to the first 20 items, and scrolling alone then loads the rest again.
        timeline.onRefresh();
        idle();
        assertEquals(20, timeline.adapter.getCount());
        scrollToEnd(timeline.listView);
        assertEquals(31, timeline.adapter.getCount());
    }

    @Test
    public void subscribedShowsForumRowsThatOpenTheForum() {
        storeAliceCredentials();
        MainActivity activity = forumTab(3);
        ForumTopicFragment subscribed = topics(activity);
        assertEquals(List.of("[Off topic]", "Help question 1", "Help question 3"), rows(subscribed.listView));
        // Topic lists carry one header view, so position 1 is adapter item 0, the forum row.
        // Opening it replaces the list with that forum's topics.
        subscribed.listView.performItemClick(null, 1, 1);
        idle();
        ForumTopicFragment offTopic = topics(activity);
        assertEquals(List.of("Favourite books", "Weekend photos"), rows(offTopic.listView));
    }

    @Test
    public void guestListsShowTheEmptyViewAndAFailedLoadToasts() throws Exception {
        MainActivity activity = forumTab(2);
        ForumTopicFragment unread = topics(activity);
        // A guest gets the empty view in place of the list.
        assertEquals(View.VISIBLE, unread.emptyView.getVisibility());
        assertEquals(View.GONE, unread.listView.getVisibility());

        selectTab(activity, 1);
        // The finally block restarts the server so that the end of this test and teardown have a
        // running server. The failed refresh must toast the standard error, keep the empty view
        // and clear isLoading, so the later refresh is not blocked.
        server.stop();
        try {
            topics(activity).onRefresh();
            idle();
            assertEquals(activity.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, topics(activity).emptyView.getVisibility());
            assertFalse(topics(activity).isLoading);
        } finally {
            server = StubServer.start();
        }
        topics(activity).onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        idle();
        assertEquals(20, topics(activity).adapter.getCount());
    }

    @Test
    public void tappingATopicOpensItsPage() {
        MainActivity activity = forumTab(1);
        ForumTopicFragment timeline = topics(activity);
        // Opening a topic fires ACTION_VIEW with a URL built from the topic id, the forum id and
        // the percent-encoded title, and records the tapped item in forumState.
        timeline.listView.performItemClick(null, 1, 1);
        Intent opened = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://localhost:8089/forum/topic/3?f=3&title=Help%20question%201", opened.getDataString());
        assertEquals("Help question 1", app.forumState.selectedItem.title);
    }

    @Test
    public void contextMenuTogglesTheSubscriptionAndShares() throws Exception {
        storeAliceCredentials();
        MainActivity activity = forumTab(1);
        ForumTopicFragment timeline = topics(activity);
        // With the header offset, position 2 is adapter item 1. The toggle reports the item as
        // handled, marks it subscribed, and the server's subscribed list then includes it.
        assertTrue(timeline.onContextItemSelected(contextItem(R.id.menu_toggle_subscribe, 2)));
        idle();
        assertTrue(timeline.adapter.getItem(1).isSubscribed);
        assertTrue(app.forumManager.getSubscribedTopics(8, 0, 20).stream().anyMatch(t -> t.title.equals("Help question 2")));

        timeline.onContextItemSelected(contextItem(R.id.menu_share, 2));
        Intent chooser = nextStartedActivity();
        // Sharing is wrapped in a chooser, so the actual share intent is read from EXTRA_INTENT.
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Help question 2", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("/forum/topic/4?f=3&title=Help%20question%202"));
    }

    @Test
    public void newTopicSendsAGuestToSignInAndAMemberPostsAndReloads() {
        MainActivity activity = startMain();
        openModule(activity, "Forum");
        Fragment container = shown(activity);
        ForumBrowseFragment root = (ForumBrowseFragment) child(container, R.id.forum_browse_root_frame);
        // Opens a forum directly by its id instead of tapping through. As a guest, the floating
        // button goes to sign-in instead of the new-topic form.
        root.openForum(app.forumManager.getForum(8, "4"));
        idle();
        ForumTopicFragment offTopic = (ForumTopicFragment) child(container, R.id.forum_browse_root_frame);
        offTopic.floatingActionButton.performClick();
        assertEquals(ForumSignInActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        app.forumManager.getForumService(8);
        storeAliceCredentials();
        // The refresh is what makes the fragment pick up the newly stored credentials before the
        // new-thread menu item is used.
        offTopic.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        idle();
        offTopic.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_thread));
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("4", intent.getStringExtra("ARG_FORUM_ID"));

        ForumNewTopicActivity form = Robolectric.buildActivity(ForumNewTopicActivity.class, intent).setup().get();
        ((EditText) form.findViewById(R.id.form_field1)).setText("Board games");
        ((EditText) form.findViewById(R.id.form_field2)).setText("Which ones do you play?");
        form.findViewById(R.id.form_submit).performClick();
        idle();
        assertTrue(form.isFinishing());
        assertEquals(1, shadowOf(form).getResultCode());
        // The form finishes with result code 1. The result is delivered by calling
        // onActivityResult directly with request code 4, which reloads the list so the new topic
        // comes first.
        offTopic.onActivityResult(4, 1, null);
        idle();
        assertEquals("Board games", offTopic.adapter.getItem(0).title);
    }

    @Test
    public void profileListsStartedAndRepliedTopicsAndSearchListsMatches() {
        Intent intent = new Intent().putExtra("ARG_MODULE_ID", 8L).putExtra("ARG_USER_NAME", "alice").putExtra("ARG_USER_ID", "1");
        ForumProfileActivity profile = Robolectric.buildActivity(ForumProfileActivity.class, intent).setup().get();
        idle();
        // The first profile tab fits on a single page, so hasMore is false. Selecting the second
        // tab replaces the shown fragment, so it is looked up again.
        ForumTopicFragment started = (ForumTopicFragment) shown(profile);
        assertEquals("Help question 2", rows(started.listView).get(0));
        assertFalse(started.hasMore);
        ((com.google.android.material.tabs.TabLayout) profile.findViewById(R.id.forum_activity_tabs)).getTabAt(1).select();
        idle();
        assertEquals("Help question 3", rows(((ForumTopicFragment) shown(profile)).listView).get(0));

        ForumTopicFragment source = forumTabFragment();
        // Submitting a query from a tab list starts the search activity, and building that
        // activity from the same intent runs the search with the query.
        source.onQueryTextSubmit("weekend");
        Intent search = nextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), search.getComponent().getClassName());
        Activity results = Robolectric.buildActivity(ForumSearchActivity.class, search).setup().get();
        idle();
        assertEquals(List.of("Weekend photos", "Forum upgrade this weekend"), rows(((ForumTopicFragment) shown((FragmentActivity) results)).listView));
    }

    private ForumTopicFragment forumTabFragment() {
        return topics(forumTab(1));
    }
}
