/*
 * Adds a single package-private Type string to the fields of ClearHttpResponse.
 */
package net.galvilin.clear.AndroidRestClient.Models;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;

public class SendMessageToGroupResponse extends ClearHttpResponse {

    /**
     * Declared without a modifier, so code in this package can reach it without the accessors.
     */
    String Type;

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

}
