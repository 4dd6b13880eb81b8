/*
 * Holds one invitation between two users: the inviter's and invited user's names, their
 * registration ids, the request and response dates as strings, and an accepted flag. Because it
 * extends Model, it also carries the DeviceOs field, which starts as "android". The full
 * constructor and setDeviceOs can overwrite that value. Every other member only stores or returns
 * its own field.
 */
package net.galvilin.clear.AndroidRestClient.Models;

/**
 * A class which wraps the fields of Invitation
 *
 */
public class Invitation extends Model {
    /**
     * id of invitation
     */
    private long InvitationId;
    /**
     * user who invites
     */
    private String InviterUserName;
    /**
     * user who is invited
     */
    private String InvitedUserName;
    /**
     * date of invitation
     */
    private  String RequestDate;
    /**
     * date of response
     */
    private  String ResponseDate;
    /**
     * registration id of the inviter
     */
    private String InviterRegistrationId;
    /**
     * registration id of the invited user
     */
    private String InvitedRegistrationId;
    /**
     * accepted or not by invited person
     */
    private boolean accepted;

    /**
     * Leaves every declared field at its Java default (0, null or false) and keeps the inherited
     * DeviceOs as "android".
     */
    public Invitation() {
    }

    /**
     * The deviceOs argument replaces the inherited "android" default. Passing null leaves DeviceOs
     * null, not "android".
     */
    public Invitation(long invitationId, String inviterUserName, String invitedUserName, String requestDate, String responseDate, String inviterRegistrationId, String invitedRegistrationId, boolean accepted, String deviceOs) {
        InvitationId = invitationId;
        InviterUserName = inviterUserName;
        InvitedUserName = invitedUserName;
        RequestDate = requestDate;
        ResponseDate = responseDate;
        InviterRegistrationId = inviterRegistrationId;
        InvitedRegistrationId = invitedRegistrationId;
        this.accepted = accepted;
        // DeviceOs is declared in Model, not here, so this assignment is the only place the
        // constructor touches the parent's state.
        this.DeviceOs = deviceOs;
    }

    public long getInvitationId() {
        return InvitationId;
    }

    public void setInvitationId(long invitationId) {
        InvitationId = invitationId;
    }

    public String getInviterUserName() {
        return InviterUserName;
    }

    public void setInviterUserName(String inviterUserName) {
        InviterUserName = inviterUserName;
    }

    public String getInvitedUserName() {
        return InvitedUserName;
    }

    public void setInvitedUserName(String invitedUserName) {
        InvitedUserName = invitedUserName;
    }

    public String getRequestDate() {
        return RequestDate;
    }

    public void setRequestDate(String requestDate) {
        RequestDate = requestDate;
    }

    public String getResponseDate() {
        return ResponseDate;
    }

    public void setResponseDate(String responseDate) {
        ResponseDate = responseDate;
    }

    public String getInviterRegistrationId() {
        return InviterRegistrationId;
    }

    public void setInviterRegistrationId(String inviterRegistrationId) {
        InviterRegistrationId = inviterRegistrationId;
    }

    public String getInvitedRegistrationId() {
        return InvitedRegistrationId;
    }

    public void setInvitedRegistrationId(String invitedRegistrationId) {
        InvitedRegistrationId = invitedRegistrationId;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    /**
     * Reads the protected DeviceOs inherited from Model; it returns "android" unless the full
     * constructor or setDeviceOs changed it.
     */
    public String getDeviceOs() {
        return DeviceOs;
    }

    public void setDeviceOs(String deviceOs) {
        DeviceOs = deviceOs;
    }
}
