package net.galvilin.clear.AndroidRestClient.Models;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;

/**
 * Result of updating a contact.
 */
public class UpdateContactResponse extends ClearHttpResponse {
}
