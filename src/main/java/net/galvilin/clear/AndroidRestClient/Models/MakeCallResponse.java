package net.galvilin.clear.AndroidRestClient.Models;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;

/**
 * Adds only Type to the fields inherited from ClearHttpResponse.
 */
public class MakeCallResponse extends ClearHttpResponse {
    private String Type;
    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }
}
