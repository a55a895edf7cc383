/*
 * Plain holder for the last chosen list item and conversation, both null until set.
 */
package app.forum.data.model;

import app.core.data.forum.ForumConversation;

/**
 * What the user picked last, for the screen that shows it.
 */
public class ForumState {
    public ForumListItem selectedItem;
    public ForumConversation selectedConversation;
}
