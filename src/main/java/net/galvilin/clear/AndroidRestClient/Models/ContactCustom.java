package net.galvilin.clear.AndroidRestClient.Models;

/**
 * A contact in a selection list: the contact's data plus whether it is selected (false at first).
 */
public class ContactCustom extends Contact {
    private boolean Selected;

    public ContactCustom(Contact contact) {
        super(contact.getId(), contact.getUserId(), contact.getUserName(), contact.getContactUserName(),
                contact.getFirstName(), contact.getLastName(), contact.getWorkEmail(), contact.getHomeEmail(),
                contact.getPhoneNumber(), contact.getStatusName());
        setCustomUserName(contact.getCustomUserName());
    }

    public boolean isSelected() {
        return Selected;
    }

    public void setSelected(boolean selected) {
        Selected = selected;
    }
}
