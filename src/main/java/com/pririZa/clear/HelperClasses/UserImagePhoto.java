/*
 * Pairs a username with that user's photo Bitmap. Both fields are package-visible, so code in this
 * package can read them without the getters.
 */
package com.pririZa.clear.HelperClasses;

import android.graphics.Bitmap;

public class UserImagePhoto {
    String username;
    Bitmap userImagePhoto;

    public Bitmap getUserImagePhoto() {
        return userImagePhoto;
    }

    public void setUserImagePhoto(Bitmap userImagePhoto) {
        this.userImagePhoto = userImagePhoto;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
