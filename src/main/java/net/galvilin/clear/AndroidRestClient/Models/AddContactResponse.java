/*
 * Carries the result of adding a contact on top of ClearHttpResponse: the created Contact, a
 * nested ChangeContactProfilePictureResponse for the photo part, and a Type string. All three are
 * plain fields, read and written only through the accessors.
 */
package net.galvilin.clear.AndroidRestClient.Models;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;

public class AddContactResponse extends ClearHttpResponse {
    private Contact NewContact;
    private ChangeContactProfilePictureResponse AddPhotoResponse;
    private String Type;

    /**
     * The no-argument constructor leaves all three fields null, so the object has to be filled
     * through its setters.
     */
    public AddContactResponse(){

    }
    public AddContactResponse(Contact newContact) {
        NewContact = newContact;
    }

    public Contact getNewContact() {
        return NewContact;
    }

    public void setNewContact(Contact newContact) {
        NewContact = newContact;
    }

    public ChangeContactProfilePictureResponse getAddPhotoResponse() {
        return AddPhotoResponse;
    }

    public void setAddPhotoResponse(ChangeContactProfilePictureResponse addPhotoResponse) {
        AddPhotoResponse = addPhotoResponse;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }
}
