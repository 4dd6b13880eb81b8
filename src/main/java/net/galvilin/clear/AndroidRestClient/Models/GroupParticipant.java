/*
 * Describes one group member by record id, group id, names, phone number, who added them and the
 * matching contact id. Access differs by field: GroupId and AddedBy can be set but not read here,
 * while PhoneNumber and ContactId can be read but not set, so this class offers no way to change
 * those two. Id, UserName, FirstName and LastName have both.
 */
package net.galvilin.clear.AndroidRestClient.Models;

/**
 * A participant of a group chat; ContactId is -1 when the participant is not one of the user's
 * contacts.
 */
public class GroupParticipant {
    private long Id;
    private long GroupId;
    private String UserName;
    private String FirstName;
    private String LastName;
    private String PhoneNumber;
    private String AddedBy;
    private long ContactId;

    public long getId() {
        return Id;
    }

    public void setId(long id) {
        Id = id;
    }

    public void setGroupId(long groupId) {
        GroupId = groupId;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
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

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public void setAddedBy(String addedBy) {
        AddedBy = addedBy;
    }

    public long getContactId() {
        return ContactId;
    }
}
