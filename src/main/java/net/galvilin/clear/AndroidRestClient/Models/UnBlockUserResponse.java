package net.galvilin.clear.AndroidRestClient.Models;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;

public class UnBlockUserResponse  extends ClearHttpResponse {

    /**
     * Only field added to ClearHttpResponse; null until set.
     */
    private String Type;



    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }
}
