/*
 * Shows one contact's profile and lets the user call, message, edit, block or delete that contact.
 * The caller puts the contact in the static currentContact before starting the activity. onCreate
 * resolves the views, fills them with placeholders and starts getContactInfoRequest, which fills
 * the fields, enables buttons and replaces currentContact with the server's copy. onResume either
 * downloads the thumbnail and full picture or reuses a cached thumbnail. The views, context and
 * contact are held in static fields so the static nested picture tasks can reach them, and every
 * network task runs on the pool executor set up in onCreate.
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
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pririZa.clear.R;
import com.pririZa.clear.AbstractClasses.uActivity;
import com.pririZa.clear.Fragments.InboxFragment;
import com.pririZa.clear.uUtilities.uAsyncTasks;
import com.pririZa.clear.uUtilities.uCallUtilities;
import com.pririZa.clear.uUtilities.uUtilities;

import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;
import net.galvilin.clear.AndroidRestClient.ClearRestAPI;
import net.galvilin.clear.AndroidRestClient.Models.BlockUserResponse;
import net.galvilin.clear.AndroidRestClient.Models.Contact;

public class ProfileActivity extends uActivity
{
    private float menuX=0;
    private String TAG = "ProfileActivity";
    RelativeLayout backBtn,callContainer,BlockProfileCantainer, ProfileEditCantainer, send_messageCantainer, profileDeleteButton;
    ThreadPoolExecutor executor;
    Toolbar toolbar;
    TextView profileUsername, profileFirstLastName, profileStatus, profilePhoneNumber, profileClearUsername, profileWorkEmailAddress, profileHomeEmailAddress;
    /**
     * Static so the static picture tasks can write to them without an activity reference; each
     * onCreate rebinds them to the newest instance's views, so a late task updates whichever
     * profile screen was created last.
     */
    static ImageView profilePictureContact;
    static ImageView profileFullPicture;
    /**
     * Must be set by the caller before launch; up front only getId() is needed, because
     * getContactInfoRequest swaps in the full server copy. Being static, it outlives the activity
     * and is shared by assignment with EditContactProfileActivity.
     */
    public static Contact currentContact;
    /**
     * Application context, assigned in onCreate; the static tasks use it for resources and toasts,
     * and the call buttons pass it on.
     */
    static Context context;
    private static final int REQUEST_CODE = 6384;
    /**
     * This instance, passed to the VoIP call helper from the call listener.
     */
    static Activity thisActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The order below matters: context and executor must exist before inicialiseUIComponents,
        // which decodes a resource through context and starts the info request on executor.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        context = getApplicationContext();
        thisActivity = this;

        //Init network pool executor for the network requests
        executor = uUtilities.getPoolExecutor();

        // An empty Contact keeps getId() calls from throwing when the activity is opened without a
        // contact set.
        if (currentContact == null)
        {
            currentContact = new Contact();
        }

        //GET TOOLBAR
        toolbar = (Toolbar) findViewById(R.id.compose_message_toolbar);
        toolbar.setContentInsetsAbsolute(0,0); //Set extreme left of the toolbar
        setSupportActionBar(toolbar);
        // Views must be resolved before listeners are attached, or putListenersToUIComponents
        // would dereference null fields.
        inicialiseUIComponents();
        putListenersToUIComponents();
    }

    @Override
    protected void onResume()
    {
        // The thumbnail cache in uUtilities is keyed by contact id. A missing key starts both
        // downloads. A present key with a null thumbnail means the contact has no picture, so
        // neither branch runs and the default image set during initialisation stays.
        super.onResume();

        //If the thumbnail is not available, neither the full picture is. Load both
        if (!uUtilities.getContactThumbnails().containsKey(currentContact.getId())) {
            new getContactThumbnailRequest().executeOnExecutor(executor);
            new getContactFullPictureRequest().executeOnExecutor(executor);
        }
        //The thumbnail might exist but the picture itself be null in case that contact has no picture on account.
        else if(uUtilities.getContactThumbnails().get(currentContact.getId()).getThumbnail()!=null){

            //Set the thumbail
            Bitmap bitmap = uUtilities.getCroppedBitmap(uUtilities.getContactThumbnails().get(currentContact.getId()).getThumbnail(),200);
            // With a cached thumbnail, the blurred cover comes from that thumbnail rather than a
            // full-picture download.
            uUtilities.setBlurredBackground(this.getApplicationContext(),uUtilities.getContactThumbnails().get(currentContact.getId()).getThumbnail(),profileFullPicture);
            profilePictureContact.setImageBitmap(bitmap);
        }
    }

    /**
     * Finds the toolbar, drawer and profile views and shows empty or default content until the
     * info request answers. Fields used but not declared here, such as shp, drawerlayout and
     * profilePicture, come from uActivity.
     */
    private void inicialiseUIComponents()
    {
        //GET THE TOOLBAR ITEMS
        backBtn = (RelativeLayout)toolbar.findViewById(R.id.compose_toolbar_btn);
        profileDeleteButton = (RelativeLayout)toolbar.findViewById(R.id.profile_delete_toolbar_btn);

        //GET THE DRAWER LAYOUT ITEMS
        drawerlayout = (DrawerLayout) findViewById(R.id.DrawerLayout);
        toolbarMenuBtn = (RelativeLayout) toolbar.findViewById(R.id.compose_message_menu_toolbar_btn);
        toolbarMenuArrowIV = (ImageView) toolbar.findViewById(R.id.compose_message_menu_arrow_toolbar_icon);
        userMenuProfileBtn = (RelativeLayout) findViewById(R.id.profileMenuBtn);
        userMenuNameTV = (TextView) findViewById(R.id.userMenuNameTV);
        userMenuStatusTV = (TextView) findViewById(R.id.userMenuStatusTV);

        //MOVE COMPOSE MESSAGE MENU ICON FROM TOP RIGHT
        toolbarMenuBtn.setTranslationX(toolbarMenuBtn.getTranslationX() + getResources().getDimension(R.dimen.toolbar_menu_button_move_dim));

        //SET THIS USER PROFILE PICTURE ON THE TOOLBAR
        profilePicture = (ImageView)findViewById(R.id.profile_photo);
        // The signed-in user's own picture, cropped with size argument 200, goes on the toolbar.
        profilePicture.setImageBitmap(uUtilities.getCroppedBitmap(uUtilities.getMyProfilePicture(), 200));
        profilePictureBorder = (RelativeLayout) findViewById(R.id.userMenuFoto);
        // The border colour follows the stored status name; any other value, including the empty
        // default, leaves the border background unchanged.
        switch (shp.getString("status_name", ""))
        {
            case "Available":
                profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_available);
                break;
            case "Away":
                profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_away);
                break;
            case "Busy":
                profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_busy);
                break;
            default: //No status set
                break;
        }


        //SET PROFILE ACTIVITY PROFILE PICTURE
        profileUsername = (TextView)findViewById(R.id.tvProfileUsername);
        profileUsername.setText("");

        profilePictureContact = (ImageView)findViewById(R.id.profile_photo_contact);
        // From here on, profilePictureBorder refers to the contact's border, which
        // getContactInfoRequest recolours; the toolbar border keeps the colour set above.
        profilePictureBorder = (RelativeLayout) findViewById(R.id.picture_border);

        //At first, set the image to NO AVAILABLE. This is happening instantly and after the network request, he picture is set, if available.
        profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_noborder);
        profileFullPicture=(ImageView) findViewById(R.id.coverPicture);
        // The bundled user1 drawable serves as both the cover and the cropped thumbnail until the
        // downloads finish.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.user1);
        profileFullPicture.setImageBitmap(bitmap);
        bitmap = uUtilities.getCroppedBitmap(bitmap,200);
        profilePictureContact.setImageBitmap(bitmap);


        profileFirstLastName = (TextView)findViewById(R.id.tvProfileFirstLastName);
        profileFirstLastName.setText("");

        profileStatus = (TextView)findViewById(R.id.tvProfileStatus);
        profileStatus.setText("");

        profileClearUsername = (TextView)findViewById(R.id.tvProfileClearUsername);
        profileClearUsername.setText("");

        profileWorkEmailAddress = (TextView)findViewById(R.id.tvProfileWorkEmailAddress);
        profileWorkEmailAddress.setText("");

        profileHomeEmailAddress = (TextView)findViewById(R.id.tvProfileHomeEmailAddress);
        profileHomeEmailAddress.setText("");

        profilePhoneNumber = (TextView)findViewById(R.id.tvProfilePhoneNumber);
        profilePhoneNumber.setText("");

        //Disable buttons right away. They will enable after getting the new contact info.
        BlockProfileCantainer = (RelativeLayout)findViewById(R.id.BlockProfileCantainer);
        // Block and edit stay disabled until the contact is confirmed; the send message and call
        // containers are not disabled here.
        BlockProfileCantainer.setEnabled(false);

        ProfileEditCantainer = (RelativeLayout)findViewById(R.id.ProfileEditCantainer);
        ProfileEditCantainer.setEnabled(false);

        send_messageCantainer = (RelativeLayout)findViewById(R.id.send_messageCantainer);
        callContainer=(RelativeLayout)findViewById(R.id.callCantainer);
        //MENU ITEMS
        inboxMenuBtn = (RelativeLayout) findViewById(R.id.inboxMenuBtn);
        dialerMenuBtn = (RelativeLayout) findViewById(R.id.dialerMenuBtn);
        contactsBtn = (RelativeLayout) findViewById(R.id.contactsMenuBtn);
        composeBtn = (RelativeLayout) findViewById(R.id.composeMenuBtn);
        MyAccountBtn = (RelativeLayout) findViewById(R.id.myAccount);
        settingsBtn = (RelativeLayout) findViewById(R.id.settingsMenuBtn);
        faqsBtn = (RelativeLayout) findViewById(R.id.faqsMenuBtn);
        deleteinboxMenuitem = (RelativeLayout) drawerlayout.findViewById(R.id.deleteMenuBtn);
        inviteFriendsBtn = (RelativeLayout) findViewById(R.id.inviteMenuBtn);

        //SET THIS USER NAME AND STATUS IN THE DRAWER MENU
        userMenuNameTV.setText(shp.getString("first_name","") + " " + shp.getString("last_name",""));
        // The status falls back to the text "Error" when no status name is stored, unlike the
        // first and last names, which fall back to empty.
        userMenuStatusTV.setText(shp.getString("status_name", "Error"));

        // Get the complete contact info
        new getContactInfoRequest().executeOnExecutor(executor);
    }

    @Override
    protected void putListenersToUIComponents() {
        // The super call runs first so the listeners uActivity sets up on the drawer and menu
        // views are attached as well.
        super.putListenersToUIComponents();

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        profileDeleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Deletes by the current contact's id; the task closes the screen on success.
                new deleteUserRequest().executeOnExecutor(executor);

            }
        });

        callContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //check if the contact is clear user or not
                if(currentContact.getUserId()>0&&!currentContact.getUserName().isEmpty())
                {
                    Log.e("tag","in profile activity main if");
                    // Passes the contact id, the user id and the user name as displayed, not the
                    // raw model field.
                    uCallUtilities.makeVoipCall(String.valueOf(currentContact.getId()),String.valueOf(currentContact.getUserId()),profileUsername.getText().toString(),context,thisActivity);
                }else {
                    //check if contact has a phone number
                    if (!profilePhoneNumber.getText().toString().isEmpty()) {
                        Log.e("tag", "in profile activity if");
                        // The name falls back in two passes. A custom name that is set is kept.
                        // If the custom name is "", the contact user name is used; if it is null,
                        // the equalsIgnoreCase call throws and first+last is used. Then, only when
                        // no custom name is set: if the contact user name is "", the user name
                        // wins; if it is null, the phone number wins.
                        String name=currentContact.getCustomUserName();
                        //check what kind of name contact has
                        try{
                            if(currentContact.getCustomUserName().equalsIgnoreCase(""))
                            {
                                Log.e("tag","in profile activity if if1");
                                name=currentContact.getContactUserName();
                            }
                        }catch (Exception e)
                        {
                          name=currentContact.getFirstName()+" "+currentContact.getLastName();
                        }
                        if(currentContact.getCustomUserName() == null || currentContact.getCustomUserName().isEmpty())
                        try{

                            if(currentContact.getContactUserName().equalsIgnoreCase(""))
                            {
                                Log.e("tag","in profile activity if if2");
                                name=currentContact.getUserName();
                            }
                        }catch (Exception e)
                        {
                            name=currentContact.getPhoneNumber();
                        }
                        // The raw model phone number is dialled, not the formatted text shown on
                        // screen.
                        InboxFragment.makeBWCall(currentContact.getPhoneNumber().toString(),name,context);
                    } else {
                        Log.e("tag","in profile activity else");
                        //if conatct does not have any contact number
                        Toast.makeText(context, "The contact does not have a valid phone number!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        send_messageCantainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileActivity.this,ChatActivity.class);
                // Registered users are addressed by contact user name. Others are addressed by
                // phone number, with the custom name passed separately as the label to show.
                if(currentContact.getUserId()>0)
                    intent.putExtra("participant",currentContact.getContactUserName());
                else
                {
                    intent.putExtra("shownParticipant",currentContact.getCustomUserName());
                    intent.putExtra("participant",currentContact.getPhoneNumber());
                }
                startActivity(intent);
                // Finishing makes the chat screen replace this one, so going back skips the
                // profile.
                finish();
            }
        });

        ProfileEditCantainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, EditContactProfileActivity.class);
                // The contact is handed over by sharing the same Contact object through a static
                // field, not as an intent extra.
                EditContactProfileActivity.currentContact = ProfileActivity.currentContact;
                startActivity(intent);
            }
        });

        BlockProfileCantainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new blockContactRequest().executeOnExecutor(executor);
            }
        });
    }

    /**
     * Keeps the aspect ratio while fixing the width. For a 400x200 bitmap and newWidth 100,
     * aspectRatio is 2.0 and newHeight is 50. ThumbnailUtils then scales and centre-crops to
     * 100x50.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newWidth)
    {
        float width = bm.getWidth();
        float height = bm.getHeight();
        float aspectRatio = width / height;
        int newHeight = (int) (newWidth / aspectRatio);
        return ThumbnailUtils.extractThumbnail(bm, newWidth, newHeight);
    }

    /**
     * Removes the contact from the signed-in user's list. The username is read on the UI thread,
     * the DELETE runs in the background, and the result is handled back on the UI thread.
     */
    private class deleteUserRequest extends AsyncTask<Void, Void, String>
    {
        ClearRestAPI api;
        ClearHttpResponse clearHttpResponse;
        String currentUser;

        @Override
        protected void onPreExecute()
        {
            api = new ClearRestAPI();
            currentUser = shp.getString("username", "");
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params)
        {
            // With contact id 42 this requests "/users/{username}/contacts/42"; the response is
            // kept in a field for onPostExecute.
            clearHttpResponse = api.delete("/users/" + currentUser + "/contacts/" + currentContact.getId(), null, null);
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Only the HTTP status is checked here, unlike the block and info tasks, which also
            // require a zero transport error code.
            if (clearHttpResponse.getResponseCode() == 200)
            {
                Toast.makeText(ProfileActivity.this.getApplicationContext(), "The contact was deleted successfully.", Toast.LENGTH_LONG).show();

                //Refresh the list of contacts
                new uAsyncTasks.GetListOfContacts().executeOnExecutor(executor);
                finish();
            }
            else
            {
                //Incorrect request. Display error message.
                Toast.makeText(ProfileActivity.this.getApplicationContext(), "An error occured while deleting the user. Please try again.", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Blocks the contact by user name. The request succeeds only when the transport error code is
     * 0 and the HTTP status is 200; the BlockUserResponse body then carries its own error code for
     * the outcome.
     */
    private class blockContactRequest extends AsyncTask<Void, Void, String>
    {
        ClearRestAPI api;
        ClearHttpResponse clearHttpResponse;
        String currentUser, contactToBeBlocked;
        BlockUserResponse newBlockedUser;

        @Override
        protected void onPreExecute()
        {
            api = new ClearRestAPI();
            currentUser = shp.getString("username", "");
            // The target name is captured on the UI thread, before doInBackground builds the POST
            // path from it.
            contactToBeBlocked = currentContact.getContactUserName();
            Log.d(TAG, "contactToBeBlocked = " + contactToBeBlocked);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params)
        {
            // The last argument tells the client to parse the response body into a
            // BlockUserResponse.
            clearHttpResponse = api.post("/users/" + currentUser + "/block/" + contactToBeBlocked, null, null, BlockUserResponse.class);
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            //Check for correct request and correct answer.
            if (clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode() == 200)
            {
                newBlockedUser = (BlockUserResponse) clearHttpResponse.getContent();

                // Codes 0 to 4 each map to one message, and only 0 closes the screen; any other
                // code shows nothing and leaves the activity open.
                switch (newBlockedUser.getErrorCode())
                {
                    case 0:
                        //Show success message
                        Toast.makeText(context, "User was blocked successfully!", Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    case 1:
                        //Show warning message
                        Toast.makeText(context, "An error occured while blocking the user. Please make sure that you're logged in.", Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        //Show warning message
                        Toast.makeText(context, "The user you're trying to block is not available.", Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        //Show warning message
                        Toast.makeText(context, "Hmmm... Something went wrong.", Toast.LENGTH_SHORT).show();
                        break;
                    case 4:
                        //Show warning message
                        Toast.makeText(context, "An error occured while blocking the user. This user is already blocked!", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
            else//Incorrect request. Display error message.
            {
                Toast.makeText(ProfileActivity.this.getApplicationContext(), "An error occured while blocking the user. Please try again.", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Downloads the contact's full picture, blurs it, and shows it as the cover. Because the class
     * is static, it reaches state only through the static fields context, currentContact and
     * profileFullPicture, plus shp.
     */
    public static class getContactFullPictureRequest extends AsyncTask<Void, Void, String>
    {
        ClearRestAPI api;
        String currentUser;
        byte[] bytesReceived = null;
        Bitmap bitmap;

        @Override
        protected void onPreExecute()
        {
            api = new ClearRestAPI();
            currentUser = shp.getString("username", "");
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params)
        {
            try
            {
                // An IOException leaves bytesReceived null, which onPostExecute treats like a
                // missing picture.
                bytesReceived = api.downloadFile("/users/" + currentUser + "/contacts/" + currentContact.getId() + "/picture/download", null, null);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(String result)
        {
            //Check for correct request and correct answer.
            if (bytesReceived != null)
            {
                //Set the profile picture here
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Default options decode at full size into the default ARGB_8888 config.
                bitmap = BitmapFactory.decodeByteArray(bytesReceived, 0, bytesReceived.length, options);
                // The array is dropped once decoded so it can be garbage collected while the
                // bitmap is in use.
                bytesReceived = null;

                // The toast appears only when bytes arrived but did not decode; a failed download
                // falls back to the default image silently.
                if (bitmap == null) //Something went wrong while loading. Load a default image.
                {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.user1);
                    Toast.makeText(context, "Something went wrong while loading the contact photo.", Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.user1);
            }
            // Create the RenderScript context.
            RenderScript renderScript = RenderScript.create(context);

            // Load the input image into a RenderScript allocation.
            Allocation input = Allocation.createFromBitmap(renderScript, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

            // Create an output for the given allocation
            Allocation output = Allocation.createTyped(renderScript, input.getType());

            // Set FilterScript
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            // 25 is the largest radius ScriptIntrinsicBlur accepts, giving the strongest blur
            // available.
            script.setRadius(25.0f);
            script.setInput(input);

            // Run FilterScript.
            script.forEach(output);

            // Copy script result into bitmap.
            output.copyTo(bitmap);

            // Free the script and allocations now. The context is the process-wide one that
            // create() returns, which destroy() would leave alone.
            input.destroy();
            output.destroy();
            script.destroy();

            // Writes to the view held in the static field, which belongs to the most recently
            // created profile screen.
            profileFullPicture.setImageBitmap(bitmap);
            super.onPostExecute(result);
        }

    }

    /**
     * Same download and fallback flow as the full picture, but it fetches the preview image and
     * shows it cropped, with no blur, in the round contact picture.
     */
    public static class getContactThumbnailRequest extends AsyncTask<Void, Void, String>
    {
        ClearRestAPI api;
        String currentUser;
        byte[] bytesReceived = null;
        Bitmap bitmap;

        @Override
        protected void onPreExecute()
        {
            api = new ClearRestAPI();
            currentUser = shp.getString("username", "");
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params)
        {
            try
            {
                bytesReceived = api.downloadFile("/users/" + currentUser + "/contacts/" + currentContact.getId() + "/picture/preview", null, null);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            //Check for correct request and correct answer.
            if (bytesReceived != null)
            {
                //Set the profile picture here
                BitmapFactory.Options options = new BitmapFactory.Options();
                bitmap = BitmapFactory.decodeByteArray(bytesReceived, 0, bytesReceived.length, options);
                bytesReceived = null;

                if (bitmap == null) //Something went wrong while loading. Load a default image.
                {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.user1);
                    Toast.makeText(context, "Something went wrong while loading the contact photo.", Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.user1);
            }
            // Cropped with size argument 200, the same value used for the placeholder and the
            // cached thumbnail.
            bitmap = uUtilities.getCroppedBitmap(bitmap, 200);
            profilePictureContact.setImageBitmap(bitmap);
            super.onPostExecute(result);
        }
    }

    /**
     * Fetches the complete contact by id and fills the profile. It is an inner, non-static class
     * because it needs getIntent(), finish() and the instance's views and buttons.
     */
    private class getContactInfoRequest extends AsyncTask<Void, Void, String>
    {
        ClearRestAPI api;
        ClearHttpResponse clearHttpResponse;
        String currentUser;
        Contact newContact;

        @Override
        protected void onPreExecute()
        {
            api = new ClearRestAPI();
            currentUser = shp.getString("username", "");

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params)
        {
            // The response body is parsed into a Contact; the result is only stored here and is
            // examined on the UI thread.
            clearHttpResponse = api.get("/users/" + currentUser + "/contacts/" + currentContact.getId(), null, Contact.class);
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            //Check for correct request and correct answer.
            if (clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode() == 200)
            {
                newContact = (Contact) clearHttpResponse.getContent();

                // A positive id means the server found the contact; otherwise the not-found branch
                // below decides whether to offer creating one.
                if (newContact.getId() > 0)
                {
                    //Set the complete infos. Remove unavailable info.
                    //Username
                    if (newContact.getContactUserName() == null)
                    {
                        if (newContact.getCustomUserName() == null)
                        {
                            ((View) profileUsername.getParent()).setVisibility(View.GONE);
                        }
                        else
                        {
                            profileUsername.setText(newContact.getCustomUserName());
                        }
                    }
                    else
                    {
                        profileUsername.setText(newContact.getContactUserName());
                    }

                    //First/last name
                    if (newContact.getFirstName().isEmpty())
                    {
                        ((View) profileFirstLastName.getParent()).setVisibility(View.GONE);
                    }
                    else
                    {
                        profileFirstLastName.setText(newContact.getFirstName() + " " + newContact.getLastName());
                    }

                    //Clear username
                    if (newContact.getContactUserName() == null)
                    {
                        if (newContact.getCustomUserName() == null)
                        {
                            ((View) profileClearUsername.getParent()).setVisibility(View.GONE);
                        }
                        else
                        {
                            profileClearUsername.setText(newContact.getCustomUserName());
                        }
                    }
                    else
                    {
                        profileClearUsername.setText(newContact.getContactUserName());
                    }

                    //Work Email Address
                    if(newContact.getWorkEmail().isEmpty())
                    {
                        ((View) profileWorkEmailAddress.getParent()).setVisibility(View.GONE);
                    }
                    else
                    {
                        profileWorkEmailAddress.setText(newContact.getWorkEmail());
                    }

                    //Home Email Address
                    if(newContact.getHomeEmail().isEmpty())
                    {
                        ((View) profileHomeEmailAddress.getParent()).setVisibility(View.GONE);
                    }
                    else
                    {
                        profileHomeEmailAddress.setText(newContact.getHomeEmail());
                    }

                    //Phone Number
                    String formatedPhoneNumber = newContact.getPhoneNumber();
                    formatedPhoneNumber = uUtilities.parsePhoneNumber(formatedPhoneNumber);
                    profilePhoneNumber.setText(formatedPhoneNumber);

                    // Replacing the static contact lets all listeners and
                    // EditContactProfileActivity work on the complete server data.
                    currentContact = newContact;
                    //Enable editing
                    ProfileEditCantainer.setEnabled(true);
                    // Editing is always enabled once the contact is found; block and call are
                    // enabled only for registered users with a positive user id.
                    if(newContact.getUserId()>0)
                    {
                        BlockProfileCantainer.setEnabled(true);
                        callContainer.setEnabled(true);
                    }
                    //Show the status of this contact and show it in the image border
                    if (newContact.getUserId() <= 0)
                    {
                        profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_noborder);
                        profileStatus.setText("");
                    }
                    else
                    {
                        profileStatus.setText("(" + newContact.getStatusName() + ")");

                        switch (newContact.getStatusName())
                        {
                            case "Available":
                                profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_available);
                                break;
                            case "Away":
                                profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_away);
                                break;
                            case "Busy":
                                profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_busy);
                                break;
                            default: //No status set
                                break;
                        }
                    }
                }
                else
                {
                    // For a contact that was not found, the "userNo" extra is stripped of
                    // parentheses, dashes and spaces and tested with Long.parseLong. For example,
                    // "(555) 123-4567" becomes "5551234567", which parses. Letters or more digits
                    // than a long can hold make it count as not a number.
                    boolean isNum;
                    isNum = false;
                    if(getIntent().getExtras()!=null) {
                        String userNo = getIntent().getExtras().getString("userNo");
                        userNo = userNo.replace("(", "");
                        userNo = userNo.replace(")", "");
                        userNo = userNo.replace("-", "");
                        userNo = userNo.replace(" ", "");
                        try {
                            Long.parseLong(userNo);
                            isNum = true;
                        } catch (Exception e) {
                            isNum = false;
                        }
                    }
                    Log.e("contact id",newContact.getPhoneNumber()+"           hhdsgvjhgvdfhbgjh");

                    // A numeric userNo opens the editor for a new contact with id -1 and the
                    // original, unstripped number. Any other value, or no extras at all, shows a
                    // toast. Either way this screen closes.
                    if (isNum) {
                        Intent i = new Intent(context, EditContactProfileActivity.class);
                        EditContactProfileActivity.currentContact = new Contact();
                        EditContactProfileActivity.currentContact.setId(-1L);
                        EditContactProfileActivity.currentContact.setPhoneNumber(getIntent().getExtras().getString("userNo"));
                        startActivity(i);
                    } else {
                        Toast.makeText(ProfileActivity.this.getApplicationContext(), "This contact does not exist.", Toast.LENGTH_SHORT).show();
                    }
                    finish();

                }
            }
            else
            {
                //Incorrect request. Display error message.
                Toast.makeText(ProfileActivity.this.getApplicationContext(), "An error occured while retrieving data. Please try again.", Toast.LENGTH_SHORT).show();
                // Any transport error or non-200 status closes the screen after the message, so no
                // half-filled profile is left showing.
                finish();
            }
            super.onPostExecute(result);
        }
    }

}
