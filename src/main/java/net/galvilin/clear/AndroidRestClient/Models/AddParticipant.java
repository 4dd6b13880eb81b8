package net.galvilin.clear.AndroidRestClient.Models;

/**
 * A participant to add to an existing group, by user name or phone number.
 */
public class AddParticipant {
    private String UserName;
    private String PhoneNumber;

    public void setUserName(String userName) {
        UserName = userName;
    }

    public void setPhoneNumber(String phoneNumber) {
        PhoneNumber = phoneNumber;
    }
}
