package net.galvilin.clear.AndroidRestClient.Models;

/**
 * Extends the ClearHttpResponse from the parent package, named in full. It is not the one the
 * other response classes here resolve.
 */
public class DeleteConversationResponse extends net.galvilin.clear.AndroidRestClient.ClearHttpResponse
{
}
