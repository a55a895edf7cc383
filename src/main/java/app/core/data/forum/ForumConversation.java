/*
 * Plain holder of one conversation as ForumApi.conversations fills it: id, subject, starter,
 * participants and latest time.
 */
package app.core.data.forum;

import java.util.Date;
import java.util.Map;

public class ForumConversation {
    public String conversationId;
    public String title;
    /** The starter's user id, a key of participants. */
    public String author;
    /** Per user id: "username" (byte[]) and "icon_url". */
    public Map<String, Object> participants;
    public Date date;
}
