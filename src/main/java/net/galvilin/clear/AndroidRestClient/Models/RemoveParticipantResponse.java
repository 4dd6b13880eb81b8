/*
 * Adds a single Type string to the fields of ClearHttpResponse.
 */
package net.galvilin.clear.AndroidRestClient.Models;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;

public class RemoveParticipantResponse extends ClearHttpResponse {

    /**
     * Declared without a modifier, so other classes in this package can read and write it
     * directly.
     */
    String Type;

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

}
