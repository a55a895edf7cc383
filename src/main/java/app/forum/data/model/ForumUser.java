/*
 * Plain data for a signed-in user: id, name and avatar.
 */
package app.forum.data.model;

public class ForumUser {
    public String userId;
    public String userName;
    public String avatarUrl;
}
