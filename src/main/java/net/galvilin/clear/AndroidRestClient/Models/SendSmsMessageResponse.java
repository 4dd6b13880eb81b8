package net.galvilin.clear.AndroidRestClient.Models;

/**
 * Extends the ClearHttpResponse in net.galvilin.clear.AndroidRestClient, not the same-named class
 * in this package that other responses extend.
 */
public class SendSmsMessageResponse extends net.galvilin.clear.AndroidRestClient.ClearHttpResponse {
    //User name
    private String UserName;
    //Custom generated user name
    private String CustomUserName;
    //Clear user flag
    private boolean ClearUser;

    /**
     * False until set.
     */
    public boolean isClearUser() {
        return ClearUser;
    }

    public void setClearUser(boolean clearUser) {
        ClearUser = clearUser;
    }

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
