/*
 * Holds one contact record: its own id, the owning user id, three user names, first and last name,
 * two e-mail addresses, a phone number and a status name. Data enters through the ten-argument
 * constructor or through setters. The setters for the two emails, the phone and the status turn
 * null into "", so values set that way never read back as null.
 */
package net.galvilin.clear.AndroidRestClient.Models;

public class Contact {
    private long Id;
    private long UserId;
    private String UserName ;
    private String CustomUserName ;
    private String ContactUserName;
    private String FirstName;
    private String LastName;
    private String WorkEmail;
    private String HomeEmail;
    private String PhoneNumber;
    private String StatusName;

    /**
     * Leaves every field at its default: 0 for the ids and null for the strings, including the
     * four that the setters would normalise.
     */
    public Contact(){}

    /**
     * Assigns every field except CustomUserName, which stays null until setCustomUserName runs;
     * the four optional strings are stored as passed, so a null argument here stays null.
     */
    public Contact(long id, long userid,
        String userName,
        String contactUserName,
        String firstName,
        String lastName,
        String workEmail,
        String homeEmail,
        String phoneNumber,
        String statusName) {
        Id = id;
        UserId = userid;
        UserName = userName;
        ContactUserName = contactUserName;
        FirstName = firstName;
        LastName = lastName;
        WorkEmail = workEmail;
        HomeEmail = homeEmail;
        PhoneNumber = phoneNumber;
        StatusName = statusName;
    }

    public String getCustomUserName() {
        return CustomUserName;
    }

    public void setCustomUserName(String customUserName) {
        CustomUserName = customUserName;
    }

    public long getId() {
        return Id;
    }

    public void setId(long id) {
        Id = id;
    }

    public long getUserId() {
        return UserId;
    }

    public void setUserId(long userId) {
        UserId = userId;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getContactUserName() {
        return ContactUserName;
    }

    public void setContactUserName(String contactUserName) {
        ContactUserName = contactUserName;
    }

    public String getFirstName() {
        return FirstName;
    }

    public void setFirstName(String firstName) {
        FirstName = firstName;
    }

    public String getLastName() {
        return LastName;
    }

    public void setLastName(String lastName) {
        LastName = lastName;
    }

    public String getWorkEmail() {
        return WorkEmail;
    }

    public void setWorkEmail(String workEmail) {
        // Example: setWorkEmail(null) stores "", so a later getWorkEmail().length() returns 0
        // instead of throwing.
        if(workEmail == null){
            WorkEmail = "";
        }else{
            WorkEmail = workEmail;
        }

    }

    public String getHomeEmail() {
        return HomeEmail;
    }

    public void setHomeEmail(String homeEmail) {
        if(homeEmail == null){
            HomeEmail = "";
        }else{
            HomeEmail = homeEmail;
        }
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        if(phoneNumber == null){
            PhoneNumber = "";
        }else{
            PhoneNumber = phoneNumber;
        }

    }

    public String getStatusName() {
        return StatusName;
    }

    /**
     * Same null-to-empty rule as the other optional fields; a non-null input is stored unchanged,
     * with no trimming.
     */
    public void setStatusName(String statusName) {
        if(statusName == null){
            StatusName = "";
        }else{
            StatusName = statusName;
        }

    }
}
