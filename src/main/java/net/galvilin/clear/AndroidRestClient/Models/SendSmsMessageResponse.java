/*
 * Adds a user name, a custom user name and a flag named ClearUser to the fields of
 * ClearHttpResponse.
 */
package net.galvilin.clear.AndroidRestClient.Models;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;

/**
 * Result of sending an SMS.
 */
public class SendSmsMessageResponse extends ClearHttpResponse {
    //User name
    private String UserName;
    //Custom generated user name
    private String CustomUserName;
    //Clear user flag
    private boolean ClearUser;

    /**
     * Returns false until setClearUser(true) is called, since a boolean field starts false.
     */
    public boolean isClearUser() {
        return ClearUser;
    }

    public void setClearUser(boolean clearUser) {
        ClearUser = clearUser;
    }

    /**
     * Null until set; it is stored independently of CustomUserName.
     */
    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getCustomUserName() {
        return CustomUserName;
    }

    public void setCustomUserName(String customUserName) {
        CustomUserName = customUserName;
    }
}
