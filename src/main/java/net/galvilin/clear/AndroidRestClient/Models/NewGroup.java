/*
 * Collects what is needed to create a group: the admin's user name, the group name, a security
 * key, a private key and three lists of NewParticipant. No constructor is declared, so the default
 * one leaves every field null. Each setter stores the list reference it is given and each getter
 * hands that same reference back. A caller that later changes its list therefore changes this
 * object too.
 */
package net.galvilin.clear.AndroidRestClient.Models;

import java.util.List;

/**
 * The three participant lists are independent fields. Nothing here checks that a participant
 * appears in only one list or that the lists are non-null.
 */
public class NewGroup {
    /**
     * who created group this field shows the userName of creator
     */
    private String AdminUserName;
    /**
     * the name of group
     */
    private String Name;
    /**
     * list of participants
     */
    private List<NewParticipant> Participants;
    /**
     * security key of group
     */
    private String securityKey;

    /**
     * private key
     */
    private String PrivateKey;

    /**
     * clear participants
     */
    private List<NewParticipant> clearParticipants;
    /**
     * external participants
     */
    private List<NewParticipant> externalParticipants;

    public String getAdminUserName() {
        return AdminUserName;
    }

    public void setAdminUserName(String adminUserName) {
        AdminUserName = adminUserName;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getSecurityKey() {
        return securityKey;
    }

    public void setSecurityKey(String securityKey) {
        this.securityKey = securityKey;
    }

    public String getPrivateKey() {
        return PrivateKey;
    }

    public void setPrivateKey(String privateKey) {
        PrivateKey = privateKey;
    }

    /**
     * Returns the stored list itself. Adding to the result adds to this group's Participants.
     */
    public List<NewParticipant> getParticipants() {
        return Participants;
    }

    /**
     * Keeps the caller's list by reference and does not copy it.
     */
    public void setParticipants(List<NewParticipant> participants) {
        Participants = participants;
    }

    public List<NewParticipant> getClearParticipants() {
        return clearParticipants;
    }

    /**
     * Stored by reference like Participants; null until set.
     */
    public void setClearParticipants(List<NewParticipant> clearParticipants) {
        this.clearParticipants = clearParticipants;
    }

    public List<NewParticipant> getExternalParticipants() {
        return externalParticipants;
    }

    public void setExternalParticipants(List<NewParticipant> externalParticipants) {
        this.externalParticipants = externalParticipants;
    }
}
