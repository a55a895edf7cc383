/*
 * Wraps an Apache XML-RPC client bound to one server URL, plus static helpers that turn answer
 * structs into the app's model objects. call returns the answer struct, and topics, forums,
 * conversations and toToggle read it. They decode byte[] text with text and read absent or
 * mistyped values as null, false or 0. The cookie manager is shared by every instance in the
 * process, so cookies set by one reply go out with later requests to the same host.
 */
package app.forum.api;

import android.net.Uri;

import app.core.data.forum.ForumConversation;
import app.forum.data.model.Forum;
import app.forum.data.model.ForumService;
import app.forum.data.model.Topic;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * XML-RPC client of one forum server. The session cookie that login sets is kept by the
 * process-wide CookieManager, which HttpURLConnection consults.
 */
public class ForumApi {

    /** A list call's answer: success, the server's message, and the data. */
    public static class ListResult<T> {
        public boolean success;
        public String message;
        public T data;
    }

    /** A toggle's answer: success and the server's message. */
    public static class ToggleResult {
        public boolean success;
        public String message;
    }

    /**
     * A null store means the manager's in-memory default store, so cookies last only as long as
     * the process; ACCEPT_ALL keeps cookies from any host.
     */
    public static final CookieManager COOKIES = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

    static {
        // Runs once when the class loads, before any instance exists, and makes this manager the
        // default for every HttpURLConnection in the process, not only this client's.
        CookieHandler.setDefault(COOKIES);
    }

    private final XmlRpcClient client = new XmlRpcClient();

    public ForumApi(String url) throws MalformedURLException {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(url));
        // In milliseconds: 15 s to connect and 30 s to wait for the reply.
        config.setConnectionTimeout(15000);
        config.setReplyTimeout(30000);
        client.setConfig(config);
    }

    /** Calls a method; the answer is its struct. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> call(String method, Object... params) throws XmlRpcException {
        Object answer = client.execute(method, params);
        // An answer that is not a struct, such as a bare boolean or array, becomes an empty map,
        // which the helpers below read as null, false and 0.
        return answer instanceof Map ? (Map<String, Object>) answer : new HashMap<String, Object>();
    }

    /** The web page of a topic on the service's site. */
    public static String getTopicUrl(ForumService service, String topicId, String title, String forumId, boolean isAnnouncement) {
        Uri.Builder builder = Uri.parse(service.url).buildUpon();
        // For topic 42 in forum 7 titled Hi, the service URL's path gains topic/42 and the query
        // becomes f=7&title=Hi, with Uri.Builder encoding both.
        builder.appendPath(isAnnouncement ? "announcement" : "topic").appendPath(topicId);
        builder.appendQueryParameter("f", forumId);
        if (title != null) {
            builder.appendQueryParameter("title", title);
        }
        return builder.build().toString();
    }

    /** Base64 fields arrive as byte[]: text that users wrote, in UTF-8. */
    public static String text(Object value) {
        // Other values, such as numbers and strings, use toString; null stays null.
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return value == null ? null : value.toString();
    }

    public static byte[] bytes(String value) {
        // The inverse of text, for sending user text; value must not be null.
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public static boolean flag(Map<String, Object> map, String key) {
        // Only a Boolean true counts: a missing key, false, the integer 1 or the string "1" all
        // give false.
        return Boolean.TRUE.equals(map.get(key));
    }

    public static int number(Map<String, Object> map, String key) {
        Object value = map.get(key);
        // Any Number is cut to int, so 3.9 gives 3; a missing key or a numeric string gives 0.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public static ToggleResult toToggle(Map<String, Object> answer) {
        ToggleResult result = new ToggleResult();
        result.success = flag(answer, "result");
        result.message = text(answer.get("result_text"));
        return result;
    }

    /** The structs of an XML-RPC array; none when it is missing. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> structs(Object array) {
        List<Map<String, Object>> structs = new ArrayList<>();
        if (array != null) {
            // A missing array gives an empty list; each element is cast to a struct.
            for (Object o : (Object[]) array) {
                structs.add((Map<String, Object>) o);
            }
        }
        return structs;
    }

    public static List<Topic> topics(Map<String, Object> answer) {
        List<Topic> topics = new ArrayList<>();
        for (Map<String, Object> m : structs(answer.get("topics"))) {
            Topic t = new Topic();
            t.forumId = text(m.get("forum_id"));
            t.topicId = text(m.get("topic_id"));
            t.title = text(m.get("topic_title"));
            t.authorName = text(m.get("topic_author_name"));
            t.authorUserName = text(m.get("topic_author_user_name"));
            t.lastPosterName = text(m.get("last_reply_author_name"));
            t.shortContent = text(m.get("short_content"));
            t.avatarUrl = text(m.get("icon_url"));
            t.replyCount = number(m, "reply_number");
            t.viewCount = number(m, "view_number");
            t.likeCount = number(m, "like_count");
            // Dates are cast as they arrive, and an absent one stays null.
            t.lastReplyTime = (Date) m.get("last_reply_time");
            t.createdTime = (Date) m.get("post_time");
            t.hasNewPost = flag(m, "new_post");
            t.isSubscribed = flag(m, "is_subscribed");
            t.canSubscribe = flag(m, "can_subscribe");
            t.isClosed = flag(m, "is_closed");
            t.isDeleted = flag(m, "is_deleted");
            t.isApproved = flag(m, "is_approved");
            t.canClose = flag(m, "can_close");
            t.canDelete = flag(m, "can_delete");
            t.canStick = flag(m, "can_stick");
            t.canMove = flag(m, "can_move");
            t.canApprove = flag(m, "can_approve");
            t.canRename = flag(m, "can_rename");
            topics.add(t);
        }
        return topics;
    }

    /** The forums of a get_forum tree, or of get_subscribed_forum, flattened parents first. */
    public static void forums(Object[] list, List<Forum> into) {
        for (Map<String, Object> m : structs(list)) {
            Forum f = new Forum();
            f.id = text(m.get("forum_id"));
            f.name = text(m.get("forum_name"));
            f.description = text(m.get("description"));
            f.parentId = m.containsKey("parent_id") ? text(m.get("parent_id")) : "-1";
            f.isCategory = flag(m, "sub_only");
            f.hasNewPost = flag(m, "new_post");
            f.iconUrl = text(m.get("logo_url"));
            into.add(f);
            // Recursing after adding the parent gives depth-first order: A holding B holding C,
            // then D, flattens to A, B, C, D. A missing child array ends the branch.
            forums((Object[]) m.get("child"), into);
        }
    }

    @SuppressWarnings("unchecked")
    public static List<ForumConversation> conversations(Map<String, Object> answer) {
        List<ForumConversation> conversations = new ArrayList<>();
        for (Map<String, Object> m : structs(answer.get("list"))) {
            ForumConversation c = new ForumConversation();
            c.conversationId = text(m.get("conv_id"));
            c.title = text(m.get("conv_subject"));
            c.author = text(m.get("starter_id"));
            // Participants stay as the raw struct, with user names still in byte[].
            c.participants = (Map<String, Object>) m.get("participants");
            c.date = (Date) m.get("last_conv_time");
            conversations.add(c);
        }
        return conversations;
    }
}
