/*
 * Holds public, mutable references to the views of one chat message row, with no behaviour of its
 * own; whoever fills it assigns each field and later reads it back.
 */
package com.pririZa.clear.viewHolders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ChatViewHolder {
    public TextView chatItemTimer;
    public ImageView SenderPhoto;
    public View view;
    public TextView userFirstNameLastName;
    public TextView userMessagecontent;
    public TextView userMessageTimeSend;
    public RelativeLayout media;
    /**
     * The media area carries two ProgressBar references and two ImageView layers (thumbnail and
     * overthumbnail); this class never relates them, so any show or hide choice rests with the
     * caller.
     */
    public ProgressBar MsgProgressBar_NoProgress;
    public ProgressBar MsgProgressBar_WithProgress;
    public ImageView msg_thumbnail;
    public ImageView msg_overthumbnail;
    public RelativeLayout optionOpener;
    public RelativeLayout messageMenuBtn;
    public LinearLayout messageMenu;
    public RelativeLayout deleteMenuBtn;
    public RelativeLayout callMenuBtn;
    public RelativeLayout cancelMenuBtn;
}
