package net.galvilin.clear.AndroidRestClient.Models;

/**
 * Result of deleting a message.
 */
public class DeleteMessageResponse extends ClearHttpResponse {
}
