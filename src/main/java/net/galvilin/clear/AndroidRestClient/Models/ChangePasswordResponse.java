/*
 * Extends ClearHttpResponse with a ChangePasswordData payload and a Type string.
 */
package net.galvilin.clear.AndroidRestClient.Models;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;

public class ChangePasswordResponse extends ClearHttpResponse {
    private ChangePasswordData changepassworddata;
    private String Type;
    /**
     * The accessor names spell ChangePasswordData in mixed case while the backing field is
     * changepassworddata, so reflection over fields and over accessors yields different names.
     */
    public ChangePasswordData getChangePasswordData() {
        return changepassworddata;
    }

    public void setChangePasswordData(ChangePasswordData Changepassworddata) {
        changepassworddata = Changepassworddata;
    }
    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }
}
