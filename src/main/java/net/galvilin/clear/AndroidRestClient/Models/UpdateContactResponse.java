package net.galvilin.clear.AndroidRestClient.Models;

/**
 * Result of updating a contact.
 */
public class UpdateContactResponse extends ClearHttpResponse {
}
