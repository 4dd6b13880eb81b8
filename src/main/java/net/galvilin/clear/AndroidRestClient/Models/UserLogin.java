/*
 * Carries the user name, password hash and device id given by the caller, with no getters.
 * setDeviceOs writes DeviceOs, a field inherited from Model rather than declared here.
 */
package net.galvilin.clear.AndroidRestClient.Models;

/**
 * Credentials for logging in; Password is the SHA-1 hex hash.
 */
public class UserLogin extends Model {
    private String UserName;
    private String Password;
    private String DeviceId;

    public void setUserName(String userName) {
        UserName = userName;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public void setDeviceId(String deviceId) {
        DeviceId = deviceId;
    }

    public void setDeviceOs(String deviceOs) {
        DeviceOs = deviceOs;
    }
}
