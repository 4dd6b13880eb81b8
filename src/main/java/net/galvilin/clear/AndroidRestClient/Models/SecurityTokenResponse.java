package net.galvilin.clear.AndroidRestClient.Models;

/**
 * Answer of verifySecret; the token is null when the answer did not match.
 */
public class SecurityTokenResponse {
    private String SecurityToken;

    public String getSecurityToken() {
        return SecurityToken;
    }
}
