/*
 * Plain data for one forum in a tree, linked to its parent forum through parentId.
 */
package app.forum.data.model;

public class Forum {
    public String id;
    public String name;
    public String description;
    /** "-1" at the root. */
    public String parentId;
    public boolean isCategory;
    public boolean hasNewPost;
    public String iconUrl;
}
