/*
 * Adds one int count of unread messages to ClearHttpResponse.
 */
package net.galvilin.clear.AndroidRestClient.Models;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;

/**
 * UnreadMessages is 0 until set.
 */
public class UnreadMessagesResponse extends ClearHttpResponse {

    /**
     * number of unread messages
     */
    private int UnreadMessages;

    public int getUnreadMessages() {
        return UnreadMessages;
    }

    /**
     * The value is stored unchecked, so a negative count is kept as given.
     */
    public void setUnreadMessages(int unreadMessages) {
        UnreadMessages = unreadMessages;
    }
}
