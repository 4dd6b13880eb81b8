package net.galvilin.clear.AndroidRestClient.Models;

/**
 * A password reset: the token from verifySecret and the new password hash.
 */
public class ResetPasswordRequest {
    private String SecurityToken;
    private String NewPassword;

    public void setSecurityToken(String securityToken) {
        SecurityToken = securityToken;
    }

    public void setNewPassword(String newPassword) {
        NewPassword = newPassword;
    }
}
