/*
 * Holds one page of ForumConversation entries together with a total count.
 */
package app.core.data.forum;

import java.util.List;

public class ConversationPage {
    public int totalCount;
    public List<ForumConversation> conversations;
}
