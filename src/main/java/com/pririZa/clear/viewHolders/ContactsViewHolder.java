/*
 * Bundles references to the widgets of one contact row with a Bitmap, defaultProfileImage, so a
 * plain data value travels alongside the views; there are no methods.
 */
package com.pririZa.clear.viewHolders;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ContactsViewHolder {
    public RelativeLayout profilePictureBorder;
    public ImageView profilePicture;
    public TextView firstName;
    public TextView username;
    public TextView alphabetIndex;
    public TextView totalAlphabetIndex;
    public ImageView selectedIcon;
    public Bitmap defaultProfileImage;
}
