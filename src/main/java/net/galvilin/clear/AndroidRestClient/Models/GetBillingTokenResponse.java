/*
 * Extends ClearHttpResponse with a single package-private token string and its public accessors.
 */
package net.galvilin.clear.AndroidRestClient.Models;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;

public class GetBillingTokenResponse  extends ClearHttpResponse {
    String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
