/*
 * Describes a logout request with a user name and a device id. It extends Model, so it also
 * carries DeviceOs, which starts as "android".
 */
package net.galvilin.clear.AndroidRestClient.Models;

public class  UserLogout extends Model {

    /**
     * user name of logged out user
     */
    private String UserName;
       /**
     * The Device ID based on the OS.
     */
    private String DeviceId;

    /**
     * Keeps the inherited DeviceOs as "android" and leaves UserName and DeviceId null.
     */
    public UserLogout() {
    }

    /**
     * The deviceOs argument replaces the "android" default; passing null makes DeviceOs null.
     */
    public UserLogout(String userName, String deviceOs, String deviceId) {
        UserName = userName;
        DeviceOs = deviceOs;
        DeviceId = deviceId;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    /**
     * Reads the protected field declared in Model.
     */
    public String getDeviceOs() {
        return DeviceOs;
    }

    public void setDeviceOs(String deviceOs) {
        DeviceOs = deviceOs;
    }

    public String getDeviceId() {
        return DeviceId;
    }

    public void setDeviceId(String deviceId) {
        DeviceId = deviceId;
    }

}
