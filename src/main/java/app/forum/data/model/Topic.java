/*
 * Plain data for one topic row: its counts, its times, its state flags, and can-flags that tell
 * which moderation actions apply.
 */
package app.forum.data.model;

import java.util.Date;

public class Topic {
    public String forumId;
    public String topicId;
    public String title;
    public String authorName;
    public String authorUserName;
    public String lastPosterName;
    public String shortContent;
    public String avatarUrl;
    /**
     * These counts are plain ints, so each reads zero until it is set.
     */
    public int replyCount;
    public int viewCount;
    public int likeCount;
    /**
     * Both dates stay null until set.
     */
    public Date lastReplyTime;
    public Date createdTime;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public boolean isApproved;
    public boolean hasNewPost;
    public boolean isSubscribed;
    public boolean canSubscribe;
    public boolean canClose;
    public boolean canDelete;
    public boolean canStick;
    public boolean canMove;
    public boolean canApprove;
    public boolean canRename;
}
