/*
 * Carries one address-book entry's first name, last name and phone number. Values go in only
 * through setters, there are no getters, and any field left unset stays null.
 */
package net.galvilin.clear.AndroidRestClient.Models;

/**
 * One phone-book entry sent for a contact import.
 */
public class ImportContactsByPhone {
    private String FirstName;
    private String LastName;
    private String PhoneNumber;

    public void setFirstName(String firstName) {
        FirstName = firstName;
    }

    public void setLastName(String lastName) {
        LastName = lastName;
    }

    public void setPhoneNumber(String phoneNumber) {
        PhoneNumber = phoneNumber;
    }
}
