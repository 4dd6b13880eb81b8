/*
 * Holds references to the widgets of one inbox row: picture and its border, type icon, name,
 * message preview, type and time texts, and an options container with call, message and delete
 * buttons. It also carries a default Bitmap and has no methods.
 */
package com.pririZa.clear.viewHolders;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class InboxViewHolder {
    public RelativeLayout profilePictureBorder;
    public ImageView profilePicture;
    public Bitmap defaultProfileImage;
    public ImageView typeOfInbox;
    public TextView senderNameTV;
    public TextView inboxMessageValue;
    public TextView userMessageType;
    public TextView userMessageTimeSend;
    public LinearLayout optionsContainer;
    public RelativeLayout callBtn;
    public RelativeLayout messageBtn;
    public RelativeLayout deleteBtn;
    public ImageView DragOptions;
}
