/*
 * Shows a contact's profile popup: a round cropped avatar over a blurred cover picture, the
 * display name, the presence status and buttons to call, message, edit, block or open the full
 * profile. The contact arrives through the static currentContact field. onCreate builds the views
 * with default images, then, unless the id is -1, starts tasks on a shared thread pool that fetch
 * the contact's details and, when no thumbnail is cached, both pictures. The picture tasks are
 * static nested classes, so they reach the views, context and contact only through static fields.
 * Most actions close the popup with finish(), and onStop closes it as soon as it is hidden.
 */
package com.pririZa.clear.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pririZa.clear.AbstractClasses.uActivity;
import com.pririZa.clear.Fragments.InboxFragment;
import com.pririZa.clear.R;
import com.pririZa.clear.uUtilities.uCallUtilities;
import com.pririZa.clear.uUtilities.uUtilities;

import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;
import net.galvilin.clear.AndroidRestClient.ClearRestAPI;
import net.galvilin.clear.AndroidRestClient.Models.BlockUserResponse;
import net.galvilin.clear.AndroidRestClient.Models.Contact;
import net.galvilin.clear.AndroidRestClient.Models.ContactThumbnail;

public class ProfilePicturePopupActivity extends uActivity {

    /**
     * Application context kept static so the static picture tasks can load drawables and show
     * toasts. It is set in onCreate before any task starts.
     */
    static Context context;
    /**
     * Handed to makeVoipCall as the activity that starts the call.
     */
    static Activity thisActivity;

    /**
     * Contact to display, read when the views are set up. A null value is replaced by a
     * placeholder with id -1, and a successful getContactInfoRequest swaps in the server copy.
     * Click handlers read this field at click time, so they see whichever copy is current.
     */
    public static Contact currentContact;
    ThreadPoolExecutor executor;

    TextView profileFirstLastName;
    RelativeLayout profilePictureBorder;
    /**
     * Static so the static thumbnail and full-picture tasks can set their bitmaps on these views.
     */
    static ImageView profilePictureContact;
    static ImageView profileFullPicture;

    TextView profileStatus;
    RelativeLayout BlockProfileCantainer;
    RelativeLayout ProfileEditCantainer;
    RelativeLayout send_messageCantainer;
    RelativeLayout callCantainer;
    RelativeLayout moreCantainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_profile_picture);

        context = getApplicationContext();
        thisActivity = this;
        // The executor has to be assigned before the view setup on the next lines, because that
        // setup may launch getContactInfoRequest on it.
        executor =  uUtilities.getPoolExecutor();
        Log.e("in popup", "in popup");
        // This has to run before the id check below, because it replaces a null contact with a
        // placeholder of id -1. Without that, the check would throw on a null contact.
        inicialiseUIComponents();

        if(currentContact.getId() != -1){
        // A cached thumbnail is reused, and then no picture is downloaded at all: the cover
        // becomes a blurred copy of the thumbnail. Without a cache entry, both the preview and the
        // full picture are fetched.
        if (!uUtilities.getContactThumbnails().containsKey(currentContact.getId())) {

            new getContactThumbnailRequest().executeOnExecutor(executor);
            new getContactFullPictureRequest().executeOnExecutor(executor);
        } else {
            // A cache entry that holds a null thumbnail leaves the default avatar and cover in
            // place.
            if (uUtilities.getContactThumbnails().get(currentContact.getId()).getThumbnail() != null) {
                Bitmap bitmap = uUtilities.getCroppedBitmap(uUtilities.getContactThumbnails().get(currentContact.getId()).getThumbnail(), 200);

                uUtilities.setBlurredBackground(getApplicationContext(), uUtilities.getContactThumbnails().get(currentContact.getId()).getThumbnail(), profileFullPicture);

                profilePictureContact.setImageBitmap(bitmap);
            }
        }
        }

        // Listeners are attached last. The handler for moreCantainer copies the contact id at this
        // moment.
        putListenersToUIComponents();
    }

    private void inicialiseUIComponents() {

        profilePictureBorder = (RelativeLayout) findViewById(R.id.picture_border_account);
        // The unknown-status border stays until getContactInfoRequest reports a status.
        profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_unknown);

        profilePictureContact = (ImageView) findViewById(R.id.profile_photo_account);
        profileFullPicture = (ImageView) findViewById(R.id.coverPicture);

        // These default images stay on screen until the downloads finish or the cached thumbnail
        // replaces them.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.edit_account_bg);
        profileFullPicture.setImageBitmap(bitmap);
        bitmap = uUtilities.getCroppedBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.user1), 200);
        profilePictureContact.setImageBitmap(bitmap);

        profileFirstLastName = (TextView) findViewById(R.id.contact_username);
        profileFirstLastName.setText("");
        profileStatus = (TextView) findViewById(R.id.contact_status_name);
        profileStatus.setText("");

        BlockProfileCantainer = (RelativeLayout) findViewById(R.id.BlockProfileCantainer);
        // Blocking goes by contact user name, so it waits for a registered user.
        BlockProfileCantainer.setEnabled(false);
        ProfileEditCantainer = (RelativeLayout) findViewById(R.id.ProfileEditCantainer);
        ProfileEditCantainer.setEnabled(true);
        send_messageCantainer = (RelativeLayout) findViewById(R.id.send_messageCantainer);
        send_messageCantainer.setEnabled(true);
        callCantainer = (RelativeLayout) findViewById(R.id.callCantainer);
        callCantainer.setEnabled(true);
        moreCantainer = (RelativeLayout) findViewById(R.id.moreCantainer);
        moreCantainer.setEnabled(true);



        // With id -1, no request is sent to the server. The name and the block button are set only
        // from the fields the contact already has.
        if(currentContact == null){
            currentContact = new Contact();
            currentContact.setId(-1);
        }

        else if (currentContact.getId() != -1) {
            new getContactInfoRequest().executeOnExecutor(executor);
        } else {
            // Blocking is allowed only for user ids above zero. The name shown is the phone
            // number, or the custom name when there is no phone number.
            BlockProfileCantainer.setEnabled(currentContact.getUserId() > 0);
            if(currentContact.getPhoneNumber() != null)
                profileFirstLastName.setText(currentContact.getPhoneNumber());
            else
                profileFirstLastName.setText(currentContact.getCustomUserName());

        }

    }

    @Override
    protected void onStop() {
        // Finishing in onStop means the popup is gone once it is covered or the app goes to the
        // background, so returning never shows it again.
        finish();
        super.onStop();
    }

    @Override
    protected void putListenersToUIComponents() {
        super.putListenersToUIComponents();
        callCantainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A VoIP call needs a user id above zero and a non-empty user name. The ids are
                // passed as strings. Any other contact falls through to the phone-number path.
                if (currentContact.getUserId() > 0 && !currentContact.getUserName().isEmpty()) {
                    String contactID = String.valueOf(currentContact.getId());
                    String userID = String.valueOf(currentContact.getUserId());
                    String contactUserName = currentContact.getContactUserName();
                    uCallUtilities.makeVoipCall(contactID, userID, contactUserName, context, thisActivity);
                    finish();
                } else if(currentContact.getPhoneNumber() != null) {
                    // The custom name is used first. If it is empty, the contact user name is
                    // used, and if that is also empty, the user name. When either check throws,
                    // such as on a null name, the phone number is used. The second check runs only
                    // when no custom name is set.
                    String username = currentContact.getCustomUserName();
                    try{
                        if(currentContact.getCustomUserName().equalsIgnoreCase(""))
                            username = currentContact.getContactUserName();
                    }
                    catch (Exception e){
                        username = currentContact.getPhoneNumber();
                    }
                    if(currentContact.getCustomUserName() == null || currentContact.getCustomUserName().isEmpty())
                    try{
                        if(currentContact.getContactUserName().equalsIgnoreCase(""))
                            username = currentContact.getUserName();
                    }
                    catch (Exception e){
                        username = currentContact.getPhoneNumber();
                    }
                    // Unlike the VoIP path, this does not call finish(), so the popup stays open
                    // until onStop.
                    InboxFragment.makeBWCall(currentContact.getPhoneNumber(), username, ProfilePicturePopupActivity.this);
                }
                else{
                    Toast.makeText(context, "The contact does not have a valid phone number!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        send_messageCantainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registered contacts are addressed by contact user name, and all others by phone
                // number.
                Intent intent = new Intent(ProfilePicturePopupActivity.this, ChatActivity.class);

                if (currentContact.getUserId() > 0) {

                    intent.putExtra("participant", currentContact.getContactUserName());
                } else {
                    //show the phone number when displaying the conversation
                    intent.putExtra("participant", currentContact.getPhoneNumber());
                    //variable used internally to display the contact name in the convo top bar
                    if(currentContact.getUserId() != -1)
                        intent.putExtra("shownParticipant", currentContact.getCustomUserName());
                }
                startActivity(intent);
                finish();
            }
        });
        ProfileEditCantainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The editor receives the same Contact object through its static field, not a
                // copy, so edits made there affect this object too.
                Intent intent = new Intent(context, EditContactProfileActivity.class);
                EditContactProfileActivity.currentContact = currentContact;
                startActivity(intent);
                finish();

            }
        });
        BlockProfileCantainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new blockContactRequest().executeOnExecutor(executor);
            }
        });
        moreCantainer.setOnClickListener(new View.OnClickListener() {
            // The id is read once, when the listener is created at the end of onCreate. A later
            // swap of currentContact by getContactInfoRequest does not change it.
            final long contactID = currentContact.getId();
            @Override
            public void onClick(View v) {

                if(contactID == -1){
                    // A contact with id -1 has no profile to open, so the editor is shown instead.
                    Intent intent = new Intent(context, EditContactProfileActivity.class);
                    EditContactProfileActivity.currentContact = currentContact;
                    startActivity(intent);
                    finish();
                }
                else {
                    Intent intent = new Intent(context, ProfileActivity.class);
                    // The activity is started from the application context, and Android requires
                    // FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that is
                    // not an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // ProfileActivity gets a fresh Contact that carries only the id, not the
                    // details loaded here.
                    ProfileActivity.currentContact = new Contact();
                    ProfileActivity.currentContact.setId(contactID);
                    context.startActivity(intent);
                    finish();
                }

            }
        });

    }

    /**
     * Keeps the aspect ratio by deriving the height from the width. For example, 400x300 with
     * newWidth 200 gives ratio 1.333 and height 150 (truncated). extractThumbnail then scales and
     * center-crops to exactly that size.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float ratio = (float) width / (float) height;

        int newHeight = (int) (newWidth / ratio);

        return ThumbnailUtils.extractThumbnail(bm, newWidth, newHeight);
    }

    /**
     * Asks the server to block this contact for the logged-in user, then reports the outcome in a
     * toast and closes the popup.
     */
    private class blockContactRequest extends AsyncTask<Void, Void, String> {
        ClearRestAPI api;
        String currentUser;
        String contactToBeBlocked;

        ClearHttpResponse clearHttpResponse;
        BlockUserResponse newBlockedUser;

        @Override
        protected void onPreExecute() {
            api = new ClearRestAPI();
            currentUser = shp.getString("username", "");
            // The contact user name is read on the UI thread before the request starts, so the
            // contact cannot be swapped underneath the background call.
            contactToBeBlocked =currentContact.getContactUserName();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg0) {

            // The POST has no body. The response is kept in a field for onPostExecute, and the
            // null return value is not used.
            clearHttpResponse = api.post("/users/" + currentUser + "/block/" + contactToBeBlocked, null, null, BlockUserResponse.class);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Both a zero transport error code and HTTP 200 are required. Anything else gets the
            // generic retry toast.
            if (clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode() == 200) {
                newBlockedUser = (BlockUserResponse) clearHttpResponse.getContent();

                // The server's own codes 0 to 4 each map to a message. Any other code shows
                // nothing.
                switch (newBlockedUser.getErrorCode())
                {
                    case 0:
                        Toast.makeText(context, "User was blocked successfully!", Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    case 1:
                        Toast.makeText(context, "An error occured while blocking the user. Please make sure that you're logged in.", Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        Toast.makeText(context, "The user you're trying to block is not available.", Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        Toast.makeText(context, "Hmmm... Something went wrong.", Toast.LENGTH_SHORT).show();
                        break;
                    case 4:
                        Toast.makeText(context, "An error occured while blocking the user. This user is already blocked!", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
            else {
                Toast.makeText(getApplicationContext(), "An error occured while blocking the user. Please try again.", Toast.LENGTH_SHORT).show();
            }
            // The popup closes on every outcome, success or failure.
            finish();
            super.onPostExecute(result);
        }
    }

    /**
     * Downloads the full contact picture, blurs it and shows it as the cover background.
     */
    public static class getContactFullPictureRequest extends AsyncTask<Void, Void, String> {

        ClearRestAPI api;
        String currentUser;

        byte[] bytesReceived = null;
        Bitmap bitmap;

        @Override
        protected void onPreExecute() {
            api = new ClearRestAPI();
            currentUser = shp.getString("username", "");
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg0) {

            try {
                // On an IOException the bytes stay null, which is handled later as having no
                // picture.
                bytesReceived = api.downloadFile("/users/" + currentUser + "/contacts/" + currentContact.getId() + "/picture/download", null, null);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(String result) {
            // There are three outcomes. Decoded bytes are used as they are. Bytes that fail to
            // decode fall back to the default cover with a toast. No bytes fall back to the
            // default cover with no message.
            if (bytesReceived != null) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                bitmap = BitmapFactory.decodeByteArray(bytesReceived, 0, bytesReceived.length, options);

                // Drops the reference to the downloaded bytes once they are decoded.
                bytesReceived = null;

                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.edit_account_bg);
                    Toast.makeText(context, "Something went wrong while loading the contact photo.", Toast.LENGTH_SHORT).show();
                }
            } else {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.edit_account_bg);
            }

            RenderScript renderScript = RenderScript.create(context);

            final Allocation input = Allocation.createFromBitmap(renderScript, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            final Allocation output = Allocation.createTyped(renderScript, input.getType());
            // U8_4 means four 8-bit channels per pixel, which is the element the blur intrinsic
            // takes for colour bitmaps.
            final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));

            // 25 is the largest radius ScriptIntrinsicBlur accepts, so this is the strongest blur
            // available.
            script.setRadius(25f);
            script.setInput(input);
            script.forEach(output);
            // The blurred pixels are written back into the source bitmap, which is then shown.
            output.copyTo(bitmap);
            // Free the script and allocations now. The context is the process-wide one that
            // create() returns, which destroy() would leave alone.
            input.destroy();
            output.destroy();
            script.destroy();

            profileFullPicture.setImageBitmap(bitmap);

            super.onPostExecute(result);
        }
    }

    /**
     * Downloads the preview picture and shows it, cropped, as the round avatar.
     */
    public static class getContactThumbnailRequest extends AsyncTask<Void, Void, String> {

        ClearRestAPI api;
        String currentUser;

        byte[] bytesReceived = null;
        Bitmap bitmap;

        @Override
        protected void onPreExecute() {
            api = new ClearRestAPI();
            currentUser = shp.getString("username", "");
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg0) {

            try {
                // currentContact is read on the background thread when the request runs, not when
                // the task was created.
                bytesReceived = api.downloadFile("/users/" + currentUser + "/contacts/" + currentContact.getId() + "/picture/preview", null, null);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (bytesReceived != null) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                bitmap = BitmapFactory.decodeByteArray(bytesReceived, 0, bytesReceived.length, options);

                bytesReceived = null;

                // Decode failure gets a toast. A missing download silently shows the default
                // avatar.
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.user1);
                    Toast.makeText(context, "Something went wrong while loading the contact photo.", Toast.LENGTH_SHORT).show();
                }
            } else {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.user1);
            }

            // Cropped to 200, the same size as the cached-thumbnail path in onCreate, so the
            // avatar looks the same either way.
            bitmap = uUtilities.getCroppedBitmap(bitmap, 200);
            profilePictureContact.setImageBitmap(bitmap);

            super.onPostExecute(result);
        }
    }

    /**
     * Fetches the contact's details, replaces currentContact with them and fills in the name,
     * status, border and button states.
     */
    private class getContactInfoRequest extends AsyncTask<Void, Void, String> {
        ClearRestAPI api;
        String currentUser;

        ClearHttpResponse clearHttpResponse;

        @Override
        protected void onPreExecute() {
            Log.e("in pre", "hello");
            api = new ClearRestAPI();
            currentUser = shp.getString("username", "");
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            Log.e("in pre", "hello1");
            Log.e("logs", "" + currentContact.getId());
            // The body is parsed as a Contact, which onPostExecute casts back.
            clearHttpResponse = api.get("/users/" + currentUser + "/contacts/" + currentContact.getId(), null, Contact.class);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e("in pre", "hello2");
            // A transport error or a status other than 200 leaves the placeholder name and status
            // with no message.
            if (clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode() == 200) {

                // Replaces the shared static contact, so later clicks and ProfileEditCantainer act
                // on the server copy.
                currentContact = (Contact)clearHttpResponse.getContent();

                if(currentContact != null) {
                    // Null name fields are turned into empty strings so the comparisons below
                    // cannot throw.
                    String customUserName = null;
                    if (currentContact.getCustomUserName() == null)
                        customUserName = "";
                    else
                        customUserName = currentContact.getCustomUserName();

                    String contactUserName = null;
                    if (currentContact.getContactUserName() == null)
                        contactUserName = "";
                    else
                        contactUserName = currentContact.getContactUserName();

                    String firstName = null;
                    if(currentContact.getFirstName() == null)
                        firstName = "";
                    else
                        firstName = currentContact.getFirstName();

                    String lastName = null;
                    if(currentContact.getLastName() == null)
                        lastName = "";
                    else
                        lastName = currentContact.getLastName();

                    String phoneNumber = null;
                    if(currentContact.getPhoneNumber() == null){

                        phoneNumber = "";}
                    else
                        phoneNumber = currentContact.getPhoneNumber();

                    Log.e("names", customUserName+" -   "+contactUserName+" - "+firstName+" - "+lastName);
                    // The first non-empty value wins: contact user name, then custom name, first
                    // name, last name, and finally the phone number, which may itself be empty.
                    // For example, an empty contact user name and a custom name of "Bob" shows
                    // "Bob".
                    if(!contactUserName.equals(""))
                        profileFirstLastName.setText(contactUserName);
                    else if(!customUserName.equals(""))
                        profileFirstLastName.setText(customUserName);
                    else if(!firstName.equals(""))
                        profileFirstLastName.setText(firstName);
                    else if(!lastName.equals(""))
                        profileFirstLastName.setText(lastName);
                    else
                        profileFirstLastName.setText(phoneNumber);


                    // Statuses other than the three listed leave the current border unchanged. The
                    // branch below may still override it.
                    if (currentContact.getStatusName() != null) {
                        switch (currentContact.getStatusName()) {
                            case "Available":
                                profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_available);
                                break;
                            case "Away":
                                profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_away);
                                break;

                            case "Busy":
                                profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_busy);
                                break;
                            default:
                                break;
                        }
                    }

                    moreCantainer.setEnabled(true);
                    send_messageCantainer.setEnabled(true);
                    ProfileEditCantainer.setEnabled(true);

                    // Block and call are enabled only for user ids above zero. Otherwise they keep
                    // the state set during view setup.
                    if (currentContact.getUserId() > 0) {
                        BlockProfileCantainer.setEnabled(true);
                        callCantainer.setEnabled(true);
                    }


                    // Contacts with a user id of zero or less always end with the unknown border
                    // and a blank status, whatever the switch above chose.
                    if (currentContact.getUserId() <= 0) {

                        profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_unknown);
                        profileStatus.setText("");

                    } else {
                        // The status is shown in parentheses, for example "Away" becomes "(Away)".
                        // A null status shows nothing.
                        profileStatus.setText(currentContact.getStatusName() == null ? "" : "(" + currentContact.getStatusName() + ")");

                        if (currentContact.getStatusName() != null) {
                            switch (currentContact.getStatusName()) {
                                case "Available":
                                    profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_available);
                                    break;
                                case "Away":
                                    profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_away);
                                    break;

                                case "Busy":
                                    profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_busy);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                }
                else {
                    // A successful response with no content is treated as a failure, and the popup
                    // closes.
                    Toast.makeText(getApplicationContext(), "An error occured while retrieving data. Please try again.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
            super.onPostExecute(result);
        }
    }
}
