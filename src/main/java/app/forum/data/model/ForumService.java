/*
 * Holds one forum module's state and reads its feature switches from the config map. Each switch
 * is true only when the config is loaded and its key maps to Boolean.TRUE.
 */
package app.forum.data.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One forum module: its server, the server's config, the signed-in user and the forum tree.
 */
public class ForumService {

    public long moduleId;
    public String url;
    /** get_config's answer; null until loaded. */
    public Map<String, Object> config;
    /** The signed-in user; null for a guest. */
    public ForumUser user;
    /**
     * Starts empty, so callers can test isEmpty to decide whether the tree still needs loading.
     */
    public List<Forum> forums = new ArrayList<>();
    public List<Forum> subscribedForums;

    public boolean isSignedIn() {
        return user != null;
    }

    public boolean isSignUpEnabled() {
        return flag("sign_up");
    }

    public boolean isGuestSearchAllowed() {
        return flag("guest_search");
    }

    public boolean isMessageEnabled() {
        return flag("pm");
    }

    public boolean isConversationEnabled() {
        return flag("conversation");
    }

    public boolean isPeopleEnabled() {
        return flag("people");
    }

    public boolean isStatisticsEnabled() {
        return flag("stats");
    }

    public boolean hasReadTracking() {
        return flag("mark_read");
    }

    /**
     * A missing key, a string such as "true", or a null config all give false, because only
     * Boolean.TRUE counts.
     */
    private boolean flag(String key) {
        return config != null && Boolean.TRUE.equals(config.get(key));
    }
}
