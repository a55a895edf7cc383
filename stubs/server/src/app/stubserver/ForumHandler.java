/*
 * Stand-in forum server (stubs/): the XML-RPC methods that ForumApi calls, over the seed data
 * in stubs/server/data/forum.json, kept in memory. Apache xmlrpc-server parses and writes the
 * calls; a session cookie set by login names the signed-in user.
 */
package app.stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public class ForumHandler implements HttpHandler {

    /** The seed file's shape. */
    static class Seed {
        Map<String, Object> config;
        List<User> users;
        List<ForumDef> forums;
        List<TopicDef> topics;
        List<ConversationDef> conversations;
    }

    static class User {
        String id, name, email, password, icon;
        Set<String> subscribedTopics = new HashSet<>(), subscribedForums = new HashSet<>(), readTopics = new HashSet<>();
    }

    static class ForumDef {
        String id, name, description, parent = "-1";
        boolean category;
    }

    static class TopicDef {
        String id, forum, title, author, content, time;
        List<String> repliers = new ArrayList<>();
        int views, likes;
        boolean sticky, announcement, closed;
    }

    static class ConversationDef {
        String id, subject, starter, time;
        List<String> participants = new ArrayList<>();
    }

    private static final String GUEST_MESSAGE = "Please sign in first.";

    private final Seed seed;
    private final Map<String, User> sessions = new ConcurrentHashMap<>();
    private final ThreadLocal<User> currentUser = new ThreadLocal<>();
    private final ThreadLocal<String> newSession = new ThreadLocal<>();
    private final XmlRpcStreamServer rpc = new XmlRpcStreamServer() {
    };
    private int nextId = 1000;

    public ForumHandler() throws IOException {
        seed = new Gson().fromJson(new String(StubServer.resource("forum.json"), StandardCharsets.UTF_8), Seed.class);
        for (User user : seed.users) {
            user.subscribedTopics = user.subscribedTopics == null ? new HashSet<>() : user.subscribedTopics;
            user.subscribedForums = user.subscribedForums == null ? new HashSet<>() : user.subscribedForums;
            user.readTopics = user.readTopics == null ? new HashSet<>() : user.readTopics;
        }
        // Every method name resolves to the same handler, so routing happens only in the switch
        // statements of call.
        rpc.setHandlerMapping(name -> request -> call(request));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            User user = null;
            if (cookie != null) {
                for (String part : cookie.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals("session")) {
                        user = sessions.get(kv[1]);
                    }
                }
            }
            currentUser.set(user);
            newSession.remove();
            final byte[] request = exchange.getRequestBody().readAllBytes();
            final ByteArrayOutputStream response = new ByteArrayOutputStream();
            XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
            config.setEncoding("UTF-8");
            rpc.execute(config, new ServerStreamConnection() {
                public InputStream newInputStream() {
                    return new ByteArrayInputStream(request);
                }

                public OutputStream newOutputStream() {
                    return response;
                }

                public void close() {
                }
            });
            if (newSession.get() != null) {
                exchange.getResponseHeaders().add("Set-Cookie", "session=" + newSession.get() + "; Path=/");
            }
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, response.size());
            exchange.getResponseBody().write(response.toByteArray());
        } catch (XmlRpcException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    static String text(Object bytes) {
        return bytes instanceof byte[] ? new String((byte[]) bytes, StandardCharsets.UTF_8) : String.valueOf(bytes);
    }

    static byte[] b64(String text) {
        return (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
    }

    static Date date(String iso) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").parse(iso);
        } catch (Exception e) {
            // A time that does not parse is reported as the current time instead of an error.
            return new Date();
        }
    }

    private static Map<String, Object> result(boolean ok, String message) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("result", ok);
        answer.put("result_text", b64(message));
        return answer;
    }

    private User user(String id) {
        for (User user : seed.users) {
            if (user.id.equals(id)) {
                return user;
            }
        }
        return null;
    }

    private synchronized Object call(XmlRpcRequest request) {
        String method = request.getMethodName();
        Object[] p = new Object[request.getParameterCount()];
        for (int i = 0; i < p.length; i++) {
            p[i] = request.getParameter(i);
        }
        User me = currentUser.get();
        switch (method) {
            case "get_config":
                return new HashMap<>(seed.config);
            case "login":
                return login(text(p[0]), text(p[1]));
            case "logout_user":
                // Logout drops every session this user holds, not only the one named by the
                // request's cookie.
                sessions.values().removeIf(u -> u == me);
                return result(true, "");
            case "get_user_info":
                if (me == null) {
                    return result(false, GUEST_MESSAGE);
                }
                Map<String, Object> info = result(true, "");
                putUser(info, me);
                return info;
            case "get_forum":
                Map<String, Object> tree = new HashMap<>();
                tree.put("forums", forums("-1", me));
                return tree;
            case "get_board_stat":
                return boardStat();
            case "get_topic":
                String mode = (String) p[3];
                return topics(t -> t.forum.equals(p[0]) && ("TOP".equals(mode) ? t.sticky : "ANN".equals(mode) ? t.announcement : !t.sticky && !t.announcement),
                        (Integer) p[1], (Integer) p[2], me);
            case "get_latest_topic":
                return topics(t -> true, (Integer) p[0], (Integer) p[1], me);
            case "search_topic":
                String query = text(p[0]).toLowerCase();
                return topics(t -> t.title.toLowerCase().contains(query) || t.content.toLowerCase().contains(query), (Integer) p[1], (Integer) p[2], me);
            case "get_user_topic":
                User starter = byName(text(p[0]));
                // The id argument is ignored and the range is fixed at 0 to 49, whatever range the
                // caller asks for.
                return starter == null ? result(false, "No such user.") : topics(t -> t.author.equals(starter.id), 0, 49, me);
            case "get_user_reply_post":
                User replier = byName(text(p[0]));
                return replier == null ? result(false, "No such user.") : topics(t -> t.repliers.contains(replier.id), 0, 49, me);
            default:
                break;
        }
        if (me == null) {
            return result(false, GUEST_MESSAGE);
        }
        switch (method) {
            case "get_subscribed_topic":
                return topics(t -> me.subscribedTopics.contains(t.id), (Integer) p[0], (Integer) p[1], me);
            case "get_subscribed_forum":
                List<Object> subscribed = new ArrayList<>();
                for (ForumDef forum : seed.forums) {
                    if (me.subscribedForums.contains(forum.id)) {
                        subscribed.add(forum(forum, me));
                    }
                }
                Map<String, Object> answer = result(true, "");
                answer.put("forums", subscribed.toArray());
                return answer;
            case "get_participated_topic":
                // The first argument is ignored; only the range in the second and third is read.
                return topics(t -> t.author.equals(me.id) || t.repliers.contains(me.id), (Integer) p[1], (Integer) p[2], me);
            case "get_unread_topic":
                return topics(t -> !me.readTopics.contains(t.id), (Integer) p[0], (Integer) p[1], me);
            case "subscribe_topic":
            case "unsubscribe_topic":
                if (topic((String) p[0]) == null) {
                    return result(false, "No such topic.");
                }
                if (method.equals("subscribe_topic")) {
                    me.subscribedTopics.add((String) p[0]);
                } else {
                    me.subscribedTopics.remove(p[0]);
                }
                return result(true, "");
            case "get_conversations":
                return conversations(me, (Integer) p[0], (Integer) p[1]);
            case "new_topic":
                return newTopic(me, (String) p[0], text(p[1]), text(p[2]));
            case "new_conversation":
                return newConversation(me, (Object[]) p[0], text(p[1]));
            default:
                return result(false, "Unknown method " + method);
        }
    }

    private User byName(String name) {
        for (User user : seed.users) {
            if (user.name.equalsIgnoreCase(name) || name.equalsIgnoreCase(user.email)) {
                return user;
            }
        }
        return null;
    }

    private Map<String, Object> login(String name, String password) {
        User user = byName(name);
        if (user == null || !user.password.equals(password)) {
            return result(false, "Wrong name or password.");
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, user);
        newSession.set(session);
        Map<String, Object> answer = result(true, "Welcome back, " + user.name + ".");
        putUser(answer, user);
        return answer;
    }

    private static void putUser(Map<String, Object> answer, User user) {
        answer.put("user_id", user.id);
        answer.put("username", b64(user.name));
        answer.put("icon_url", user.icon == null ? "" : user.icon);
    }

    private Map<String, Object> forum(ForumDef forum, User me) {
        Map<String, Object> m = new HashMap<>();
        m.put("forum_id", forum.id);
        m.put("forum_name", b64(forum.name));
        m.put("description", b64(forum.description));
        m.put("parent_id", forum.parent);
        m.put("sub_only", forum.category);
        m.put("logo_url", "");
        boolean unread = false;
        for (TopicDef topic : seed.topics) {
            unread |= topic.forum.equals(forum.id) && me != null && !me.readTopics.contains(topic.id);
        }
        m.put("new_post", unread);
        return m;
    }

    private Object[] forums(String parent, User me) {
        List<Object> list = new ArrayList<>();
        for (ForumDef forum : seed.forums) {
            if (forum.parent.equals(parent)) {
                Map<String, Object> m = forum(forum, me);
                m.put("child", forums(forum.id, me));
                list.add(m);
            }
        }
        return list.toArray();
    }

    private TopicDef topic(String id) {
        for (TopicDef topic : seed.topics) {
            if (topic.id.equals(id)) {
                return topic;
            }
        }
        return null;
    }

    /** The matching topics, newest first, start..last inclusive. */
    private Map<String, Object> topics(Predicate<TopicDef> filter, int start, int last, User me) {
        List<TopicDef> matching = new ArrayList<>();
        for (TopicDef topic : seed.topics) {
            if (filter.test(topic)) {
                matching.add(topic);
            }
        }
        matching.sort(Comparator.comparing((TopicDef t) -> t.time).reversed());
        List<Object> page = new ArrayList<>();
        for (int i = Math.max(0, start); i <= last && i < matching.size(); i++) {
            TopicDef t = matching.get(i);
            Map<String, Object> m = new HashMap<>();
            User author = user(t.author);
            User lastPoster = t.repliers.isEmpty() ? author : user(t.repliers.get(t.repliers.size() - 1));
            m.put("forum_id", t.forum);
            m.put("topic_id", t.id);
            m.put("topic_title", b64(t.title));
            m.put("topic_author_name", b64(author.name));
            m.put("topic_author_user_name", b64(author.name));
            m.put("last_reply_author_name", b64(lastPoster.name));
            m.put("reply_number", t.repliers.size());
            m.put("view_number", t.views);
            m.put("like_count", t.likes);
            m.put("new_post", me != null && !me.readTopics.contains(t.id));
            m.put("is_subscribed", me != null && me.subscribedTopics.contains(t.id));
            m.put("can_subscribe", me != null);
            m.put("is_closed", t.closed);
            m.put("is_deleted", false);
            m.put("is_approved", true);
            // Moderation flags are always false, is_deleted is always false and is_approved is
            // always true, whatever the user.
            for (String can : new String[]{"can_close", "can_delete", "can_stick", "can_move", "can_approve", "can_rename"}) {
                m.put(can, false);
            }
            m.put("icon_url", author.icon == null ? "" : author.icon);
            m.put("short_content", b64(t.content.length() > 100 ? t.content.substring(0, 100) : t.content));
            m.put("post_time", date(t.time));
            // last_reply_time repeats the topic's own time, whatever its replies.
            m.put("last_reply_time", date(t.time));
            page.add(m);
        }
        Map<String, Object> answer = result(true, "");
        answer.put("total_topic_num", matching.size());
        answer.put("topics", page.toArray());
        return answer;
    }

    private Map<String, Object> boardStat() {
        Set<String> active = new HashSet<>();
        int posts = 0;
        for (TopicDef topic : seed.topics) {
            posts += 1 + topic.repliers.size();
            active.add(topic.author);
            active.addAll(topic.repliers);
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("total_threads", seed.topics.size());
        answer.put("total_posts", posts);
        answer.put("total_members", seed.users.size());
        answer.put("active_members", active.size());
        answer.put("total_online", new HashSet<>(sessions.values()).size());
        // Guests online is fixed at 0, and total_online counts the distinct users that hold a
        // session.
        answer.put("guest_online", 0);
        return answer;
    }

    private Map<String, Object> conversations(User me, int start, int last) {
        List<ConversationDef> mine = new ArrayList<>();
        for (ConversationDef c : seed.conversations) {
            if (c.participants.contains(me.id)) {
                mine.add(c);
            }
        }
        mine.sort(Comparator.comparing((ConversationDef c) -> c.time).reversed());
        List<Object> list = new ArrayList<>();
        for (int i = Math.max(0, start); i <= last && i < mine.size(); i++) {
            ConversationDef c = mine.get(i);
            Map<String, Object> participants = new HashMap<>();
            for (String id : c.participants) {
                Map<String, Object> who = new HashMap<>();
                who.put("username", b64(user(id).name));
                who.put("icon_url", user(id).icon == null ? "" : user(id).icon);
                participants.put(id, who);
            }
            Map<String, Object> m = new HashMap<>();
            m.put("conv_id", c.id);
            m.put("conv_subject", b64(c.subject));
            m.put("starter_id", c.starter);
            m.put("participants", participants);
            m.put("last_conv_time", date(c.time));
            list.add(m);
        }
        Map<String, Object> answer = result(true, "");
        answer.put("conversation_count", mine.size());
        answer.put("list", list.toArray());
        return answer;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date());
    }

    private Map<String, Object> newTopic(User me, String forumId, String subject, String body) {
        if (subject.trim().isEmpty()) {
            return result(false, "A topic needs a subject.");
        }
        TopicDef topic = new TopicDef();
        topic.id = String.valueOf(nextId++);
        topic.forum = forumId;
        topic.title = subject;
        topic.content = body;
        topic.author = me.id;
        topic.time = now();
        seed.topics.add(topic);
        Map<String, Object> answer = result(true, "");
        answer.put("topic_id", topic.id);
        return answer;
    }

    private Map<String, Object> newConversation(User me, Object[] names, String subject) {
        ConversationDef conversation = new ConversationDef();
        conversation.participants.add(me.id);
        for (Object name : names) {
            User to = byName(text(name));
            if (to == null) {
                return result(false, "No such user: " + text(name));
            }
            conversation.participants.add(to.id);
        }
        conversation.id = String.valueOf(nextId++);
        conversation.subject = subject;
        conversation.starter = me.id;
        conversation.time = now();
        seed.conversations.add(conversation);
        Map<String, Object> answer = result(true, "");
        answer.put("conv_id", conversation.id);
        return answer;
    }
}
