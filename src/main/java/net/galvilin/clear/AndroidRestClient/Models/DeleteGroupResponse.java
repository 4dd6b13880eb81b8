/*
 * Adds a package-private Type string to ClearHttpResponse, read and written through public
 * accessors.
 */
package net.galvilin.clear.AndroidRestClient.Models;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;

public class DeleteGroupResponse extends ClearHttpResponse {
    String Type;

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }
}
