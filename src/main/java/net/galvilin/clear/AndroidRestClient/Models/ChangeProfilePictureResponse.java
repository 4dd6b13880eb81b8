/*
 * Adds only a Type string to ClearHttpResponse for a profile picture change result.
 */
package net.galvilin.clear.AndroidRestClient.Models;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;

public class ChangeProfilePictureResponse extends ClearHttpResponse
{
    private String Type;

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }
}
