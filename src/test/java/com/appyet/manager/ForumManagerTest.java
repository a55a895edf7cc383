/*
 * Drives ForumManager against forum service 8 on the stub XML-RPC server: loading the forum tree,
 * paging topic lists, the calls that need a signed-in member, subscriptions and board statistics.
 * Tests that need a member go through signedIn, which signs in as alice and then loads the user
 * into the service. The server keeps sessions and subscriptions in memory, so what one call
 * changes shows up in later answers.
 */
package com.appyet.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.AppTestBase;
import app.core.data.forum.ConversationPage;
import app.forum.api.ForumApi.ListResult;
import app.forum.data.model.Forum;
import app.forum.data.model.ForumService;
import app.forum.data.model.Topic;
import app.forum.model.forum.ForumStatistics;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ForumManagerTest extends AppTestBase {

    private static final long FORUM = 8;

    /**
     * The service is fetched before signIn, and loadUser runs after it so that the service's user
     * field is filled for later checks.
     */
    private ForumManager signedIn() throws Exception {
        ForumManager manager = app.forumManager;
        manager.getForumService(FORUM);
        assertTrue(manager.signIn("wonderland", "alice").success);
        manager.loadUser(FORUM);
        return manager;
    }

    private static List<String> titles(List<Topic> topics) {
        List<String> titles = new ArrayList<>();
        for (Topic topic : topics) {
            titles.add(topic.title);
        }
        return titles;
    }

    @Test
    public void loadsTheForumTreeWithDecodedNamesParentsFirst() throws Exception {
        ForumManager manager = app.forumManager;
        manager.loadConfig(FORUM);
        manager.loadForums(FORUM);
        ForumService service = manager.getForumService(FORUM);
        assertTrue(service.isStatisticsEnabled());
        List<String> names = new ArrayList<>();
        for (Forum forum : service.forums) {
            names.add(forum.name + "<" + forum.parentId);
        }
        // Each entry is a name and a parent id; -1 marks a top-level forum, and the children of
        // General (id 1) come right after it.
        assertEquals(Arrays.asList("General<-1", "News<1", "Help<1", "Off topic<-1"), names);
        assertTrue(manager.getForum(FORUM, "1").isCategory);
        assertEquals("Questions and answers", manager.getForum(FORUM, "3").description);
    }

    @Test
    public void pagesForumTopicsInclusiveAndSeparatesStickiesAndAnnouncements() throws Exception {
        ForumManager manager = app.forumManager;
        // The two numbers are a page index and a page size: page 0 holds the first 20 regular
        // topics and page 1 the remaining 5, starting at Help question 21, so the pages neither
        // overlap nor skip.
        List<Topic> first = manager.getTopics(FORUM, "3", 0, 20, "");
        List<Topic> second = manager.getTopics(FORUM, "3", 1, 20, "");
        assertEquals(20, first.size());
        assertEquals(5, second.size());
        assertEquals("Help question 1", first.get(0).title);
        assertEquals("Help question 21", second.get(0).title);
        // The last argument selects the kind of topic: TOP gives stickies, ANN gives
        // announcements, and an empty string gives only topics that are neither.
        assertEquals(Arrays.asList("Read this before posting"), titles(manager.getTopics(FORUM, "3", 0, 20, "TOP")));
        assertEquals(Arrays.asList("Forum upgrade this weekend"), titles(manager.getTopics(FORUM, "3", 0, 20, "ANN")));
        // The returned list accepts insertion.
        first.add(0, new Topic());
        assertEquals(21, first.size());
    }

    @Test
    public void memberCallsRefuseAGuestAndAnswerAfterSignIn() throws Exception {
        ForumManager manager = app.forumManager;
        manager.getForumService(FORUM);
        // For a guest, subscribed topics come back as null, while conversations return a failed
        // result that carries the server's message.
        assertNull(manager.getSubscribedTopics(FORUM, 0, 20));
        ListResult<ConversationPage> refused = manager.getConversations(FORUM, 0, 20);
        assertFalse(refused.success);
        assertEquals("Please sign in first.", refused.message);

        ListResult<?> wrong = manager.signIn("nope", "alice");
        assertFalse(wrong.success);
        assertEquals("Wrong name or password.", wrong.message);
        assertFalse(manager.isSignedIn());

        signedIn();
        assertTrue(manager.isSignedIn());
        assertEquals("alice", manager.getForumService(FORUM).user.userName);
        assertEquals(Arrays.asList("Help question 1", "Help question 3"), titles(manager.getSubscribedTopics(FORUM, 0, 20)));
        manager.refreshSubscribedForums(FORUM);
        assertEquals("Off topic", manager.getSubscribedForums(FORUM).get(0).name);
        // Page 1 of size 20 over 23 conversations holds indices 20 to 22, so it has three entries,
        // the first being Chat 21.
        ListResult<ConversationPage> conversations = manager.getConversations(FORUM, 1, 20);
        assertEquals(3, conversations.data.conversations.size());
        assertEquals(23, conversations.data.totalCount);
        assertEquals("Chat 21", conversations.data.conversations.get(0).title);

        assertTrue(manager.signOut(FORUM));
        // After signOut and clearSession, loadUser leaves the service's user null, and member
        // lists go back to null.
        manager.clearSession();
        manager.loadUser(FORUM);
        assertNull(manager.getForumService(FORUM).user);
        assertNull(manager.getSubscribedTopics(FORUM, 0, 20));
    }

    @Test
    public void subscriptionChangesLaterAnswers() throws Exception {
        ForumManager manager = signedIn();
        // Topic id 10 is titled Help question 8; the server does not know id 999, so subscribing
        // to it is refused.
        assertTrue(manager.subscribeTopic(FORUM, "10").success);
        assertTrue(titles(manager.getSubscribedTopics(FORUM, 0, 20)).contains("Help question 8"));
        assertTrue(manager.unsubscribeTopic(FORUM, "10").success);
        assertFalse(titles(manager.getSubscribedTopics(FORUM, 0, 20)).contains("Help question 8"));
        assertFalse(manager.subscribeTopic(FORUM, "999").success);
    }

    @Test
    public void eachTopicListAndStatistics() throws Exception {
        ForumManager manager = signedIn();
        assertEquals("Help question 1", manager.getTimelineTopics(FORUM, 0, 20).get(0).title);
        assertEquals("Help question 2", manager.getUnreadTopics(FORUM, 0, 20).get(0).title);
        assertEquals("Help question 2", manager.getParticipatedTopics(FORUM, 0, 20, null, null).get(0).title);
        assertEquals(Arrays.asList("Help question 12"), titles(manager.searchTopics(FORUM, 0, 20, "question 12")));
        // Topics are looked up by user name; nobody is unknown, so that call fails.
        ListResult<List<Topic>> started = manager.getTopicsStartedBy(FORUM, "bob", "2");
        assertTrue(started.success);
        assertEquals("Help question 1", started.data.get(0).title);
        assertEquals("Help question 3", manager.getTopicsRepliedBy(FORUM, "alice", "1").data.get(0).title);
        assertFalse(manager.getTopicsStartedBy(FORUM, "nobody", "9").success);
        ForumStatistics stats = manager.getStatistics(FORUM).data;
        // The server counts 31 threads and 2 members from its topics and users.
        assertEquals(Integer.valueOf(31), stats.totalThreads);
        assertEquals(Integer.valueOf(2), stats.totalMembers);
        assertNotNull(manager.getForumService(FORUM).user);
    }
}
