package net.galvilin.clear.AndroidRestClient.Models;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;

/**
 * Result of deleting a message.
 */
public class DeleteMessageResponse extends ClearHttpResponse {
}
