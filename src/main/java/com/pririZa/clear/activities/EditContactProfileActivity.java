/*
 * Provides the screen for editing an existing contact or creating a new one; the static
 * currentContact selects the mode, and an id of -1 means a new contact. onCreate fills the form
 * and the pictures, either from the uUtilities thumbnail map keyed by contact id or by starting
 * two download tasks on the shared pool executor. A photo picked through showChooser comes back in
 * onActivityResult, which turns it into a file and a JPEG thumbnail file. For an existing contact
 * both files are uploaded at once; for a new contact they wait in currentFile and currentThumbnail
 * for addNewContactRequest. A successful update or add sets ProfileActivity.currentContact,
 * refreshes the contact list, clears currentContact and opens ProfileActivity.
 */
package com.pririZa.clear.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pririZa.clear.AbstractClasses.uActivity;
import com.pririZa.clear.R;
import com.pririZa.clear.uUtilities.uAsyncTasks;
import com.pririZa.clear.uUtilities.uUtilities;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;
import net.galvilin.clear.AndroidRestClient.ClearRestAPI;
import net.galvilin.clear.AndroidRestClient.Models.AddContact;
import net.galvilin.clear.AndroidRestClient.Models.AddContactResponse;
import net.galvilin.clear.AndroidRestClient.Models.ChangeContactProfilePictureResponse;
import net.galvilin.clear.AndroidRestClient.Models.Contact;
import net.galvilin.clear.AndroidRestClient.Models.ContactThumbnail;
import net.galvilin.clear.AndroidRestClient.Models.UpdateContactResponse;

public class EditContactProfileActivity extends uActivity
{
	/**
	 * Other screens set this before starting the activity, and getId() of -1 marks a new contact.
	 * It is set to null after a successful save, and onCreate replaces null with a fresh Contact.
	 */
	public static Contact currentContact;
	
    Button addNewContactBtn;
    Toolbar toolbar;
    /**
     * Every task in this class is started with executeOnExecutor on this pool, never with plain
     * execute.
     */
    ThreadPoolExecutor executor;

    EditText contactUsername, first_name, last_name, user_email_work, user_email_home, user_phone;
    RelativeLayout contactProfilePictureBorder,addNewContactLayout,toolbarBackBtn;
    LinearLayout phoneNumberLayout;
    TextView toolbartitle;
    ImageView contactProfileFullPicture, contactProfilePicture, changeYourPhoto;
    
    /**
     * The activity itself serves as the context for toasts, dialogs and intents inside the
     * listeners and task callbacks.
     */
    Context context = this;

	/**
	 * Only onActivityResult sets these. addNewContactRequest uploads them with the new contact,
	 * and currentFileName is sent as the name of both the file and the thumbnail.
	 */
	private File currentFile = null, currentThumbnail = null;
	private String currentFileName = "";
	/**
	 * Passed to startActivityForResult in showChooser and matched in onActivityResult, so results
	 * from other requests are ignored.
	 */
	private static final int REQUEST_CODE = 6384;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_contact);
        
        // From here on the code calls getters on currentContact without null checks, so a missing
        // contact is replaced by an empty one.
        if(currentContact == null)
        {
            currentContact = new Contact();
        }
        
		// The toolbar must be assigned before inicialiseUIComponents, which finds the title and
		// the buttons inside it.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setContentInsetsAbsolute(0,0);
		setSupportActionBar(toolbar);
        
		executor = uUtilities.getPoolExecutor();		//Initialize ThreadPoolExecutor
		
		// The views are looked up before the picture code and the listeners below, because both
		// use them.
		inicialiseUIComponents();
		
        // For an existing contact the thumbnail map acts as a cache. On a miss, the full picture
        // (blurred cover) and the preview (avatar) download in parallel. On a hit, the cached
        // bitmap is cropped to 200 and also blurred into the cover, with no network call. A cached
        // entry whose thumbnail is null draws nothing here.
        if (currentContact.getId() != -1)
        {
            if (!uUtilities.getContactThumbnails().containsKey(currentContact.getId()))
            {
                new getContactFullPictureRequest().executeOnExecutor(executor);
                new getContactThumbnailRequest().executeOnExecutor(executor);
            }
            else
            {
                if(uUtilities.getContactThumbnails().get(currentContact.getId()).getThumbnail()!= null)
                {
                    Bitmap bitmap = uUtilities.getCroppedBitmap(uUtilities.getContactThumbnails().get(currentContact.getId()).getThumbnail(), 200);
                    contactProfilePicture.setImageBitmap(bitmap);
                    uUtilities.setBlurredBackground(getApplicationContext(),uUtilities.getContactThumbnails().get(currentContact.getId()).getThumbnail(),contactProfileFullPicture );
                }
            }
        }

		putListenersToUIComponents();

        // A custom name is editable only when the contact has no contact username. A contact
        // linked to a user (userId > 0) hides the whole username row, and any other contact shows
        // it blank.
        if(currentContact.getContactUserName() == null)
        {
            if(currentContact.getCustomUserName()==null)
            {
                contactUsername.setText("");
            }
            else
            {
                contactUsername.setText(currentContact.getCustomUserName());
            }
        }
        else
        {
            if(currentContact.getUserId()>0)
            {
                ((View)contactUsername.getParent()).setVisibility(View.GONE);
            }
            else
            {
                contactUsername.setText("");
            }
        }

        first_name.setText(currentContact.getFirstName());
        last_name.setText(currentContact.getLastName());
        user_email_work.setText(currentContact.getWorkEmail());
        user_email_home.setText(currentContact.getHomeEmail());
        user_phone.setText(currentContact.getPhoneNumber());
    }
    
	/**
	 * Finds every view and applies the static look. Fields such as drawerlayout, profilePicture,
	 * toolbarMenuBtn, the menu buttons and shp are not declared in this class, so they come from
	 * uActivity.
	 */
	private void inicialiseUIComponents()
	{

        contactUsername =(EditText)findViewById(R.id.contact_username);
        first_name =(EditText)findViewById(R.id.first_name);
        last_name =(EditText)findViewById(R.id.last_name);
        user_email_work =(EditText)findViewById(R.id.user_email_work);
        user_email_home =(EditText)findViewById(R.id.user_email_home);
        user_phone =(EditText)findViewById(R.id.user_phone);
	        
        drawerlayout = (DrawerLayout) findViewById(R.id.DrawerLayout);
        
        phoneNumberLayout = (LinearLayout)findViewById(R.id.phoneNumberLayout);
        addNewContactLayout = (RelativeLayout)findViewById(R.id.addNewContactLayout);
        addNewContactBtn = (Button)findViewById(R.id.addNewContactBtn);
		
        // The title lives inside the toolbar, which is why onCreate assigns the toolbar before
        // calling this method.
        toolbartitle = (TextView)toolbar.findViewById(R.id.toolbar_title);
        toolbartitle.setText("Edit Contact");
        
        
        
        contactProfileFullPicture = (ImageView)findViewById(R.id.coverPicture);
        contactProfilePicture = (ImageView)findViewById(R.id.profile_photo_account);

        // The default avatar is drawn only when nothing is cached for this id. A cached picture is
        // drawn later by onCreate.
        if (!uUtilities.getContactThumbnails().containsKey(currentContact.getId()))
        {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.user1);
            bitmap = uUtilities.getCroppedBitmap(bitmap, 200);
            contactProfilePicture.setImageBitmap(bitmap);
        }

        /***  Set the right contact photo with the according background color for the status  ***/
        contactProfilePictureBorder =(RelativeLayout)findViewById(R.id.picture_border_account);
        // Colours the border by the contact's status text. A status that matches no case leaves
        // the border unchanged. A null status makes the String switch throw NullPointerException,
        // which the empty catch swallows.
        if(currentContact.getId() != -1)
        {
            try
            {
                switch (currentContact.getStatusName())
                {
                    case "Available":
                        contactProfilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_available);
                        break;
                    case "Away":
                        contactProfilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_away);
                        break;
                    case "Busy":
                        contactProfilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_busy);
                        break;
                }
            }
            catch(Exception e){}
        }
        else
        {
            // A new contact gets its own title, keeps the border hidden until a photo is chosen
            // (onActivityResult shows it again), and shows the add-button layout, which is the
            // only way to reach addNewContactRequest.
            toolbartitle.setText("New Contact");
            phoneNumberLayout.setBackgroundResource(R.drawable.layout_border_d7d7d7);
            contactProfilePictureBorder.setVisibility(View.INVISIBLE);
            addNewContactLayout.setVisibility(View.VISIBLE);
        }

        // This runs after the status switch, so a borderless background replaces any status colour
        // for contacts without a positive user id, new contacts included.
        if(currentContact.getUserId() <= 0)
            contactProfilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_noborder);

        

        // From here on the code fills the navigation drawer with the signed-in user's own picture
        // and status. The picture comes from uUtilities and the status from the "status_name"
        // preference, whose empty default matches no case.
        profilePicture = (ImageView)findViewById(R.id.profile_photo);
        profilePicture.setImageBitmap(uUtilities.getCroppedBitmap(uUtilities.getMyProfilePicture(), 200));
        profilePictureBorder = (RelativeLayout)findViewById(R.id.userMenuFoto);
        switch(shp.getString("status_name",""))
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
	  	}
        
        changeYourPhoto = (ImageView)findViewById(R.id.edit_account_photo);
        
        toolbarMenuBtn= (RelativeLayout) toolbar.findViewById(R.id.menu_toolbar_btn);
        toolbarBackBtn = (RelativeLayout) toolbar.findViewById(R.id.toolbar_back_btn);
        toolbarMenuArrowIV = (ImageView ) toolbar.findViewById(R.id.menu_arrow_toolbar_icon);
        
        // Adds the dimension to the current translation, so the shift is relative to wherever the
        // button already sits.
        toolbarMenuBtn.setTranslationX(toolbarMenuBtn.getTranslationX()+getResources().getDimension(R.dimen.toolbar_menu_button_move_dim));


        userMenuProfileBtn = (RelativeLayout)findViewById(R.id.profileMenuBtn);
        userMenuNameTV = (TextView)findViewById(R.id.userMenuNameTV);
        userMenuStatusTV = (TextView)findViewById(R.id.userMenuStatusTV);
        inboxMenuBtn = (RelativeLayout)findViewById(R.id.inboxMenuBtn);
        dialerMenuBtn = (RelativeLayout)findViewById(R.id.dialerMenuBtn);
        contactsBtn = (RelativeLayout)findViewById(R.id.contactsMenuBtn);
        composeBtn = (RelativeLayout)findViewById(R.id.composeMenuBtn);
        MyAccountBtn = (RelativeLayout)findViewById(R.id.myAccount);
        settingsBtn = (RelativeLayout)findViewById(R.id.settingsMenuBtn);
        faqsBtn = (RelativeLayout)findViewById(R.id.faqsMenuBtn);
        deleteinboxMenuitem =(RelativeLayout)findViewById(R.id.deleteMenuBtn);
        inviteFriendsBtn = (RelativeLayout)findViewById(R.id.inviteMenuBtn);
        
        ((TextView)findViewById(R.id.userMenuNameTV)).setText(shp.getString("first_name", "") + " " + shp.getString("last_name",""));
        ((TextView)findViewById(R.id.userMenuStatusTV)).setText((shp.getString("status_name","Error")));
 
	}
	
	/**
	 * The super call comes first so the inherited listeners are attached before the ones for this
	 * screen.
	 */
	@Override
	protected void putListenersToUIComponents()
	{
		super.putListenersToUIComponents();

        // Opens the picker. The result arrives later in onActivityResult, not here.
        changeYourPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showChooser();
            }
        });

        // The request is skipped only when all six fields equal the stored values exactly. Any
        // null getter makes equals throw, and the catch then sends the request anyway.
        addNewContactBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                try
                {
                    //if the entered values all match the current contact show a toast and dont make the request
                    if(currentContact.getContactUserName().equals(contactUsername.getText().toString())&&
                            currentContact.getFirstName().equals(first_name.getText().toString())&&
                            currentContact.getLastName().equals(last_name.getText().toString())&&
                            currentContact.getWorkEmail().equals(user_email_work.getText().toString())&&
                            currentContact.getHomeEmail().equals(user_email_home.getText().toString())&&
                            currentContact.getPhoneNumber().equals(user_phone.getText().toString()))
                    {
                        Toast.makeText(getApplicationContext(), "Please fill all the required fields!", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        new addNewContactRequest().executeOnExecutor(executor);
                    }
                }
                catch (Exception e)
                {
                    new addNewContactRequest().executeOnExecutor(executor);
                }

            }
        });



        toolbarBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Only existing contacts are checked for changes. Back on a new contact discards
                // the form without asking. A null field was shown as an empty text, so it is
                // compared as "".
                if(currentContact.getId() != -1)
                {
                    boolean isChanged = false;
                    if(!
                        (Objects.toString(currentContact.getFirstName(), "").equals(first_name.getText().toString())&&
                        Objects.toString(currentContact.getLastName(), "").equals(last_name.getText().toString())&&
                        Objects.toString(currentContact.getWorkEmail(), "").equals(user_email_work.getText().toString())&&
                        Objects.toString(currentContact.getHomeEmail(), "").equals(user_email_home.getText().toString())&&
                        Objects.toString(currentContact.getPhoneNumber(), "").equals(user_phone.getText().toString())))
                    {
                        isChanged = true;
                    }

                    // The username is compared only when the field is editable, that is, when the
                    // contact has no contact username. An empty stored custom name counts as
                    // changed only if the field holds non-blank text.
                    if(currentContact.getContactUserName() == null)
                    {
                        if(currentContact.getCustomUserName()==null)
                        {
                            if(!contactUsername.getText().toString().trim().equalsIgnoreCase(""))
                            {
                                isChanged = true;
                            }
                        }
                        else
                        {
                            if(!currentContact.getCustomUserName().equals(contactUsername.getText().toString()))
                            {
                                isChanged = true;
                            }
                        }
                    }

                    if(isChanged)
                    {

                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        //Yes button clicked
                                        if((user_phone.getText().toString().replace(" ","")).length() > 10 )
                                        {
                                            Toast.makeText(context, "Please Enter only 10 digit in number", Toast.LENGTH_LONG).show();
                                        }
                                        else
                                        {
                                            new updateContactInfo().executeOnExecutor(executor);
                                        }
                                        break;

                                    // Declining discards the edits and closes the screen.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //No button clicked
                                        finish();
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage("Do you really want to update this contact?").setPositiveButton("Yes", dialogClickListener)
                                .setNegativeButton("No", dialogClickListener).show();

                    }
                    else
                    {
                        // With nothing changed, back just closes the screen with no dialog.
                        finish();
                    }
                }
                else
                {

                    finish();
                }
            }
        });


	}


	/**
	 * Wraps a GET_CONTENT intent from FileUtils in a system chooser. If no app can handle it,
	 * ActivityNotFoundException is caught and the tap does nothing.
	 */
	private void showChooser() 
	{
		Intent target = FileUtils.createGetContentIntent();
		Intent intent = Intent.createChooser(target, getString(R.string.chooser_title));
		try 
		{
			startActivityForResult(intent, REQUEST_CODE);
		} 
		catch (ActivityNotFoundException e) 
		{}
	}

	/**
	 * Turns the picked content into a local file, a resized thumbnail file and cached bitmaps,
	 * then either uploads them (existing contact) or keeps them for the add request (new contact).
	 * Any exception inside the try is logged and stops the remaining steps.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) 
		{
		    case REQUEST_CODE:
		    	if(resultCode == RESULT_OK)
		    	{
			        if (data != null) 
			        {
			        	   // The streams are declared outside the try so the finally block can
			        	   // close them whichever step fails.
			        	   InputStream in = null;
						    OutputStream out = null;
		        	    Uri uri = data.getData();
						    
		        	    try 
		        	    {
		        	    		/* Get relevant information of the selected file */
		        	    		String path = FileUtils.getPath(this, uri), fileNameTemp = null, fileExtensionTemp = null;
		        	    		File file = null, fileThumbnail = null;
		        	    		String mimeType = null, fileName = null;
		        	    		String[] tempArray;
			        	   		// A non-null path means FileUtils resolved the uri to a real file.
			        	   		// Otherwise the content is read through the content resolver.
			        	   		if (path != null)
			        	   		{
			        	    		file = new File(path);
			        	    		FileUtils.getExtension(path);
			        	    		mimeType = FileUtils.getMimeType(context, uri);
			       	                fileName = file.getName();
			       	                // The first two dot-separated parts are used as base name and
			       	                // extension, so "IMG_1.jpg" gives "IMG_1" and "jpg".
			       	                tempArray = fileName.split("\\.");
			       	                fileNameTemp = tempArray[0];
			       	                fileExtensionTemp = tempArray[1];
			        		    }
			        		    else
			        		    {
			        		    		// Without a path, the display name is read from the first
			        		    		// row of the query, and the bytes are copied into a temp
			        		    		// file in 1024-byte chunks. This gives the later decode
			        		    		// and upload steps a real file path.
			        		    		Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
			        		    		int nameIndex = returnCursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
			        		    		returnCursor.moveToFirst();
			        		    		mimeType = getContentResolver().getType(uri);
			        		    		fileName = returnCursor.getString(nameIndex);
			       	        			tempArray = fileName.split("\\.");
			       	                fileNameTemp = tempArray[0];
			       	                fileExtensionTemp = tempArray[1];
			        		    		file = File.createTempFile(tempArray[0], tempArray[1]);
						                // The temp file is deleted when the virtual machine exits,
						                // not when the activity ends.
						                file.deleteOnExit();
									in = getContentResolver().openInputStream(uri);
						                out = new FileOutputStream(file);
						                int read;
						                byte[] buffers = new byte[1024];
						                // read returns -1 at end of stream, which ends the copy.
						                while ((read = in.read(buffers)) != -1) 
						                	out.write(buffers, 0, read);
						            }
						    
							/* Get a thumbnail */
					    		Bitmap fullImage = null, thumbnail = null;
					    		
			            		// Only types whose part before "/" is "image" get a thumbnail. For
			            		// anything else thumbnail stays null and no thumbnail file is
			            		// written.
			            		if((mimeType.split("/"))[0].equalsIgnoreCase("image"))
			            		{	
			            			// Content uris are decoded in full. File paths first try
			            			// FileUtils.getThumbnail and decode the whole file only if
			            			// that returns null. Every branch ends in getResizedBitmap at
			            			// width 500.
			            			if(path==null)
			            			{
			            				fullImage = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
				    		        		thumbnail = getResizedBitmap(fullImage, 500);
			            			}
			            			else
			            			{
					            		thumbnail = FileUtils.getThumbnail(getApplicationContext(), uri);
					    		        	if(thumbnail==null)
					    		        	{
					    		        		fullImage = BitmapFactory.decodeFile(path);
					    		        		thumbnail = getResizedBitmap(fullImage, 500);
					    		        	}
					    		        	else
					    		        	{
					    		        		thumbnail = getResizedBitmap(thumbnail, 500);
					    		        	}
			            			}
			            		}
					    	
							if(thumbnail!=null)
							{
								// The thumbnail is always JPEG-encoded at quality 100, but the
								// temp file takes the original extension, e.g. "IMG_1_thumbnail"
								// with ".jpg".
								fileThumbnail = File.createTempFile((fileNameTemp + "_thumbnail"), ("." + fileExtensionTemp));
								fileThumbnail.deleteOnExit();
								OutputStream outputThumbnail = new FileOutputStream(fileThumbnail);
				                thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, outputThumbnail);
				                outputThumbnail.close();
							}
				                
							// The map is updated before display because the next lines read the
							// bitmap back from it. Later visits to this contact then skip the
							// download in onCreate.
							ContactThumbnail tempContactThumbnail = new ContactThumbnail();
							
							tempContactThumbnail.setContactId(currentContact.getId());
							tempContactThumbnail.setThumbnail(thumbnail);
				                
							uUtilities.addContactThumbnail(currentContact.getId(), tempContactThumbnail);
							
							// The stored bitmap is the 500-wide thumbnail, so this crops it to the
							// 200 avatar size, and the same bitmap is blurred for the cover.
							Bitmap tempBitmap = uUtilities.getCroppedBitmap(uUtilities.getContactThumbnails().get(currentContact.getId()).getThumbnail(), 200);
		                contactProfilePicture.setImageBitmap(tempBitmap);
		                uUtilities.setBlurredBackground(getApplicationContext(),uUtilities.getContactThumbnails().get(currentContact.getId()).getThumbnail(),contactProfileFullPicture );
				                
		                // Kept so addNewContactRequest can upload the photo together with the
		                // contact.
		                currentFile = file;
		                currentThumbnail = fileThumbnail;
		                currentFileName = fileName;
		                
		                if(currentContact.getId() != -1)
							{
				                // The arguments map to params[0..3] of
				                // changeContactPictureRequest: file path, file name, thumbnail
				                // path and thumbnail name, with fileName used for both names.
				                new changeContactPictureRequest().executeOnExecutor(executor, file.getPath(), fileName, fileThumbnail.getPath(), fileName);
							}
							else
							{
								// For a new contact the cover is blurred here from the full file,
								// replacing the background set just above.
								Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
					        	
						  		RenderScript renderScript = RenderScript.create(context);
						  		Allocation input = Allocation.createFromBitmap(renderScript,bitmap,Allocation.MipmapControl.MIPMAP_NONE,Allocation.USAGE_SCRIPT);
						  		Allocation output = Allocation.createTyped(renderScript, input.getType());
						  		// ScriptIntrinsicBlur works on U8_4 (four 8-bit channels), and 25
						  		// is the largest radius it accepts.
						  		ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));

						  		script.setRadius(25.0f);
						  		script.setInput(input);
						  		script.forEach(output);

						  		// The blurred result is copied back into the decoded bitmap. The
						  		// allocations are then destroyed to release their RenderScript
						  		// memory.
						  		output.copyTo(bitmap);
						  		input.destroy();
						  		output.destroy();
						  		script.destroy();
						  		contactProfileFullPicture.setImageBitmap(bitmap);
						  		
						        	// The avatar is read back from the JPEG thumbnail file written
						        	// above and cropped to 200.
						        	bitmap = BitmapFactory.decodeFile(fileThumbnail.getPath());
						        
						        bitmap = uUtilities.getCroppedBitmap(bitmap, 200);
						  		contactProfilePicture.setImageBitmap(bitmap);

								ContactThumbnail contactThumbnail = new ContactThumbnail();
								uUtilities.addContactThumbnail(currentContact.getId(), contactThumbnail);
						        
						  		// The border hidden for new contacts in inicialiseUIComponents is
						  		// shown again, without a status colour.
						  		contactProfilePictureBorder.setVisibility(View.VISIBLE);
			                contactProfilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_noborder);
							}
							
			        	    } 
			        	    catch (Exception e) 
			        	    {
			        	      Log.e("FileSelectorTestActivity", "File select error", e);
			        	    } 
			        	    finally 
			        	    {
							// The streams are only non-null on the content-uri path. Each is
							// closed on its own, so a failure closing one still lets the other
							// close.
							if (in != null) 
							{
								try 
								{
									in.close();
								} 
								catch (IOException e) 
								{
									e.printStackTrace();
								}
							}
							if (out != null) 
							{
								try 
								{
									out.close();
								} 
								catch (IOException e) 
								{
									e.printStackTrace();
								}
							}
			        	    }

			        }
		    	}
        }
    }



    /**
     * Scales to newWidth while keeping the aspect ratio. The height is newWidth divided by
     * width/height, truncated. For example, 1000×750 gives a ratio of 1.333 and a height of
     * (int)(500/1.333) = 375. ThumbnailUtils.extractThumbnail then scales and centre-crops to
     * exactly that size, smaller or larger than the source.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newWidth)
    {
    		float width = (float) bm.getWidth();
    		float height = (float) bm.getHeight();

        float aspectRatio = width / height;
        int newHeight = (int) (newWidth / aspectRatio);

        return ThumbnailUtils.extractThumbnail(bm, newWidth, newHeight);
    }


    /**
     * Downloads the contact's preview picture, shows it as the avatar and caches it. The username
     * is read in onPreExecute on the UI thread. An IOException leaves bytesReceived null, which
     * falls back to the default avatar without a toast. Bytes that fail to decode also fall back,
     * but with a toast.
     */
    private class getContactThumbnailRequest extends AsyncTask<Void, Void, String>
	{
    		byte [] bytesReceived = null;
    		Bitmap bitmap;
    		ClearRestAPI api;
    		
    		String currentUser;
    		
    	    @Override
    	    protected void onPreExecute()
    	    {
    	    		api = new ClearRestAPI();
    	    		currentUser = shp.getString("username", "");
    	        super.onPreExecute();
    	    }
    	    
		protected String doInBackground(Void... params) 
	    {
	       try
	       {
	    	  	   // The path has the form /users/{username}/contacts/{id}/picture/preview.
	    	  	   bytesReceived = api.downloadFile("/users/" + currentUser + "/contacts/" + currentContact.getId() + "/picture/preview", null, null);
	       } 
	       catch (IOException e)
	       {
	         // Log exception
	         e.printStackTrace();
	       }
	       return null;
	     }
	     
	 	 @Override
	 	 protected void onPostExecute(String result)
	 	 {
	 		 if(bytesReceived != null)
	 		 {
		 		BitmapFactory.Options options = new BitmapFactory.Options();
		 		bitmap = BitmapFactory.decodeByteArray(bytesReceived, 0, bytesReceived.length, options);
		 		// The raw bytes are released once decoded, since only the bitmap is kept.
		 		bytesReceived = null;
		 		if(bitmap == null)
		 		{
			    		bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.user1);
			    		Toast.makeText(getApplicationContext(), "Something went wrong while loading the contact photo.", Toast.LENGTH_SHORT).show();
		 		}
	 		 }
	 		 else
	 		 {
	 			 bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.user1);
	 		 }
	 		 
	 		 // Every outcome, the default avatar included, is cropped to 200 and cached under the
	 		 // contact id. A failed download is therefore not retried on the next visit.
	 		 bitmap = uUtilities.getCroppedBitmap(bitmap, 200);

		     ContactThumbnail tempContactThumbnail = new ContactThumbnail();
		     
		     tempContactThumbnail.setContactId(currentContact.getId());
		     tempContactThumbnail.setThumbnail(bitmap);
		     
			 uUtilities.addContactThumbnail(currentContact.getId(), tempContactThumbnail);

		     contactProfilePicture.setImageBitmap(bitmap);
		     
	 	     super.onPostExecute(result);
	 	 }
    }
    
	/**
	 * Downloads the contact's full picture only to blur it into the cover image. Unlike the
	 * preview task, it caches nothing.
	 */
	private class getContactFullPictureRequest extends AsyncTask<Void, Void, String>
	{
		byte [] bytesReceived = null;				// bytesReceived received from the server
		Bitmap bitmap;
		ClearRestAPI api;
		
		String currentUser;
		
	    @Override
	    protected void onPreExecute()
	    {
	    		api = new ClearRestAPI();
	    		currentUser = shp.getString("username", "");
	        super.onPreExecute();
	    }
	    
		protected String doInBackground(Void... params) 
	    {
	       try
	       {
	    	   	   // Same path as the preview task, ending in /picture/download instead.
	    	   	   bytesReceived = api.downloadFile("/users/" + currentUser + "/contacts/" + currentContact.getId() + "/picture/download", null, null);
	       } 
	       catch (IOException e)
	       {
	         // Log exception
	         e.printStackTrace();
	       }
	       return null;
	     }
	     
		 @Override
		 @SuppressLint("NewApi")
		 protected void onPostExecute(String result) 
		 {
		 	if (bytesReceived != null)
		 	{
		 		BitmapFactory.Options options = new BitmapFactory.Options();
		 		bitmap = BitmapFactory.decodeByteArray(bytesReceived, 0, bytesReceived.length, options);
		 		bytesReceived = null;
		 		if(bitmap == null)
		 		{
			    		bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.user1);
			    		Toast.makeText(getApplicationContext(), "Something went wrong while loading the contact photo.", Toast.LENGTH_SHORT).show();
		 		}
		 	}
		 	else
		 	{
		 		bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.user1);
		 	}
		 	
	 		// The default avatar is blurred too when the download or decode fails, so the cover is
	 		// always filled.
	 		uUtilities.setBlurredBackground(getApplicationContext(), bitmap, contactProfileFullPicture);
	 		
		    super.onPostExecute(result);
		 }
     }


    /**
     * Uploads a new photo and thumbnail for an existing contact. The four string parameters are
     * the file path, file name, thumbnail path and thumbnail name, in that order.
     */
    private class changeContactPictureRequest extends AsyncTask<String, Void, String>
    {
        ChangeContactProfilePictureResponse changedPicture;
        ClearHttpResponse clearHttpResponse;
        ClearRestAPI api;

        String currentUser;

        @Override
        protected void onPreExecute()
        {
            api = new ClearRestAPI();
            currentUser = shp.getString("username", "");
            super.onPreExecute();
        }

        protected String doInBackground(String... params)
        {
            try
            {
                // "CONTACT" is passed as the last argument, along with the contact's picture path.
                clearHttpResponse = api.changeProfilePicture("/users/" + currentUser + "/contacts/" + currentContact.getId() + "/picture", params[0], params[1], params[2], params[3], "CONTACT");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // The response stays null when the upload threw, which shows the error below.
            if(clearHttpResponse != null && clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode() == 200)
            {
                changedPicture = (ChangeContactProfilePictureResponse)clearHttpResponse.getContent();
                // Server error codes 0 and any code not listed show nothing. Code 1 also closes
                // the screen, and the others only show a toast.
                switch(changedPicture.getErrorCode())
                {
                    case 0:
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
            }
            else
            {
                Toast.makeText(context, "An error occured while changing your profile picture. Please try again.", Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }
    }


    /**
     * Sends the edited form as a PUT for the current contact, then reopens ProfileActivity on
     * success. The Contact is built in onPreExecute because it reads the EditTexts, which must
     * happen on the UI thread.
     */
    private class updateContactInfo extends AsyncTask<Integer, Void, String>
    {
        Contact updatedContact;
        ClearRestAPI api;

        ClearHttpResponse clearHttpResponse;
        @Override
        protected void onPreExecute()
        {

            updatedContact = new Contact();

            updatedContact.setUserName(shp.getString("username",""));

            // A linked contact keeps its stored contact username. Otherwise the field text is sent
            // as the custom name, even if it is empty.
            if(currentContact.getContactUserName() == null)
                updatedContact.setCustomUserName(contactUsername.getText().toString());
            else
                updatedContact.setContactUserName(currentContact.getContactUserName());

            updatedContact.setFirstName(first_name.getText().toString());
            updatedContact.setLastName(last_name.getText().toString());
            updatedContact.setWorkEmail(user_email_work.getText().toString());
            updatedContact.setHomeEmail(user_email_home.getText().toString());

            String formatedNumber = user_phone.getText().toString();
            formatedNumber = formatedNumber.replace(" ","");
            //Keep only the last 10 digits, dropping any country code
            String numericNumber ;
            try
            {
                // Only the last 10 characters are kept, so "+1 555 123 4567" becomes
                // "+15551234567" and then "5551234567". A shorter string gives a negative index,
                // and the catch then keeps it whole, so "555 1234" is sent as "5551234".
                numericNumber = formatedNumber.substring(formatedNumber.length() - 10);
            }
            catch(Exception e)
            {
                numericNumber = formatedNumber;
            }
            updatedContact.setPhoneNumber(numericNumber);
            // The status is not editable here and is sent back unchanged.
            updatedContact.setStatusName(currentContact.getStatusName());

            api = new ClearRestAPI();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params)
        {
            // Runs off the UI thread. The path is /users/{username}/contacts/{id}, and the body is
            // parsed as UpdateContactResponse.
            clearHttpResponse = api.put("/users/"+shp.getString("username","")+"/contacts/"+currentContact.getId(), updatedContact, null, UpdateContactResponse.class);
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {


            // When the transport check fails, no toast is shown and the screen stays open.
            if (clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode() == 200)
            {
                UpdateContactResponse updateContactResponse = ((UpdateContactResponse) clearHttpResponse.getContent());
                Intent intent;
                if (updateContactResponse != null)
                {
                    switch (updateContactResponse.getErrorCode())
                    {
                        case 0:
                            Toast.makeText(context, "The contact was updated successfuly.", Toast.LENGTH_LONG).show();
                            if(ProfileActivity.thisActivity!=null)
                                ProfileActivity.thisActivity.finish();
                            // Only the id is handed to the new ProfileActivity, and it is read
                            // before currentContact is set to null two lines later. Any open
                            // ProfileActivity is finished first.
                            intent = new Intent(context, ProfileActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ProfileActivity.currentContact = new Contact();
                            ProfileActivity.currentContact.setId(currentContact.getId());


                            // Refreshes the contact list in the background so other screens see
                            // the update.
                            new uAsyncTasks.GetListOfContacts().executeOnExecutor(executor);
                            currentContact = null;
                            startActivity(intent);
                            finish();
                            break;
                        case 1:
                            Toast.makeText(context, "An error occured while updating the contact. Please make sure that the contact is valid.", Toast.LENGTH_LONG).show();
                            break;
                        case 2:
                            Toast.makeText(context, "An error occured while updating the contact. Please make sure that the 'First Name' is filled.", Toast.LENGTH_LONG).show();
                            break;
                        case 3:
                            Toast.makeText(context, "An error occured while updating the contact. Please make sure that the 'Last Name' is filled.", Toast.LENGTH_LONG).show();
                            break;
                        case 4:
                            Toast.makeText(context, "An error occured while updating the contact. Please try again.", Toast.LENGTH_LONG).show();
                            break;
                        case 5:
                            Toast.makeText(context, "An error occured while updating the contact. Please try again.", Toast.LENGTH_LONG).show();
                            break;
                    }
                }
                else
                    Toast.makeText(context, "An error occured while updating the contact. Please try again.", Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }
    }


    /**
     * Creates a contact from the form, with the chosen photo when there is one, and opens
     * ProfileActivity on the server's new contact. The home email field is sent as the personal
     * email.
     */
    private class addNewContactRequest extends AsyncTask<Integer, Void, String>
    {
        AddContact contactToBeAdded;
        ClearRestAPI api;

        ClearHttpResponse clearHttpResponse;
        @Override
        protected void onPreExecute()
        {

            contactToBeAdded = new AddContact();

            contactToBeAdded.setUserName(contactUsername.getText().toString());
            contactToBeAdded.setFirstName(first_name.getText().toString());
            contactToBeAdded.setLastName(last_name.getText().toString());
            contactToBeAdded.setWorkEmail(user_email_work.getText().toString());
            contactToBeAdded.setPersonalEmail(user_email_home.getText().toString());

            // Spaces are removed before the trim, as in updateContactInfo, so "+1 555 123 4567"
            // becomes "5551234567".
            String formatedNumber = user_phone.getText().toString().replace(" ","");
            //Keep only the last 10 characters, dropping any country code
            String numericNumber ;
            try
            {
                numericNumber = formatedNumber.substring(formatedNumber.length() - 10);
            }
            catch(Exception e)
            {
                numericNumber = formatedNumber;
            }
            contactToBeAdded.setPhoneNumber(numericNumber);

            api = new ClearRestAPI();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params)
        {
            // currentFile is set only after a photo was picked in onActivityResult. Without one,
            // the same call is made with all four photo arguments null.
            if(currentFile!=null)
            {
                clearHttpResponse = api.addContactWithPhoto("/users/" + shp.getString("username", "") + "/contacts/", contactToBeAdded,
                        currentFile.getPath(), currentFileName, currentThumbnail.getPath(), currentFileName);
            }
            else
            {
                clearHttpResponse = api.addContactWithPhoto("/users/" + shp.getString("username", "") + "/contacts/", contactToBeAdded, null, null, null, null);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {


            // Transport failures and a missing response body both end in the same generic toast.
            // Only error code 0 leaves the screen.
            if (clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode() == 200)
            {
                AddContactResponse addedContactResponse = ((AddContactResponse) clearHttpResponse.getContent());
                Intent intent;
                if (addedContactResponse != null)
                {
                    switch (addedContactResponse.getErrorCode())
                    {
                        case 0:

                            Toast.makeText(context, "The contact was added successfuly.", Toast.LENGTH_LONG).show();
                            if(ProfileActivity.thisActivity!=null)
                                ProfileActivity.thisActivity.finish();
                            intent = new Intent(context, ProfileActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            new uAsyncTasks.GetListOfContacts().executeOnExecutor(executor);

                            // ProfileActivity receives the Contact returned by the server, not the
                            // form data.
                            ProfileActivity.currentContact = addedContactResponse.getNewContact();
                            currentContact = null;
                            startActivity(intent);
                            finish();
                            break;
                        case 1:
                            Toast.makeText(context, "An error occured while adding the contact. Please make sure that you are a valid user.", Toast.LENGTH_LONG).show();
                            break;
                        case 2:
                            Toast.makeText(context, "An error occured while adding the contact. Please make sure that the 'First Name' is filled.", Toast.LENGTH_LONG).show();
                            break;
                        case 3:
                            Toast.makeText(context, "An error occured while adding the contact. Please make sure that the 'Last Name' is filled.", Toast.LENGTH_LONG).show();
                            break;
                        case 4:
                            Toast.makeText(context, "An error occured while adding the contact. You cannot add yourself as a contact.", Toast.LENGTH_LONG).show();
                            break;
                        case 5:
                            Toast.makeText(context, "An error occured while adding the contact. This user has blocked you.", Toast.LENGTH_LONG).show();
                            break;
                        case 6:
                            Toast.makeText(context, "An error occured while adding the contact. This user is already in your contact list.", Toast.LENGTH_LONG).show();
                            break;
                        case 7:
                            Toast.makeText(context, "An error occured while adding the contact. This user is already in your contact list.", Toast.LENGTH_LONG).show();
                            break;
                        case 8:
                            Toast.makeText(context, "An error occured while adding the contact. Please try again", Toast.LENGTH_LONG).show();
                            break;
                    }
                }
                else
                    Toast.makeText(context, "An error occured while adding the contact. Please try again.", Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(context, "An error occured while adding the contact. Please try again.", Toast.LENGTH_LONG).show();
            super.onPostExecute(result);
        }
    }
}
