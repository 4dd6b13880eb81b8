/*
 * Shows and edits the signed-in user's account: name, email, phone, profile picture and password.
 * Form values come from the preference store shp and the phone from SaveManager. Edits go out
 * through ClearRestAPI in AsyncTask subclasses, which send the request off the UI thread and
 * update views and preferences in onPostExecute. The profile picture is cached in uUtilities; when
 * the cache is empty, two downloads fill the small avatar and a blurred cover, and when it is set,
 * the picture is drawn at once. Picking a new picture runs a chooser, then onActivityResult, a
 * local copy, a thumbnail and an upload. The back button closes at once when nothing changed;
 * otherwise it saves and closes only after the save succeeds.
 */
package com.pririZa.clear.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teldavik.androidreference.utils.SaveManager;
import com.pririZa.clear.AbstractClasses.uActivity;
import com.pririZa.clear.HelperClasses.SecurityHelper;
import com.pririZa.clear.uUtilities.uUtilities;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.MessageFormat;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;
import net.galvilin.clear.AndroidRestClient.ClearRestAPI;
import net.galvilin.clear.AndroidRestClient.Models.ChangePasswordData;
import net.galvilin.clear.AndroidRestClient.Models.ChangePasswordResponse;
import net.galvilin.clear.AndroidRestClient.Models.ChangeProfilePictureResponse;
import net.galvilin.clear.AndroidRestClient.Models.UpdateUserResponse;
import net.galvilin.clear.AndroidRestClient.Models.UserClientData;

/**
 * Extends uActivity, which supplies the fields used here but not declared, such as shp, shpeditor,
 * profilePicture and the drawer menu views; inicialiseUIComponents assigns several of them from
 * this layout.
 */
public class EditAccountActivity extends uActivity {
    Toolbar toolbar;
    RelativeLayout toolbarBackBtn;


    TextView toolbartitle;
    /**
     * Tags the chooser started by showChooser so that onActivityResult handles only that result;
     * any other request code falls through the switch untouched.
     */
    private static final int REQUEST_CODE = 6384; // onActivityResult request

    Button change_pas;
    /**
     * Static application context that the inner tasks use for toasts and resources; onCreate sets
     * it before any task starts.
     */
    static Context context;
    ImageView profileFullPicture, myProfilePicture, closeDialog;
    /**
     * Built once in inicialiseUIComponents and reused each time the password button is tapped; it
     * holds the three password fields and the change_pas button.
     */
    Dialog EditPasswordDialog;
    ImageView changeYourPhoto;
    ProgressBar LoadingNoProgress, LoadingWithProgress;
    EditText first_name, last_name, user_email, user_phone;
    /**
     * The exact text update_elements put in the phone field, formatting included; the back button
     * compares against this rather than against the stored number.
     */
    String shownPhone;
    ImageView iv_logo;
    EditText old_pas, new_pas, confirm_pas;
    RelativeLayout change_pas_BTN;

    @Override
    protected void onResume() {
        super.onResume();

        int status_id = Integer.parseInt(shp.getString("status_id", "-1"));
        // Runs after onCreate and again each time the screen returns, so the status label and form
        // fields are reread from shp and edits made elsewhere show up.
        String shpStatusName = shp.getString("status_name", "Error");
        userMenuStatusTV.setText(shpStatusName);
        update_elements();


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_account);
        // Must be set before any task runs, because their toasts and resource loads use it.
        context = getApplicationContext();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        // Views are looked up before the picture branch below and before
        // putListenersToUIComponents, because both use them.
        inicialiseUIComponents();
        // Empty cache: the cover and avatar downloads run as two independent tasks, and each hides
        // its own spinners when done. Filled cache: the same bitmap supplies the blurred cover and
        // two avatars cropped to 200, with no network call.
        if (uUtilities.getMyProfilePicture() == null) {
            new getProfileFullPictureRequest().execute();
            new getProfilePictureRequest().execute();
        } else {
            LoadingNoProgress.setVisibility(View.GONE);
            LoadingWithProgress.setVisibility(View.GONE);
            uUtilities.setBlurredBackground(getApplicationContext(), uUtilities.getMyProfilePicture(), profileFullPicture);
            profilePicture.setImageBitmap(uUtilities.getCroppedBitmap(uUtilities.getMyProfilePicture(), 200));
            myProfilePicture.setImageBitmap(uUtilities.getCroppedBitmap(uUtilities.getMyProfilePicture(), 200));
        }
        putListenersToUIComponents();
        update_elements();

    }

    private void inicialiseUIComponents() {
        LoadingNoProgress = (ProgressBar) findViewById(R.id.loading_no_proggress);
        LoadingWithProgress = (ProgressBar) findViewById(R.id.loading_with_proggress);
        first_name = (EditText) findViewById(R.id.first_name);
        last_name = (EditText) findViewById(R.id.last_name);
        user_email = (EditText) findViewById(R.id.user_email);
        user_phone = (EditText) findViewById(R.id.user_phone);
        iv_logo = (ImageView) findViewById(R.id.iv_logo);
        // MULTIPLY with opaque black keeps the logo's alpha and multiplies every color channel by
        // zero, so opaque pixels draw black and transparent ones stay clear.
        int color = Color.parseColor("#000000");
        iv_logo.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        change_pas_BTN = (RelativeLayout) findViewById(R.id.change_pas_BTN);

        drawerlayout = (DrawerLayout) findViewById(R.id.DrawerLayout);
        profileFullPicture = (ImageView) findViewById(R.id.coverPicture);
        myProfilePicture = (ImageView) findViewById(R.id.profile_photo_account);
        profilePicture = (ImageView) findViewById(R.id.profile_photo);
        profilePictureBorder = (RelativeLayout) findViewById(R.id.picture_border_account);
        changeYourPhoto = (ImageView) findViewById(R.id.edit_account_photo);
        toolbarMenuBtn = (RelativeLayout) toolbar.findViewById(R.id.menu_toolbar_btn);
        toolbarBackBtn = (RelativeLayout) toolbar.findViewById(R.id.toolbar_back_btn);
        toolbartitle = (TextView) toolbar.findViewById(R.id.toolbar_title);

        toolbarMenuArrowIV = (ImageView) toolbar.findViewById(R.id.menu_arrow_toolbar_icon);


        // Shifts the menu button by a dimension resource, added to its current translation.
        toolbarMenuBtn.setTranslationX(toolbarMenuBtn.getTranslationX() + getResources().getDimension(R.dimen.toolbar_menu_button_move_dim));
        toolbartitle.setText("Edit Account");


        // An unknown or missing status keeps the border the layout defines; update_elements
        // repeats this switch on each resume.
        switch (shp.getString("status_name", "")) {
            case "Available":
                profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_available);
                break;
            case "Busy":
                profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_busy);
                break;
            case "Away":
                profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_away);
                break;

        }


        userMenuProfileBtn = (RelativeLayout) findViewById(R.id.profileMenuBtn);
        userMenuNameTV = (TextView) findViewById(R.id.userMenuNameTV);
        userMenuStatusTV = (TextView) findViewById(R.id.userMenuStatusTV);
        inboxMenuBtn = (RelativeLayout) findViewById(R.id.inboxMenuBtn);
        dialerMenuBtn = (RelativeLayout) findViewById(R.id.dialerMenuBtn);
        contactsBtn = (RelativeLayout) findViewById(R.id.contactsMenuBtn);

        composeBtn = (RelativeLayout) findViewById(R.id.composeMenuBtn);
        MyAccountBtn = (RelativeLayout) findViewById(R.id.myAccount);

        settingsBtn = (RelativeLayout) findViewById(R.id.settingsMenuBtn);
        faqsBtn = (RelativeLayout) findViewById(R.id.faqsMenuBtn);
        deleteinboxMenuitem = (RelativeLayout) findViewById(R.id.deleteMenuBtn);
        inviteFriendsBtn = (RelativeLayout) findViewById(R.id.inviteMenuBtn);

        userMenuNameTV.setText(shp.getString("first_name", "") + " " + shp.getString("last_name", ""));
        userMenuStatusTV.setText(shp.getString("status_name", "Error"));



        // The dialog is full width, anchored to the bottom and dims the screen behind it by 0.6.
        // Its fields are found through the dialog rather than the activity because they live in
        // the dialog's own layout.
        EditPasswordDialog = new Dialog(this, R.style.UpAndDownDialogSlideAnim);
        EditPasswordDialog.setContentView(R.layout.activity_edit_pasword);
        EditPasswordDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        EditPasswordDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        EditPasswordDialog.getWindow().getAttributes().dimAmount = 0.6f;
        closeDialog = (ImageView) EditPasswordDialog.findViewById(R.id.CloseDialog);
        old_pas = (EditText) EditPasswordDialog.findViewById(R.id.old_pas);
        new_pas = (EditText) EditPasswordDialog.findViewById(R.id.new_pas);
        confirm_pas = (EditText) EditPasswordDialog.findViewById(R.id.confirm_pas);
        change_pas = (Button) EditPasswordDialog.findViewById(R.id.change_pas);
    }


    @Override
    protected void putListenersToUIComponents() {
        // The base class wiring runs first; the handlers below then attach this screen's own.
        super.putListenersToUIComponents();
        // Tapping either the avatar or the cover opens the same file chooser.
        myProfilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showChooser();
            }
        });
        profileFullPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showChooser();
            }
        });
        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Calling onResume here reloads the status and form fields from shp, so unsaved
                // edits in the main form revert to the stored values.
                EditPasswordDialog.dismiss();
                onResume();
            }
        });
        change_pas_BTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing focus first lets each field's focus listener restore its hint before
                // the dialog appears.
                old_pas.clearFocus();
                new_pas.clearFocus();
                confirm_pas.clearFocus();

                EditPasswordDialog.show();


            }

        });

        old_pas.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The hint is hidden while a field has focus and restored when the field loses it;
                // the other two password fields follow the same rule.
                if (hasFocus == true) {
                    old_pas.setHint("");
                } else {
                    old_pas.setHint("Old Password");
                }
            }
        });


        new_pas.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus == true) {
                    new_pas.setHint("");
                } else {
                    new_pas.setHint("New Password");
                }
            }
        });
        confirm_pas.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus == true) {
                    confirm_pas.setHint("");
                } else {
                    confirm_pas.setHint("Confirm Password");
                }
            }
        });
        change_pas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String oldpas = old_pas.getText().toString();
                String newpas = new_pas.getText().toString();
                String confirmpas = confirm_pas.getText().toString();
                // Empty fields or a mismatch stop here with a toast, and no request is sent.
                if (!oldpas.isEmpty() && !newpas.isEmpty() && !confirmpas.isEmpty()) {
                    if (newpas.equals(confirmpas)) {
                        change_pas.setText("Changing Password ...");
                        // The button stays disabled until change_password.onPostExecute re-enables
                        // it, which blocks repeat taps while the request is in flight.
                        change_pas.setEnabled(false);
                        // Only the old and new passwords are sent; the confirm value served only
                        // for the local match check.
                        new change_password().execute(old_pas.getText().toString(), new_pas.getText().toString());
                    } else {
                        Toast.makeText(getApplicationContext(), "New password doesn't match Confirm pasword", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(getApplicationContext(), "All fields are required", Toast.LENGTH_SHORT).show();
                }

            }
        });

        toolbarBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The screen closes without a request only when the names and email equal the
                // stored preference values and the phone is still the one update_elements showed.
                if (shp.getString("first_name", "-1").equals(first_name.getText().toString())&&
                        shp.getString("last_name", "-1").equals(last_name.getText().toString())&&
                        shp.getString("email", "-1").equals(user_email.getText().toString())&&
                        user_phone.getText().toString().equals(shownPhone)
                        ) {
                    Toast.makeText(context,"No changes are made !",Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // -1 tells updateUserData to finish the activity after a successful save; on
                    // failure the screen stays open with the edits.
                    new updateUserData().execute(-1);
                }

            }



        });









    }

    private void showChooser() {
        // Use the GET_CONTENT intent from the utility class
        Intent target = FileUtils.createGetContentIntent();
        // Create the chooser Intent
        Intent intent = Intent.createChooser(
                target, getString(R.string.chooser_title));
        try {
            // The picked item comes back through onActivityResult with this code.
            startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            // No app can handle the chooser; nothing to do
        }
    }

    private void update_elements() {
        // Fields come from shp with empty defaults; the phone comes from SaveManager.
        first_name.setText(shp.getString("first_name", ""));
        last_name.setText(shp.getString("last_name", ""));
        user_email.setText(shp.getString("email", ""));
        String formatedPhoneNumber = SaveManager.getNumber(this);
        try {
            // Prefixing 1 makes the first digit the country code shown after the plus sign and
            // keeps leading zeros through the long conversion. Example: 5551234567 becomes
            // 15551234567, which is shown as +1 (555)-123-4567. Non-digit or over-long input
            // throws NumberFormatException, and the field shows invalid number instead.
            long phoneLong = Long.parseLong("1" + formatedPhoneNumber);
            // Pads to at least ten digits, so even a short input has enough characters for the
            // three substrings below.
            DecimalFormat phoneDecimal = new DecimalFormat("0000000000");
            formatedPhoneNumber = phoneDecimal.format(phoneLong);
            MessageFormat phoneSuccess = new MessageFormat("({0})-{1}-{2}");
            String[] phoneArray = new String[]{formatedPhoneNumber.substring(1, 4), formatedPhoneNumber.substring(4, 7), formatedPhoneNumber.substring(7)};
            user_phone.setText("+" + formatedPhoneNumber.charAt(0) + " " + phoneSuccess.format(phoneArray));
        } catch (Exception e) {
            e.printStackTrace();
            user_phone.setText("invalid number");
        }
        // Recorded after the catch, so it also holds invalid number when parsing failed.
        shownPhone = user_phone.getText().toString();


            switch (shp.getString("status_name", "")) {
                case "Available":
                    profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_available);
                    break;
                case "Busy":
                    profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_busy);
                    break;
                case "Away":
                    profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_away);
                    break;
                default:
                    break;
            }

    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the chooser's request code is handled; a cancelled pick or null data does nothing.
        switch (requestCode) {
            case REQUEST_CODE:

                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        String path = null;

                        InputStream in = null;
                        OutputStream out = null;


                        Uri uri = data.getData();
                        try {
                            // Use the FileUtils to get the actual file by
                            // uri
                            path = FileUtils.getPath(EditAccountActivity.this,
                                    uri);
                            String fileName, fileNameTemp, fileExtensionTemp;
                            String mimeType;
                            Bitmap thumbnail = null;
                            File file;
                            File fileThumbnail = null;
                            if (path != null) {
                                file = new File(path);
                                FileUtils.getExtension(path);
                                mimeType = FileUtils.getMimeType(context, uri);
                                fileName = file.getName();

                                // The name is split on dots into base and extension: photo.jpg
                                // gives photo and jpg, and these name the thumbnail file later.
                                String[] fileNameInfo = fileName.split("\\.");
                                fileNameTemp = fileNameInfo[0];
                                fileExtensionTemp = fileNameInfo[1];


                            } else {
                                // No local path: copy the content into a temporary file
                                Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
                                // DISPLAY_NAME gives the file name the provider reports; the
                                // cursor is read at its first row and closed before the copy
                                // starts.
                                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                returnCursor.moveToFirst();
                                mimeType = getContentResolver().getType(uri);
                                fileName = returnCursor.getString(nameIndex);
                                returnCursor.close();

                                String[] fileNameInfo = fileName.split("\\.");
                                fileNameTemp = fileNameInfo[0];
                                fileExtensionTemp = fileNameInfo[1];
                                // deleteOnExit asks for the temp file to be removed when the
                                // virtual machine exits; the loop below fills it from the content
                                // stream.
                                file = File.createTempFile(fileNameInfo[0], fileNameInfo[1]);
                                file.deleteOnExit();

                                in = getContentResolver().openInputStream(uri);

                                out = new FileOutputStream(file);

                                // Transfer bytes from in to out
                                byte[] buf = new byte[1024];
                                int len;

                                // Copies in 1024-byte chunks until read returns -1 at the end of
                                // the stream; the finally block below closes both streams.
                                while ((len = in.read(buf)) != -1) {
                                    out.write(buf, 0, len);
                                }

                            }

                            try {

                                // A thumbnail is made only when the MIME type's top-level part is
                                // image, as in image/jpeg; other files leave thumbnail null.
                                if (mimeType.split("/")[0].equalsIgnoreCase("image")) {
                                    // Without a path the bitmap is decoded from the uri. With a
                                    // path, the FileUtils thumbnail is tried first, and the file
                                    // itself is decoded only when that returns null. Either way
                                    // the result is scaled to 500 pixels wide.
                                    if (path == null) {
                                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                                        thumbnail = getResizedBitmap(bitmap, 500);

                                    } else {
                                        thumbnail = FileUtils.getThumbnail(getApplicationContext(), uri);
                                        if (thumbnail == null) {
                                            thumbnail = getResizedBitmap(BitmapFactory.decodeFile(path), 500);
                                        } else {
                                            thumbnail = getResizedBitmap(thumbnail, 500);
                                        }
                                    }
                                }
                                if (thumbnail != null) {
                                    // Example: photo.jpg yields a temp file named from
                                    // photo_thumbnail with the suffix .jpg, written as JPEG at
                                    // quality 100.
                                    fileThumbnail = File.createTempFile(fileNameTemp + "_" + "thumbnail", "." + fileExtensionTemp);
                                    fileThumbnail.deleteOnExit();
                                    OutputStream fos = new FileOutputStream(fileThumbnail);
                                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                    fos.close();
                                    // The thumbnail becomes the cached picture before the upload,
                                    // so the success branch of changeAccountPictureRequest draws
                                    // it.
                                    uUtilities.setMyProfilePicture(thumbnail);
                                }

                                // The arguments are the full file path, its name, the thumbnail
                                // path, and the same name again for the thumbnail.
                                new changeAccountPictureRequest().execute(file.getPath(), fileName, fileThumbnail.getPath(), fileName);


                            } catch (Exception e) {
                                // Failures while making the thumbnail or starting the upload are
                                // logged here, and no upload is started.
                                Log.e("FileSelectorTestActivity", "File select error", e);
                            }
                        } catch (Exception e) {
                            // Failures while resolving the path, reading the name or copying the
                            // content land here; the finally block closes whichever copy streams
                            // were opened.
                            Log.e("FileSelectorTestActivity",
                                    "File select error", e);
                        } finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                        }


                    }
                }
                break;
        }

    }

    /**
     * @param bm       : The actual bitmap
     * @param newWidth : the width of the new bitmap
     * @return the bitmap scaled to newWidth, keeping the aspect ratio
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newWidth) {
        // Height follows from width through the aspect ratio: a 1000 by 800 bitmap has ratio 1.25,
        // so width 500 gives height 400. extractThumbnail scales and centre-crops to that size,
        // which here trims at most the rounding from the int cast.
        float width = bm.getWidth();
        float height = bm.getHeight();
        float aspectRatio = width / height;
        int newHeight = (int) (newWidth / aspectRatio);
        return ThumbnailUtils.extractThumbnail(bm, newWidth, newHeight);


    }


    /**
     * Downloads the full-size picture, blurs it and shows it as the cover; the LoadingWithProgress
     * bar is passed to the download call.
     */
    private class getProfileFullPictureRequest extends
            AsyncTask<Void, Void, String> {

        ClearRestAPI api;
        Bitmap bitmap;
        String currentUser;
        byte[] bytesReceived = null;

        @Override
        protected void onPreExecute() {
            api = new ClearRestAPI();
            currentUser = shp.getString("username", "");
            super.onPreExecute();
            // When the cache is already filled, both avatars are drawn at once and the
            // LoadingNoProgress spinner is hidden before the download runs.
            if (uUtilities.getMyProfilePicture() != null) {
                profilePicture.setImageBitmap(uUtilities
                        .getCroppedBitmap(uUtilities.getMyProfilePicture(), 200));
                myProfilePicture.setImageBitmap(uUtilities
                        .getCroppedBitmap(uUtilities.getMyProfilePicture(), 200));
                LoadingNoProgress.setVisibility(View.GONE);
            }

        }

        @Override
        protected String doInBackground(Void... args) {
            try {

                // Any exception leaves bytesReceived null, which onPostExecute treats as no
                // response.
                bytesReceived = api.downloadFile("/users/" + currentUser
                        + "/picture/download", null, null, LoadingWithProgress);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(String result) {

            // Bytes that fail to decode fall back to user1 with a toast; no bytes at all fall back
            // to edit_account_background with no message.
            if (bytesReceived != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                bitmap = BitmapFactory.decodeByteArray(bytesReceived,
                        0, bytesReceived.length, options);
                // Dropping the array lets the downloaded bytes be collected once they are decoded.
                bytesReceived = null;
                if (bitmap == null) {// Error on loading the image file
                    bitmap = BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.user1);
                    Toast.makeText(getApplicationContext(), "Something went wrong while loading the profile photo.", Toast.LENGTH_SHORT).show();
                }
            } else {// Error in response, load default.
                bitmap = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.edit_account_background);
            }
            // The intrinsic blur reads the bitmap into one allocation and writes the blurred
            // pixels into a second allocation of the same type. U8_4 matches four 8-bit channels
            // per pixel, and 25 is the largest radius the intrinsic accepts. The result is copied
            // back into the same bitmap.
            RenderScript rs = RenderScript.create(context);

            Allocation input = Allocation.createFromBitmap(rs, bitmap,
                    Allocation.MipmapControl.MIPMAP_NONE,
                    Allocation.USAGE_SCRIPT);
            Allocation output = Allocation.createTyped(rs, input.getType());

            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs,
                    Element.U8_4(rs));
            script.setRadius(25.0f);
            script.setInput(input);
            script.forEach(output);
            output.copyTo(bitmap);

            profileFullPicture.setImageBitmap(bitmap);

            super.onPostExecute(result);
            // Both spinners are hidden and the progress is reset to 0 whether or not the download
            // succeeded.
            LoadingNoProgress.setVisibility(View.GONE);
            LoadingWithProgress.setVisibility(View.GONE);
            LoadingWithProgress.setProgress(0);

        }
    }

    /**
     * Downloads the small preview picture, stores it in the uUtilities cache, then draws both
     * avatars cropped to 200.
     */
    private class getProfilePictureRequest extends
            AsyncTask<Void, Void, String> {

        ClearRestAPI api;
        String currentUser;
        byte[] bytesReceived = null;

        @Override
        protected void onPreExecute() {
            api = new ClearRestAPI();
            currentUser = shp.getString("username", "");
            LoadingNoProgress.setVisibility(View.GONE);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... args) {
            try {

                // Only IOException is caught here; on that failure bytesReceived stays null and
                // the default male logo is used.
                bytesReceived = api.downloadFile("/users/" + currentUser
                        + "/picture/preview", null, null);

            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(String result) {

            if (bytesReceived != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();

                uUtilities.setMyProfilePicture(BitmapFactory.decodeByteArray(
                        bytesReceived, 0, bytesReceived.length, options));

            } else {// Error in response
                uUtilities.setMyProfilePicture(BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.user_logo_male));
            }

            profilePicture.setImageBitmap(uUtilities
                    .getCroppedBitmap(uUtilities.getMyProfilePicture(), 200));
            myProfilePicture.setImageBitmap(uUtilities
                    .getCroppedBitmap(uUtilities.getMyProfilePicture(), 200));
            LoadingNoProgress.setVisibility(View.GONE);

            super.onPostExecute(result);
        }
    }


    /**
     * Uploads the chosen file and its thumbnail to the user's picture endpoint with the type
     * PROFILE, then reports the server's error code.
     */
    private class changeAccountPictureRequest extends
            AsyncTask<String, Void, String> {


        ClearRestAPI api;
        ClearHttpResponse clearHttpResponse;
        String currentUser;
        ChangeProfilePictureResponse changedPicture;


        /**
         * Shows a toast and the spinner before the upload; onPostExecute hides the spinner first,
         * whatever the outcome.
         */
        protected void onPreExecute() {
            api = new ClearRestAPI();
            currentUser = shp.getString("username", "");

            super.onPreExecute();
            Toast.makeText(context, "Changing your profile picture", Toast.LENGTH_SHORT).show();
            LoadingNoProgress.setVisibility(View.VISIBLE);

        }

        @Override
        protected String doInBackground(String... args) {
            try {

                clearHttpResponse = api.changeProfilePicture("/users/" + currentUser
                        + "/picture", args[0], args[1], args[2], args[3], "PROFILE");


            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(String result) {
            LoadingNoProgress.setVisibility(View.GONE);
            // There are two levels of error: the client's own error code must be 0 and the HTTP
            // status 200 before the body's error code is examined; otherwise a toast shows the
            // HTTP code.
            if (clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode() == 200) {
                changedPicture = (ChangeProfilePictureResponse) clearHttpResponse.getContent();
                // Code 0 redraws the cover and avatars from the thumbnail cached before the
                // upload; code 1 closes the screen; codes 2 to 10 only show a message, and any
                // other code shows nothing.
                switch (changedPicture.getErrorCode()) {
                    case 0:
                        Toast.makeText(context, "Profile picture Canged Succesfuly", Toast.LENGTH_SHORT).show();
                        LoadingNoProgress.setVisibility(View.GONE);
                        LoadingWithProgress.setVisibility(View.GONE);
                        uUtilities.setBlurredBackground(getApplicationContext(), uUtilities.getMyProfilePicture(), profileFullPicture);
                        profilePicture.setImageBitmap(uUtilities.getCroppedBitmap(uUtilities.getMyProfilePicture(), 200));
                        myProfilePicture.setImageBitmap(uUtilities.getCroppedBitmap(uUtilities.getMyProfilePicture(), 200));

                        break;

                    case 1:
                        Toast.makeText(context, "This account does not exist.", Toast.LENGTH_LONG).show();
                        finish();
                        break;

                    case 2:
                        Toast.makeText(context, "There was a problem with your photo. Please, make sure that it is valid.", Toast.LENGTH_LONG).show();

                        break;
                    case 3:
                        Toast.makeText(context, "There was a problem with the photo name. Please, make sure it is valid.", Toast.LENGTH_LONG).show();

                        break;
                    case 4:
                        Toast.makeText(context, "There was a problem with the photo extension. Please, make sure it is valid.", Toast.LENGTH_LONG).show();

                        break;
                    case 5:
                        Toast.makeText(context, "Sorry, but you have to choose an image file.", Toast.LENGTH_LONG).show();

                        break;
                    case 6:
                        Toast.makeText(context, "There was a problem with the thumnail name. Please, make sure it is valid.", Toast.LENGTH_LONG).show();

                        break;
                    case 7:
                        Toast.makeText(context, "There was a problem with the thumbnail extension. Please, make sure it is valid.", Toast.LENGTH_LONG).show();

                        break;
                    case 8:
                        Toast.makeText(context, "Sorry, but you have to choose an image file.", Toast.LENGTH_LONG).show();

                        break;
                    case 9:
                        Toast.makeText(context, "An error occured while changing your profile picture. Please try again.", Toast.LENGTH_LONG).show();

                        break;
                    case 10:
                        Toast.makeText(context, "An error occured while changing your profile picture. Please try again.", Toast.LENGTH_LONG).show();

                        break;

                }

            } else {
                Toast.makeText(context, "An error occured while changing your profile picture. Please try again. err code = " + clearHttpResponse.getResponseCode(), Toast.LENGTH_LONG).show();
            }


            super.onPostExecute(result);
        }
    }

    /**
     * Sends the old and new passwords, each passed through SecurityHelper.hash, in a PUT to the
     * user's changepassword endpoint.
     */
    private class change_password extends
            AsyncTask<String, Void, String> {


        ClearRestAPI api;
        ClearHttpResponse clearHttpResponse;


        protected void onPreExecute() {
            api = new ClearRestAPI();

            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... args) {
            ChangePasswordData pass_data = new ChangePasswordData(SecurityHelper.hash(args[0]), SecurityHelper.hash(args[1]));
            // The username default error is used when shp has none.
            clearHttpResponse = api.put("/users/" + EditAccountActivity.shp.getString("username", "error") + "/changepassword", pass_data, null, ChangePasswordResponse.class);
            return null;
        }


        @Override
        protected void onPostExecute(String result) {
            boolean savedSuccessful = false;
            ChangePasswordResponse change_pass_response = new ChangePasswordResponse();
            // Success needs a client error code of 0, HTTP 200, a non-null body and a body error
            // code of 0; every other case shows the single generic failure toast.
            if (clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode() == 200) {
                change_pass_response = (ChangePasswordResponse) clearHttpResponse.getContent();

                if (change_pass_response != null && change_pass_response.getErrorCode() == 0) {

                    Toast.makeText(getApplicationContext(), "Password changed Successfuly!", Toast.LENGTH_LONG).show();
                    savedSuccessful = true;
                }


            }
            if (!savedSuccessful) {
                Toast.makeText(context, "An error occured while changing your password.", Toast.LENGTH_LONG).show();
            }

            // The button text and enabled state are restored on both outcomes, undoing what the
            // click handler set; the dialog itself stays open.
            change_pas.setText("Change Password");
            change_pas.setEnabled(true);
            super.onPostExecute(result);
        }
    }

    /**
     * Saves the form's name, email and phone with a PUT to the user endpoint; on success it stores
     * the server's returned values in shp and refreshes the form.
     */
    private class updateUserData extends
            AsyncTask<Integer, Void, String> {


        ClearRestAPI api;
        ClearHttpResponse clearHttpResponse;
        UserClientData ucd;
        /**
         * Read from the execute argument; -1 means the save came from the back button, and the
         * screen closes after a successful save.
         */
        int isBack;

        protected void onPreExecute() {
            // The request body is built on the UI thread from the current field texts, before
            // doInBackground runs.
            ucd = new UserClientData();
            ucd.setFirstName(first_name.getText().toString());
            ucd.setLastName(last_name.getText().toString());
            ucd.setEmail(user_email.getText().toString());
            // Keeps digits only, so +1 (555)-123-4567 is sent as 15551234567.
            String numericNumber = user_phone.getText().toString().replaceAll("[^0-9]", "");
            // "invalid number" has no digits: the phone is then left out, not erased.
            if (!numericNumber.isEmpty()) ucd.setPhone(numericNumber);
            api = new ClearRestAPI();

            super.onPreExecute();

        }

        @Override
        protected String doInBackground(Integer... args) {
            isBack = args[0];
            clearHttpResponse = api.put("/users/" + EditAccountActivity.shp.getString("username", "error"), ucd, null, UpdateUserResponse.class);
            return null;
        }


        @Override
        protected void onPostExecute(String result) {
            boolean savedSuccessful = false;
            UpdateUserResponse editUserResponse;
            UserClientData updatedUcd;
            if (clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode() == 200) {
                editUserResponse = (UpdateUserResponse) clearHttpResponse.getContent();

                if (editUserResponse != null && editUserResponse.getErrorCode() == 0) {
                    updatedUcd = editUserResponse.getUserClientData();
                    // Values come from the server's reply rather than the form, so after
                    // update_elements the form shows what the server returned.
                    shpeditor.putString("first_name", String.valueOf(updatedUcd.getFirstName()));
                    shpeditor.putString("last_name", String.valueOf(updatedUcd.getLastName()));
                    shpeditor.putString("email", String.valueOf(updatedUcd.getEmail()));
                    shpeditor.putString("phone", String.valueOf(updatedUcd.getPhone()));
                    // commit runs before update_elements rereads these same keys.
                    shpeditor.commit();
                    Toast.makeText(context, "Data changed Successfuly", Toast.LENGTH_LONG).show();
                    // A successful save also dismisses the password dialog and clears its three
                    // fields.
                    EditPasswordDialog.dismiss();
                    old_pas.setText("");
                    new_pas.setText("");
                    confirm_pas.setText("");
                    savedSuccessful = true;
                    update_elements();

                    if (isBack == -1) {
                        finish();
                    }
                }


            }
            if (!savedSuccessful) {
                Toast.makeText(context, "An error occured while changing your data.", Toast.LENGTH_LONG).show();
            }

            super.onPostExecute(result);
        }
    }





}
