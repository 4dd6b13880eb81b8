/*
 * Adds only a Type string to ClearHttpResponse for a block-user result, exposed through a getter
 * and setter.
 */
package net.galvilin.clear.AndroidRestClient.Models;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;

public class BlockUserResponse extends ClearHttpResponse {
    private String Type;


    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }
}
