package net.galvilin.clear.AndroidRestClient.Models;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;

/**
 * Result of deleting a conversation.
 */
public class DeleteConversationResponse extends ClearHttpResponse
{
}
