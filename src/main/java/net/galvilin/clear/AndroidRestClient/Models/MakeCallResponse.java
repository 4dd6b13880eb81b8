package net.galvilin.clear.AndroidRestClient.Models;

/**
 * Adds only Type to the fields inherited from ClearHttpResponse in this package.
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
