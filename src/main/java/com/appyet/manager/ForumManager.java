/*
 * Turns forum calls into typed results: each call resolves a module's ForumService, lazily built
 * from the module's stored JSON, and a ForumApi built once per module from that service's URL.
 * Answers come back as maps, and the answered, topicList, topicResult and posted helpers read
 * their "result" flag and "result_text". Every getForumService call, including those made inside
 * api, marks that service as the one used last, which signIn relies on. Subscribed topic pages are
 * cached per module and page, and subscribing, unsubscribing and clearSession empty that cache.
 */
package com.appyet.manager;

import app.core.data.forum.ConversationPage;
import app.forum.api.ForumApi;
import app.forum.api.ForumApi.ListResult;
import app.forum.api.ForumApi.ToggleResult;
import app.forum.data.model.Forum;
import app.forum.data.model.ForumService;
import app.forum.data.model.ForumUser;
import app.forum.data.model.Topic;
import app.forum.model.forum.ForumStatistics;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The forum modules' services and their calls. A refusal comes back as success=false with the
 * server's message (a null list where only a list is returned); a transport failure throws.
 * signIn and isSignedIn act on the service used last.
 */
public class ForumManager {

    private final ApplicationContext context;
    private final Map<Long, ForumService> services = new HashMap<>();
    private final Map<Long, ForumApi> apis = new HashMap<>();
    /**
     * Module id to page number to the topics fetched for that page; filled by getSubscribedTopics.
     */
    private final Map<Long, Map<Integer, List<Topic>>> subscribedPages = new HashMap<>();
    /**
     * Set by each getForumService call; signIn uses it.
     */
    private ForumService current;
    /**
     * One flag for the whole manager rather than per module; only signIn sets it and only
     * clearSession resets it.
     */
    private boolean signedIn;

    public ForumManager(ApplicationContext context) {
        this.context = context;
    }

    /** The service of a Forum module; its URL is the module JsonData's "url". */
    public synchronized ForumService getForumService(long moduleId) {
        ForumService service = services.get(moduleId);
        if (service == null) {
            Module module = context.repository.getModule(moduleId);
            service = new ForumService();
            service.moduleId = moduleId;
            // Gson parses the module's JSON data and takes its "url" member as text, as in {"url":
            // "…"}.
            service.url = new Gson().fromJson(module.getJsonData(), JsonObject.class).get("url").getAsString();
            services.put(moduleId, service);
        }
        current = service;
        return service;
    }

    /**
     * Calling getForumService first builds the service if needed and makes it the current one; the
     * ForumApi is then reused for every later call to the same module.
     */
    private synchronized ForumApi api(long moduleId) throws MalformedURLException {
        ForumService service = getForumService(moduleId);
        ForumApi api = apis.get(moduleId);
        if (api == null) {
            api = new ForumApi(service.url);
            apis.put(moduleId, api);
        }
        return api;
    }

    private static int last(int page, int pageSize) {
        // The inclusive index of a page's last item: page 2 of 20 asks for items 40 through 59.
        return (page + 1) * pageSize - 1;
    }

    public Forum getForum(long moduleId, String forumId) {
        // Searches the list stored by loadForums, comparing ids with equals.
        for (Forum forum : getForumService(moduleId).forums) {
            if (forum.id.equals(forumId)) {
                return forum;
            }
        }
        return null;
    }

    public void loadConfig(long moduleId) throws Exception {
        getForumService(moduleId).config = api(moduleId).call("get_config");
    }

    /** Loads the signed-in user, or none for a guest. */
    public void loadUser(long moduleId) throws Exception {
        Map<String, Object> answer = api(moduleId).call("get_user_info");
        ForumService service = getForumService(moduleId);
        // When the flag is false the user is cleared, so a guest shows no user.
        service.user = ForumApi.flag(answer, "result") ? user(answer) : null;
    }

    private static ForumUser user(Map<String, Object> answer) {
        ForumUser user = new ForumUser();
        user.userId = ForumApi.text(answer.get("user_id"));
        user.userName = ForumApi.text(answer.get("username"));
        user.avatarUrl = ForumApi.text(answer.get("icon_url"));
        return user;
    }

    /** Loads the forum tree into the service's forums, parents before children. */
    public void loadForums(long moduleId) throws Exception {
        List<Forum> forums = new ArrayList<>();
        ForumApi.forums((Object[]) api(moduleId).call("get_forum").get("forums"), forums);
        getForumService(moduleId).forums = forums;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    /** Signs in to the service used last; without credentials nothing is asked. */
    public ListResult<ForumUser> signIn(String password, String email) throws Exception {
        ListResult<ForumUser> result = new ListResult<>();
        // Without a service or credentials no request is made and a fresh result is returned.
        if (current == null || password == null || email == null) {
            return result;
        }
        // Email and password go through ForumApi.bytes as the login parameters.
        Map<String, Object> answer = api(current.moduleId).call("login", ForumApi.bytes(email), ForumApi.bytes(password));
        result.success = ForumApi.flag(answer, "result");
        result.message = ForumApi.text(answer.get("result_text"));
        if (result.success) {
            signedIn = true;
            result.data = user(answer);
            // The user is stored on the current service, so a later loadUser or clearSession
            // replaces it.
            current.user = result.data;
        }
        return result;
    }

    public boolean signOut(long moduleId) {
        try {
            // Any failure, including a bad URL, is reported as false rather than thrown.
            return ForumApi.flag(api(moduleId).call("logout_user"), "result");
        } catch (Exception e) {
            return false;
        }
    }

    /** Drops the session cookie and what was loaded for the signed-in user. */
    public void clearSession() {
        // ForumApi.COOKIES is a static store, so the cookies of every module's service go
        // together.
        ForumApi.COOKIES.getCookieStore().removeAll();
        signedIn = false;
        for (ForumService service : services.values()) {
            service.user = null;
            service.subscribedForums = null;
        }
        subscribedPages.clear();
    }

    /** A list call's success and message; an answer without a result flag succeeded. */
    private static <T> ListResult<T> answered(Map<String, Object> answer) {
        ListResult<T> result = new ListResult<>();
        // An answer such as get_board_stat's that carries no "result" key counts as success; one
        // with the key is judged by its flag.
        result.success = !answer.containsKey("result") || ForumApi.flag(answer, "result");
        result.message = ForumApi.text(answer.get("result_text"));
        return result;
    }

    public ListResult<ForumStatistics> getStatistics(long moduleId) throws Exception {
        Map<String, Object> answer = api(moduleId).call("get_board_stat");
        ListResult<ForumStatistics> result = answered(answer);
        if (result.success) {
            ForumStatistics stats = new ForumStatistics();
            stats.totalThreads = (Integer) answer.get("total_threads");
            stats.totalPosts = (Integer) answer.get("total_posts");
            stats.totalMembers = (Integer) answer.get("total_members");
            stats.activeMembers = (Integer) answer.get("active_members");
            stats.totalOnline = (Integer) answer.get("total_online");
            stats.guestOnline = (Integer) answer.get("guest_online");
            result.data = stats;
        }
        return result;
    }

    private List<Topic> topicList(Map<String, Object> answer) {
        // A refusal yields null and its message is dropped; topicResult keeps both.
        return answered(answer).success ? ForumApi.topics(answer) : null;
    }

    private ListResult<List<Topic>> topicResult(Map<String, Object> answer) {
        ListResult<List<Topic>> result = answered(answer);
        result.data = result.success ? ForumApi.topics(answer) : null;
        return result;
    }

    /** A page of a forum's topics; mode "TOP" stickies, "ANN" announcements, "" the rest. */
    public List<Topic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
        // Page 1 of 20 requests items 20 through 39.
        return topicList(api(moduleId).call("get_topic", forumId, page * pageSize, last(page, pageSize), mode));
    }

    public synchronized List<Topic> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        Map<Integer, List<Topic>> pages = subscribedPages.get(moduleId);
        if (pages == null) {
            pages = new HashMap<>();
            subscribedPages.put(moduleId, pages);
        }
        // Only a page not yet cached is fetched; a refused fetch returns null and is not cached,
        // so the next call asks again.
        if (!pages.containsKey(page)) {
            List<Topic> topics = topicList(api(moduleId).call("get_subscribed_topic", page * pageSize, last(page, pageSize)));
            if (topics == null) {
                return null;
            }
            pages.put(page, topics);
        }
        // A copy is returned so callers changing the list leave the cached page intact.
        return new ArrayList<>(pages.get(page));
    }

    public synchronized void clearSubscribedTopics(long moduleId) {
        subscribedPages.remove(moduleId);
    }

    /** Loads the user's subscribed forums; none for a guest. */
    public void refreshSubscribedForums(long moduleId) throws Exception {
        Map<String, Object> answer = api(moduleId).call("get_subscribed_forum");
        List<Forum> forums = null;
        // A guest or a refusal stores null instead of an empty list.
        if (ForumApi.flag(answer, "result")) {
            forums = new ArrayList<>();
            ForumApi.forums((Object[]) answer.get("forums"), forums);
        }
        getForumService(moduleId).subscribedForums = forums;
    }

    public List<Forum> getSubscribedForums(long moduleId) {
        return getForumService(moduleId).subscribedForums;
    }

    /** Topics the user took part in; without a name, the signed-in user's. */
    public List<Topic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
        ForumService service = getForumService(moduleId);
        // The signed-in user's name and id are used only when no name is given and a user was
        // loaded; missing values are sent as empty strings.
        if (userName == null && service.user != null) {
            userName = service.user.userName;
            userId = service.user.userId;
        }
        return topicList(api(moduleId).call("get_participated_topic", ForumApi.bytes(userName == null ? "" : userName),
                page * pageSize, last(page, pageSize), userId == null ? "" : userId));
    }

    public List<Topic> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
        return topicList(api(moduleId).call("get_unread_topic", page * pageSize, last(page, pageSize)));
    }

    public List<Topic> getTimelineTopics(long moduleId, int page, int pageSize) throws Exception {
        return topicList(api(moduleId).call("get_latest_topic", page * pageSize, last(page, pageSize)));
    }

    public ListResult<List<Topic>> getTopicsStartedBy(long moduleId, String userName, String userId) throws Exception {
        return topicResult(api(moduleId).call("get_user_topic", ForumApi.bytes(userName), userId));
    }

    public ListResult<List<Topic>> getTopicsRepliedBy(long moduleId, String userName, String userId) throws Exception {
        return topicResult(api(moduleId).call("get_user_reply_post", ForumApi.bytes(userName), userId));
    }

    public List<Topic> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
        return topicList(api(moduleId).call("search_topic", ForumApi.bytes(query), page * pageSize, last(page, pageSize)));
    }

    public ToggleResult subscribeTopic(long moduleId, String topicId) throws Exception {
        // The cache is dropped before the call, so the next getSubscribedTopics fetches again
        // whatever the answer.
        clearSubscribedTopics(moduleId);
        return ForumApi.toToggle(api(moduleId).call("subscribe_topic", topicId));
    }

    public ToggleResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
        clearSubscribedTopics(moduleId);
        return ForumApi.toToggle(api(moduleId).call("unsubscribe_topic", topicId));
    }

    public ListResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) throws Exception {
        Map<String, Object> answer = api(moduleId).call("get_conversations", page * pageSize, last(page, pageSize));
        ListResult<ConversationPage> result = answered(answer);
        if (result.success) {
            result.data = new ConversationPage();
            // totalCount comes from "conversation_count"; the conversations are read from the same
            // answer.
            result.data.totalCount = ForumApi.number(answer, "conversation_count");
            result.data.conversations = ForumApi.conversations(answer);
        }
        return result;
    }

    /** Posts a topic; data is the new topic's id. */
    public ListResult<String> newTopic(long moduleId, String forumId, String subject, String body) throws Exception {
        return posted(api(moduleId).call("new_topic", forumId, ForumApi.bytes(subject), ForumApi.bytes(body)), "topic_id");
    }

    /** Starts a conversation; data is its id. */
    public ListResult<String> newConversation(long moduleId, List<String> userNames, String subject, String body) throws Exception {
        // Each recipient name is converted on its own and the array is sent as one parameter.
        Object[] names = new Object[userNames.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ForumApi.bytes(userNames.get(i));
        }
        return posted(api(moduleId).call("new_conversation", names, ForumApi.bytes(subject), ForumApi.bytes(body)), "conv_id");
    }

    private static ListResult<String> posted(Map<String, Object> answer, String idKey) {
        ListResult<String> result = new ListResult<>();
        // Unlike answered, a missing "result" flag is read through ForumApi.flag, and the id is
        // read from idKey whether or not the call succeeded.
        result.success = ForumApi.flag(answer, "result");
        result.message = ForumApi.text(answer.get("result_text"));
        result.data = ForumApi.text(answer.get(idKey));
        return result;
    }
}
