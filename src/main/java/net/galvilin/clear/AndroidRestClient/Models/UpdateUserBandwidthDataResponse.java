/*
 * A response type that adds no members to ClearHttpResponse.
 */
package net.galvilin.clear.AndroidRestClient.Models;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;

public class UpdateUserBandwidthDataResponse extends ClearHttpResponse {

}
