package net.galvilin.clear.AndroidRestClient.Models;

/**
 * Declares nothing of its own; all content comes from ClearHttpResponse in this package.
 */
public class ReadMessageResponse extends ClearHttpResponse {

}
