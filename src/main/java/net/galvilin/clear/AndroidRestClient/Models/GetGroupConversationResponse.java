package net.galvilin.clear.AndroidRestClient.Models;

import java.util.List;

/**
 * One page of a group conversation.
 */
public class GetGroupConversationResponse {
    private List<GroupMessage> Messages;

    public List<GroupMessage> getMessages() {
        return Messages;
    }
}
