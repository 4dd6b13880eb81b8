/*
 * Adds a package-private type string to ClearHttpResponse; unlike its sibling responses, the field
 * name here is lower case.
 */
package net.galvilin.clear.AndroidRestClient.Models;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;

public class DeleteInboxResponse extends ClearHttpResponse {
    String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
