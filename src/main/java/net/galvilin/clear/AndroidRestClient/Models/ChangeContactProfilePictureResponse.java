/*
 * Adds a single Type string to ClearHttpResponse; AddContactResponse nests this type for the photo
 * part of adding a contact.
 */
package net.galvilin.clear.AndroidRestClient.Models;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;

public class ChangeContactProfilePictureResponse extends ClearHttpResponse
{
    private String Type;

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }
}
