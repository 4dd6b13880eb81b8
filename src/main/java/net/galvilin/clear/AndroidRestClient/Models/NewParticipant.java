package net.galvilin.clear.AndroidRestClient.Models;

/**
 * A participant of a group being created, by user name or phone number.
 */
public class NewParticipant {
    private String UserName;
    private String PhoneNumber;

    public void setUserName(String userName) {
        UserName = userName;
    }

    public void setPhoneNumber(String phoneNumber) {
        PhoneNumber = phoneNumber;
    }
}
