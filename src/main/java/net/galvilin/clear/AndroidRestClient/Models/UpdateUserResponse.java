/*
 * Adds a Type string and a UserClientData object to the fields of ClearHttpResponse.
 */
package net.galvilin.clear.AndroidRestClient.Models;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;

public class UpdateUserResponse extends ClearHttpResponse {

    private String Type;


    /**
     * Null until set. The getter returns the same reference the setter stored.
     */
    private UserClientData userClientData;



    public UserClientData getUserClientData() {
        return userClientData;
    }

    public void setUserClientData(UserClientData userClientData) {
        this.userClientData = userClientData;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

}
