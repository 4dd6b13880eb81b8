package net.galvilin.clear.AndroidRestClient.Models;

/**
 * Declares nothing of its own; all content comes from ClearHttpResponse.
 */
public class UpdateUserBandwidthDataResponse extends ClearHttpResponse {

}
