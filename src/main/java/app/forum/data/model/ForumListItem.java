/*
 * Reuses every Topic field, so one list type can hold both forum rows and topic rows.
 */
package app.forum.data.model;

/**
 * A row of a topic list: a forum, or a topic with the topic's fields.
 */
public class ForumListItem extends Topic {

    public enum ItemType { Forum, Topic }

    public ItemType type;
    public String forumName;
    public String forumDescription;
    public String forumIconUrl;
}
