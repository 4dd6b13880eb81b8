/*
 * Wraps a UserClientData result in a ClearHttpResponse subclass; the field stays null until
 * setUserData is called.
 */
package net.galvilin.clear.AndroidRestClient.Models;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;

public class AddUserResponse extends ClearHttpResponse {
    private UserClientData userData;

    public UserClientData getUserData() {
        return userData;
    }

    public void setUserData(UserClientData userData) {
        this.userData = userData;
    }
}
