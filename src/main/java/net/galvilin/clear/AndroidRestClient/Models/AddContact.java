/*
 * Holds the fields of one new contact, filled only through setters; the class has no getters, so
 * nothing here reads the values back once set. Each setter overwrites its field, and any field
 * never set stays null.
 */
package net.galvilin.clear.AndroidRestClient.Models;

/**
 * A contact to add, sent with an optional photo by ClearRestAPI.addContactWithPhoto.
 */
public class AddContact {
    private String UserName;
    private String FirstName;
    private String LastName;
    private String WorkEmail;
    private String PersonalEmail;
    private String PhoneNumber;

    public void setUserName(String userName) {
        UserName = userName;
    }

    public void setFirstName(String firstName) {
        FirstName = firstName;
    }

    public void setLastName(String lastName) {
        LastName = lastName;
    }

    public void setWorkEmail(String workEmail) {
        WorkEmail = workEmail;
    }

    public void setPersonalEmail(String personalEmail) {
        PersonalEmail = personalEmail;
    }

    public void setPhoneNumber(String phoneNumber) {
        PhoneNumber = phoneNumber;
    }
}
