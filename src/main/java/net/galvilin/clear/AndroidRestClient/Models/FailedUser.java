/*
 * Names one user, by user name only, for the failed list in AddParticipantsResponse.
 */
package net.galvilin.clear.AndroidRestClient.Models;

public class FailedUser {
    private String UserName;

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }
}
