package net.galvilin.clear.AndroidRestClient.Models;

import java.util.List;

/**
 * One page of a 1:1 conversation; ConversationId is 0 when none exists yet.
 */
public class GetConversationResponse {
    private long ConversationId;
    private long ContactId;
    private long UserId;
    private List<ConversationItem> Items;

    public long getConversationId() {
        return ConversationId;
    }

    public long getContactId() {
        return ContactId;
    }

    public long getUserId() {
        return UserId;
    }

    public List<ConversationItem> getItems() {
        return Items;
    }
}
