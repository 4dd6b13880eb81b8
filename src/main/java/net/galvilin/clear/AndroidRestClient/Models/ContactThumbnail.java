/*
 * Pairs a contact id with a Bitmap thumbnail; the id reads 0 and the bitmap null until set, and
 * the Bitmap is held by reference.
 */
package net.galvilin.clear.AndroidRestClient.Models;

import android.graphics.Bitmap;

public class ContactThumbnail {
    private long contactId;
    private Bitmap thumbnail;

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }
}
