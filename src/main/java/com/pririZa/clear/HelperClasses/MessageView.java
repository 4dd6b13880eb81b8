/*
 * Extends the message model with the on-screen state of one chat entry: its root View, media
 * container, thumbnail bitmaps and their ImageViews, two progress bars, download flags, the
 * attached DownloadableFile, user and contact ids, and a new-message flag. Every member is a
 * private field behind a getter and setter with no checks or side effects. Nothing here updates
 * any view when a value changes, so callers must move values between fields and views themselves.
 */
package com.pririZa.clear.HelperClasses;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.Date;

import net.galvilin.clear.AndroidRestClient.Models.Message;

public class MessageView extends Message {

    private View view;
    private Date date;
    /**
     * Null until assigned, so readers must check it before using its bytes or file.
     */
    private DownloadableFile DownloadedFile;
    private RelativeLayout MediaContainer;
    /**
     * The preview and full download flags are independent booleans, both false by default. Nothing
     * here keeps them consistent, so full can be true while preview is false.
     */
    private boolean DownloadedPreviewMedia;
    private boolean DownloadedFullMedia;
    /**
     * Both ids default to 0, so an unset id reads the same as an id of 0.
     */
    private long UserId;
    private long ContactId;
    /**
     * Two separate ProgressBar references for the same message. The setters only store the
     * reference, and showing, hiding or updating either bar is left to callers.
     */
    private ProgressBar messageProgressBarWithProgress;
    private ProgressBar messageProgressBarWithoutProgress;
    /**
     * Bitmaps and the ImageViews that display them are kept apart. Setting a bitmap does not place
     * it into its holder.
     */
    private Bitmap thumbnailBitmap;
    private Bitmap overThumbnailBitmap;
    private ImageView thumbnailHolder;
    private ImageView overThumbnailHolder;
    private boolean newMessage;

    public Bitmap getThumbnailBitmap() {
        return thumbnailBitmap;
    }

    public void setThumbnailBitmap(Bitmap thumbnailBitmap) {
        this.thumbnailBitmap = thumbnailBitmap;
    }

    public Bitmap getOverThumbnailBitmap() {
        return overThumbnailBitmap;
    }

    public void setOverThumbnailBitmap(Bitmap overThumbnailBitmap) {
        this.overThumbnailBitmap = overThumbnailBitmap;
    }

    public ImageView getThumbnailHolder() {
        return thumbnailHolder;
    }

    public void setThumbnailHolder(ImageView thumbnailHolder) {
        this.thumbnailHolder = thumbnailHolder;
    }

    public ImageView getOverThumbnailHolder() {
        return overThumbnailHolder;
    }

    public void setOverThumbnailHolder(ImageView overThumbnailHolder) {
        this.overThumbnailHolder = overThumbnailHolder;
    }

    public boolean isNewMessage() {
        return newMessage;
    }

    public void setNewMessage(boolean newMessage) {
        this.newMessage = newMessage;
    }

    public boolean isDownloadedPreviewMedia() {
        return DownloadedPreviewMedia;
    }

    public void setDownloadedPreviewMedia(boolean downloadedPreviewMedia) {
        // The field names start with a capital letter, so the lowercase parameter does not shadow
        // them and no this. is needed.
        DownloadedPreviewMedia = downloadedPreviewMedia;
    }

    public boolean isDownloadedFullMedia() {
        return DownloadedFullMedia;
    }

    public void setDownloadedFullMedia(boolean downloadedFullMedia) {
        DownloadedFullMedia = downloadedFullMedia;
    }

    public ProgressBar getMessageProgressBarWithProgress() {
        return messageProgressBarWithProgress;
    }

    public void setMessageProgressBarWithProgress(ProgressBar messageProgressBarWithProgress) {
        this.messageProgressBarWithProgress = messageProgressBarWithProgress;
    }

    public ProgressBar getMessageProgressBarWithoutProgress() {
        return messageProgressBarWithoutProgress;
    }

    public void setMessageProgressBarWithoutProgress(ProgressBar messageProgressBarWithoutProgress) {
        this.messageProgressBarWithoutProgress = messageProgressBarWithoutProgress;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        // Holding the View keeps it reachable for as long as this object is.
        this.view = view;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public DownloadableFile getDownloadedFile() {
        return DownloadedFile;
    }

    public void setDownloadedFile(DownloadableFile downloadedFile) {
        DownloadedFile = downloadedFile;
    }

    public RelativeLayout getMediaContainer() {
        return MediaContainer;
    }

    public void setMediaContainer(RelativeLayout mediaContainer) {
        MediaContainer = mediaContainer;
    }

    public long getUserId() {
        return UserId;
    }

    public void setUserId(long userId) {
        UserId = userId;
    }

    public long getContactId() {
        return ContactId;
    }

    public void setContactId(long contactId) {
        ContactId = contactId;
    }
}
