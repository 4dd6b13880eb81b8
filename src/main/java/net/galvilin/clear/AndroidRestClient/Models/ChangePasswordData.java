package net.galvilin.clear.AndroidRestClient.Models;

/**
 * A password change: the current password and the new one.
 */
public class ChangePasswordData {
    private String OldPassword;
    private String NewPassword;

    public ChangePasswordData(String oldPassword, String newPassword) {
        OldPassword = oldPassword;
        NewPassword = newPassword;
    }
}
