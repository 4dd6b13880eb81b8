/*
 * Extends ClearHttpResponse with an unread message count, held as a long, and a Type string.
 */
package net.galvilin.clear.AndroidRestClient.Models;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;

public class GetUnreadGroupMessages  extends ClearHttpResponse {
    /**
     * Defaults to 0, so a response whose count was never set reads as having no unread messages.
     */
    private long UnreadMessages;
    private String Type;

    public long getUnreadMessages() {
        return UnreadMessages;
    }

    public void setUnreadMessages(long unreadMessages) {
        UnreadMessages = unreadMessages;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }
}
