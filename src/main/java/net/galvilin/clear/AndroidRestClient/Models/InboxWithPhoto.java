/*
 * Wraps an Inbox with a Bitmap and an unread-message TextView, both private and reached only
 * through accessors.
 */
package net.galvilin.clear.AndroidRestClient.Models;

import android.graphics.Bitmap;
import android.widget.TextView;

public class InboxWithPhoto extends Inbox {

    private Bitmap bitmap;
    private TextView unreadMessage;
    /**
     * Passes the source's user name, status name and message to the Inbox constructor; the other
     * Inbox fields start at their defaults, and the bitmap starts at null.
     */
    public InboxWithPhoto(Inbox temp) {
        super(temp.getUserName(),
                temp.getStatusName(),
                temp.getMessage());
        this.bitmap = null;
    }


    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public TextView getUnreadMessage() {
        return unreadMessage;
    }

    public void setUnreadMessage(TextView unreadMessage) {
        this.unreadMessage = unreadMessage;
    }
}
