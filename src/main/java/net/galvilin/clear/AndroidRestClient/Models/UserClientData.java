/*
 * Holds the signed-in user's profile, privacy level, status, plan and call credentials. The
 * profile, privacy, status and private key fields have both getters and setters. PlanId, PlanName,
 * PlanPrice and VoipPassword have getters only and cannot be changed through this class.
 */
package net.galvilin.clear.AndroidRestClient.Models;

import java.util.Date;

/**
 * The user's own account data, as answered at login and sent back on updates. Id is -1 when the
 * login was refused.
 */
public class UserClientData {
    private long Id;
    private String UserName;
    private String FirstName;
    private String LastName;
    private String Email;
    private String Phone;
    /**
     * A mutable java.util.Date; the getter returns the same instance, so changing the returned
     * Date changes this object.
     */
    private Date JoinDate;
    private int PrivacyLevelId;
    private String PrivacyLevelName;
    /**
     * Unlike the int PrivacyLevelId, StatusId is a boxed Integer and may be null, so assigning
     * getStatusId() to an int throws NullPointerException in that case.
     */
    private Integer StatusId;
    private String StatusName;
    /**
     * Held as a plain string that any caller can read or replace through the getter and setter.
     */
    private String PrivateKey;
    private int PlanId;
    private String PlanName;
    /**
     * A primitive double that defaults to 0.0, whereas Plan.getPrice returns a Double that may be
     * null.
     */
    private double PlanPrice;
    private String VoipPassword;

    public long getId() {
        return Id;
    }

    public void setId(long id) {
        Id = id;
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

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public String getPhone() {
        return Phone;
    }

    public void setPhone(String phone) {
        Phone = phone;
    }

    public Date getJoinDate() {
        return JoinDate;
    }

    public void setJoinDate(Date joinDate) {
        JoinDate = joinDate;
    }

    public int getPrivacyLevelId() {
        return PrivacyLevelId;
    }

    public void setPrivacyLevelId(int privacyLevelId) {
        PrivacyLevelId = privacyLevelId;
    }

    public String getPrivacyLevelName() {
        return PrivacyLevelName;
    }

    public void setPrivacyLevelName(String privacyLevelName) {
        PrivacyLevelName = privacyLevelName;
    }

    public Integer getStatusId() {
        return StatusId;
    }

    public void setStatusId(Integer statusId) {
        StatusId = statusId;
    }

    public String getStatusName() {
        return StatusName;
    }

    public void setStatusName(String statusName) {
        StatusName = statusName;
    }

    public String getPrivateKey() {
        return PrivateKey;
    }

    public void setPrivateKey(String privateKey) {
        PrivateKey = privateKey;
    }

    public int getPlanId() {
        return PlanId;
    }

    public String getPlanName() {
        return PlanName;
    }

    public double getPlanPrice() {
        return PlanPrice;
    }

    public String getVoipPassword() {
        return VoipPassword;
    }
}
