package net.galvilin.clear.AndroidRestClient.Models;

public class UnBlockUserResponse  extends ClearHttpResponse {

    /**
     * Only field added to ClearHttpResponse from this package; null until set.
     */
    private String Type;



    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }
}
