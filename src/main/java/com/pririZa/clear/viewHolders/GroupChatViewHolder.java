/*
 * Holds references to one group member row's name text and delete image.
 */
package com.pririZa.clear.viewHolders;

import android.widget.ImageView;
import android.widget.TextView;

public class GroupChatViewHolder {
    public TextView userName;
    public ImageView deleteButton;
}
