/*
 * Adds a list of SecurityKey database entities to the fields of ClearHttpResponse.
 */
package net.galvilin.clear.AndroidRestClient.Models;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;

import com.pririZa.clear.database.entity.SecurityKey;

import java.util.List;

public class SyncKeysResponse extends ClearHttpResponse {

    /**
     * Null until set. The setter keeps the caller's list by reference and the getter returns that
     * same list.
     */
    private List<SecurityKey> userSecurityKeys;

    public List<SecurityKey> getUserSecurityKeys() {
        return userSecurityKeys;
    }

    public void setUserSecurityKeys(List<SecurityKey> userSecurityKeys) {
        this.userSecurityKeys = userSecurityKeys;
    }
}
