/*
 * Collects a user's identity, contact details, secret question choice, device data and key pair
 * through setters, with UserName as the only field that has a getter. DeviceOs is not declared
 * here; setDeviceOs writes a field inherited from Model, the same way UserLogin does.
 */
package net.galvilin.clear.AndroidRestClient.Models;

/**
 * A user sent at registration and with the secret answer for a password reset. Password is the
 * SHA-1 hex hash; SecretQuestionText carries the answer.
 */
public class User extends Model {
    private long Id;
    private String UserName;
    private String FirstName;
    private String LastName;
    private String Password;
    private String Email;
    private String Phone;
    /**
     * SecretQuestionId is an int while SecretQuestion.getId returns a long, so a caller passing
     * that id to setSecretQuestionId must cast it to int.
     */
    private int SecretQuestionId;
    private String SecretQuestionText;
    private String DeviceId;
    /**
     * PublicKey and PrivateKey are plain strings; this class does no encoding or checking of them.
     */
    private String PublicKey;
    private String PrivateKey;

    public void setId(long id) {
        Id = id;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public void setFirstName(String firstName) {
        FirstName = firstName;
    }

    public void setLastName(String lastName) {
        LastName = lastName;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public void setPhone(String phone) {
        Phone = phone;
    }

    public void setSecretQuestionId(int secretQuestionId) {
        SecretQuestionId = secretQuestionId;
    }

    public void setSecretQuestionText(String secretQuestionText) {
        SecretQuestionText = secretQuestionText;
    }

    public void setDeviceId(String deviceId) {
        DeviceId = deviceId;
    }

    public void setDeviceOs(String deviceOs) {
        DeviceOs = deviceOs;
    }

    public void setPublicKey(String publicKey) {
        PublicKey = publicKey;
    }

    public void setPrivateKey(String privateKey) {
        PrivateKey = privateKey;
    }
}
