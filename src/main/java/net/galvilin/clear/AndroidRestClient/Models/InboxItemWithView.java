/*
 * Extends Inbox with display state for one inbox row: a Bitmap, an unread count, an options-open
 * flag, and references to the row's widgets.
 */
package net.galvilin.clear.AndroidRestClient.Models;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class InboxItemWithView extends Inbox {

    public Bitmap bitmap;

    public int NrOfUnreadMessages;
    public TextView NrOfUnreadMessageText;
    public ImageView UserImg;
    public boolean OptionsMenuOpen;
    public RelativeLayout OnlineStatus;
    public TextView lastMessage;

    public TextView lastMessageTime;
    public ImageView TypeOfMessage;

    /**
     * Copies every Inbox field from the source, three through the superclass constructor and the
     * rest through setters, then starts with no bitmap and 0 unread.
     */
    public InboxItemWithView(Inbox inbox)
    {
        super(inbox.getUserName(),
                inbox.getStatusName(),
                inbox.getMessage());
        setConversationType(inbox.getConversationType());
        setGroupId(inbox.getGroupId());
        setParticipants(inbox.getParticipants());
        setContactId(inbox.getContactId());
        setUserId(inbox.getUserId());
        setInboxItemContent(inbox.getInboxItemContent());
        bitmap = null;
        NrOfUnreadMessages = 0;
    }


    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Despite the accessor name, this returns the TextView that shows the count, not the int
     * NrOfUnreadMessages.
     */
    public TextView getUnreadMessage() {
        return NrOfUnreadMessageText;
    }

    public void setUnreadMessage(TextView unreadMessage) {
        this.NrOfUnreadMessageText = unreadMessage;
    }
}
