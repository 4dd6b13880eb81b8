package net.galvilin.clear.AndroidRestClient.Models;

/**
 * Extends the parent-package ClearHttpResponse; UnreadMessages is 0 until set.
 */
public class UnreadMessagesResponse extends net.galvilin.clear.AndroidRestClient.ClearHttpResponse {

    /**
     * number of unread messages
     */
    private int UnreadMessages;

    public int getUnreadMessages() {
        return UnreadMessages;
    }

    public void setUnreadMessages(int unreadMessages) {
        UnreadMessages = unreadMessages;
    }
}
