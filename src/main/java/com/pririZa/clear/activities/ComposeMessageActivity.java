/*
 * Runs a compose screen where the user picks recipients from an alphabet-indexed, filterable
 * contact list, or types a username or phone number, writes text, and may add one attachment and a
 * self-delete timer. The send button's handler picks one of three background tasks:
 * SendMessageAsync for text to usernames, sendFileMessage for attachments, and sendSms for phone
 * numbers. With two or more recipients, the first two tasks create a group and then hand off to
 * SendMessageToGroupChat. The activity, the list adapter and the tasks share static state: the
 * contact lists, the selection, the message box, the executor, hasUploadFiles and timerSet. The
 * first successful send opens ChatActivity and finishes this screen.
 */
package com.pririZa.clear.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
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
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pririZa.clear.AbstractClasses.MenuActivity;
import com.pririZa.clear.R;
import com.pririZa.clear.Fragments.ChatFragment;
import com.pririZa.clear.HelperClasses.MessageView;
import com.pririZa.clear.HelperClasses.SecurityHelper;
import com.pririZa.clear.encryption.AesUtils;
import com.pririZa.clear.uUtilities.uFileUtilities;
import com.pririZa.clear.uUtilities.uUtilities;
import com.pririZa.clear.viewHolders.ContactsViewHolder;
import com.google.gson.Gson;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;
import net.galvilin.clear.AndroidRestClient.ClearRestAPI;
import net.galvilin.clear.AndroidRestClient.Models.Contact;
import net.galvilin.clear.AndroidRestClient.Models.ContactCustom;
import net.galvilin.clear.AndroidRestClient.Models.CreateGroupResponse;
import net.galvilin.clear.AndroidRestClient.Models.GetPlanUsageResponse;
import net.galvilin.clear.AndroidRestClient.Models.Media;
import net.galvilin.clear.AndroidRestClient.Models.NewGroup;
import net.galvilin.clear.AndroidRestClient.Models.NewGroupMessage;
import net.galvilin.clear.AndroidRestClient.Models.NewParticipant;
import net.galvilin.clear.AndroidRestClient.Models.SendMessage;
import net.galvilin.clear.AndroidRestClient.Models.SendMessageResponse;
import net.galvilin.clear.AndroidRestClient.Models.SendMessageToGroupResponse;
import net.galvilin.clear.AndroidRestClient.Models.SendSmsMessageResponse;
import net.galvilin.clear.AndroidRestClient.Models.SmsMessage;

/**
 * Fields such as drawerlayout, shp, shpeditor, dontShowAgain, backBtn and the drawer menu buttons
 * are assigned in this class but inherited rather than declared here. The static members exist so
 * that the static adapter and the static sendSms task can reach the running screen's views and
 * lists.
 */
public class ComposeMessageActivity extends MenuActivity{

	private String TAG="ComposeMessageActivity";
    /**
     * Reference to the running instance. Static code such as sendSms.onPostExecute uses it to
     * start ChatActivity and then finish this screen. Dialog callbacks use it as the dialog or
     * toast context.
     */
    static Activity thisActivity;
    /**
     * Set to true just before an SMS is sent to a contact picked from the list, or to the fallback
     * for an unknown username. sendSms.onPostExecute reads it to put the cleaned number into the
     * chat's participant instead of the search text, then clears it.
     */
    static boolean fromList = false;
	/**
	 * Maps a lower-cased first letter to the list position of the first contact with that letter.
	 * getIndexList fills it, and the side index reads it to scroll the list to that letter.
	 */
	static Map<String,Integer> mapIndex;
	/**
	 * Maps a lower-cased first letter to the length of that letter's run of contacts. The adapter
	 * shows this count in each section header, so the map must be filled before the adapter draws
	 * any row.
	 */
	static Map<String,Integer> contactTotalIndex;
	static ListView contactList;
	/**
	 * Static so that the static tasks and callbacks read the message text at send time rather than
	 * a copy taken earlier.
	 */
	static EditText messageContainerET;
	/**
	 * The full contact list, rebuilt by getContacts. Filtering reads from it but never changes it.
	 */
	private static List<ContactCustom> ListOfContacts;
	/**
	 * The list the current adapter shows. onItemClick indexes it by row position, so it must be
	 * replaced whenever the adapter is replaced.
	 */
	private static List<ContactCustom> filteredListOfContacts;
	/**
	 * The chosen recipients. Its size decides between the direct-message path (one recipient) and
	 * the group path (two or more). Items are the same objects as those in the contact list, so
	 * their selected flag matches what the rows show.
	 */
	private static List<ContactCustom> selectedListOfContacts;
	/**
	 * Serves both as the filter keyword and, when no contact is selected, as the typed recipient:
	 * a username, or a phone number when it parses as a number.
	 */
	private static EditText searchEditorText;
	NestedScrollView sideIndexScroll;
	LinearLayout searchContainer;
	Button sendMessageBtn;
	RelativeLayout btnSetTimer;
	LinearLayout attachButton;
	/**
	 * Shared pool that runs the send and usage tasks. It is obtained once in onCreate, so the
	 * tasks started from dialogs and retries use the same pool.
	 */
	private static ThreadPoolExecutor executor;
	/**
	 * True once uploadedMedia holds an attachment. While it is true, the send button takes the
	 * media path and the attach button does nothing.
	 */
	private static boolean hasUploadFiles;

	/**
	 * The pending attachment: name, path, MIME type (stored in the extension field), file and
	 * preview thumbnail. It is filled by a share intent or by onActivityResult.
	 */
	private Media uploadedMedia;
	/**
	 * Replaced by a new adapter each time the list is filtered or reloaded, rather than updated in
	 * place.
	 */
	public static ContactListAdapter actualContactList;
	private TextView toolbarTitle;
	TextView attachmentFileName;
	Toolbar toolbar;
	/**
	 * Application context, stored statically so that static helpers and sendSms can make toasts
	 * and decode resources without an activity.
	 */
	static Context context;
	/**
	 * Filled in onResume from the "customUsername" extra. When it is set, the search field is
	 * pre-filled with it.
	 */
	public static String customUsername = "";
	
	private float menuX=0;
	
	public static ProgressBar loading;

    /**
     * Filled by getUsageInfo. It stays 0 until the usage reply arrives, so an SMS attempt before
     * then takes the no-messages branch. Being static, it keeps the last value across screens in
     * the same process.
     */
    static int messagesRemaining;
    static int messagesTotal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order of the calls below matters. Lists and views must exist before the listeners
		// are attached; handleSharedInformation writes into the message box and attachment label;
		// getContacts needs contactList and loading to be bound.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_compose_message);

        //Init Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
	    toolbar.setContentInsetsAbsolute(0,0);
	    setSupportActionBar(toolbar);
	    
	  //init select list
	  		ListOfContacts = new ArrayList<ContactCustom>();
	  		filteredListOfContacts = new ArrayList<ContactCustom>();
	  		selectedListOfContacts = new ArrayList<ContactCustom>();

	  		context = this.getApplicationContext();
	  		searchEditorText = (EditText) this.findViewById(R.id.compose_message_search_contactsET);
	  		// An empty adapter is kept until getContacts builds the real one.
	  		actualContactList = new ContactListAdapter(getApplicationContext(),new ArrayList<ContactCustom>());
	  		hasUploadFiles = false;
	  		thisActivity=this;
            searchEditorText.requestFocus();
            inicialiseUIComponents();
            putListenersToUIComponents();
        // Any failure while reading shared content is swallowed, so the screen still opens,
        // without the pre-filled text or attachment.
        try {
            handleSharedInformation();
        }catch (Exception e){

        }
	  		displayIndex();
	  	    executor = uUtilities.getPoolExecutor();
            // Fetched in the background. Its result only changes messagesRemaining and
            // messagesTotal, which the SMS branch of the send button checks.
            new getUsageInfo().executeOnExecutor(executor);

        try{
	  	// If loading contacts throws, the error is logged and the spinner is hidden, so the screen
	  	// stays usable with an empty list.
	  	getContacts();
        }catch(Exception e){Log.e(TAG,"Error retrieving user contacts ",e); loading.setVisibility(View.GONE);}


	}

    /**
     * Handles only ACTION_SEND with a MIME type. Plain text pre-fills the message box. Any other
     * type is taken as a file stream and turned into the pending attachment. The preview is chosen
     * by the intent's type prefix: images are scaled to width 500, video gets a MINI_KIND frame,
     * and audio gets the play-triangle drawable. Other types get no thumbnail but are still
     * attached.
     */
    private void handleSharedInformation(){
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        Bitmap thumbnail=null;
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                String txt= intent.getStringExtra(Intent.EXTRA_TEXT);
                if(txt!=null) {
                    messageContainerET.setText(txt);
                }
            } else {
                Uri uri=(Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if(uri!=null) {
                    // Resolves the content or file URI to a filesystem path, so the file can be
                    // checked and uploaded from disk.
                    String path= FileUtils.getPath(this,uri);
                    File file=new File(path);
                    // Shared files that resolve into this app's own data directory are refused,
                    // and the screen opens with no attachment.
                    if (isInsideAppDataDir(file)) {
                        return;
                    }
                    // The MIME type comes from the URI, not from the intent's type, and is stored
                    // as the media extension. The send tasks later pass it to the upload call.
                    String mimeType=FileUtils.getMimeType(context,uri);
                    String name=file.getName();

                    uploadedMedia = new Media();
                    uploadedMedia.setName(name);
                    uploadedMedia.setPath(path);
                    uploadedMedia.setExtension(mimeType);
                    uploadedMedia.setFile(file);

                    if (type.startsWith("image/")) {
                        try {
                            thumbnail = uUtilities.getResizedBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(file)), 500);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }else if (type.startsWith("video/")) {
                        thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
                    }else if (type.startsWith("audio/")){
                        thumbnail = BitmapFactory.decodeResource(context.getResources(),R.drawable.play_video_triangle);
                    }

                    uploadedMedia.setThumbnail(thumbnail);
                    attachmentFileName.setText(name);
                    // From here on, the send button takes the media path and the attach dialog is
                    // blocked.
                    hasUploadFiles=true;

                }
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test. Example: with dataDir "/data/user/0/pkg", "/data/user/0/pkg/files/a.txt" starts with
     * "/data/user/0/pkg/" and is inside, while "/data/user/0/pkg2/a" is not, because the separator
     * is part of the prefix.
     */
    private boolean isInsideAppDataDir(File file) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // If either path cannot be resolved, the file counts as inside, so both callers refuse
            // it.
            return true;
        }
    }


    /**
     * Wraps each contact from uUtilities.getContactList in a ContactCustom (which carries the
     * selection flag), builds the letter maps and shows the full list. When that list is null and
     * there is no connection, the user is told to check the internet. The spinner is hidden in
     * both cases.
     */
    public static void getContacts(){
		ListOfContacts = new ArrayList<ContactCustom>();
		filteredListOfContacts = new ArrayList<ContactCustom>();
		if(uUtilities.getContactList()!=null) {
			for(int i=0;i<uUtilities.getContactList().size();i++){	
				ContactCustom tempCustom = new ContactCustom(uUtilities.getContactList().get(i));
				ListOfContacts.add(tempCustom);
			}
			// Must run before the adapter is set, because getView reads contactTotalIndex for its
			// section headers.
			getIndexList();
			// The filtered list shares the full list object, so row positions in onItemClick match
			// contacts directly until a filter is typed.
			filteredListOfContacts =ListOfContacts;
			actualContactList = new ContactListAdapter(context, ListOfContacts);
			contactList.setAdapter(actualContactList);
		}
		else{
			if(!uUtilities.isInternetAvailable()){
	 			Toast.makeText(thisActivity, "Please check your internet connection", Toast.LENGTH_SHORT).show();
	 		}
		}
		loading.setVisibility(View.GONE);
	}



    @Override
    protected void onResume() {
        super.onResume();
        // Reads the extras each time the screen resumes. getString with a "" default returns ""
        // when the key is missing.
        if(getIntent()!=null && getIntent().getExtras()!=null && getIntent().getExtras().getString("customUsername", "")!=null) {
            this.customUsername = getIntent().getExtras().getString("customUsername", "");
            if (this.customUsername != "") {
                // Setting this text fires the search TextWatcher, so the list is filtered by the
                // custom username.
                searchEditorText.setText(customUsername);
                messageContainerET.setText("I am busy for the moment, please call me later...");
            }
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        
        // The Handler posts to the main thread, so closing the drawer runs there one second after
        // the screen pauses. A user who returns finds the drawer shut.
        final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		  @Override
		  public void run() {
			drawerlayout.closeDrawers();
		  }
		}, 1000);
    }
	
	/**
	 * Builds 27 side-index labels: "#" and then a–z, shown in upper case. A tap looks up the
	 * lower-cased label in mapIndex and scrolls the list there. A letter with no contacts gives a
	 * null lookup, and unboxing it throws; the exception is caught and printed, so the tap does
	 * nothing. "#" only matches contacts whose first name starts with "#".
	 */
	private void displayIndex() {
		TextView textView;
		char[] indexList = "#abcdefghijklmnopqrstuvwxyz".toCharArray();
		LinearLayout indexLayout = (LinearLayout) findViewById(R.id.side_index);
		for (char index : indexList) {
			textView = (TextView) getLayoutInflater().inflate(
					R.layout.side_index_item, null);
			// Label size is fixed at 15 scale-independent pixels, so it follows the user's font
			// scale.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			textView.setText(("" + index).toUpperCase());
			textView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					TextView selectedIndex = (TextView) view;
					try{
					contactList.setSelection(mapIndex.get(selectedIndex.getText().toString().toLowerCase()));
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
			indexLayout.addView(textView);
		}
	}
	
	/**
	 * Groups contacts by the lower-cased first character of the first name. An empty first name
	 * is filed under " ", as the first row's header reads it. Run counts assume the list is sorted
	 * by that character; if a letter reappears after another letter, the later run's count
	 * replaces the earlier one.
	 */
	private static void getIndexList() {
		mapIndex = new LinkedHashMap<String, Integer>();
		contactTotalIndex = new LinkedHashMap<String, Integer>();
		// Counts the contacts in the current run. It resets to 0 each time a run closes.
		int indexCounter=0;
		for (int i = 0; i < ListOfContacts.size(); i++) {
			indexCounter++;
			String contactFirstName=ListOfContacts.get(i).getFirstName();
			// The appended space keeps substring(0, 1) from throwing on an empty first name.
			// Example: Anna, Adam, Bob gives mapIndex {a:0, b:2}.
			String index = (contactFirstName + " ").substring(0, 1).toLowerCase();
			// Only the first position seen for a letter is kept, so a side-index tap lands at the
			// top of that letter's section.
			if (mapIndex.get(index) == null)
				mapIndex.put(index, i);

			 // A run closes when the next contact's first letter differs. Trace for Anna, Adam,
			 // Bob: i=0 gives count 1, and the next letter is the same; i=1 gives count 2, and "b"
			 // differs, so a=2 is stored and the count resets; i=2 is handled by the last-element
			 // branch.
			 if (i < ListOfContacts.size()-1) {
					if(!(ListOfContacts.get(i).getFirstName() + " ").substring(0, 1).toLowerCase().equalsIgnoreCase((ListOfContacts.get(i+1).getFirstName() + " ").substring(0, 1).toLowerCase())){
						contactTotalIndex.put((ListOfContacts.get(i).getFirstName() + " ").substring(0, 1).toLowerCase(),indexCounter);
						indexCounter=0;
					}					
			 }else if (i == ListOfContacts.size()-1) {
				 contactTotalIndex.put((ListOfContacts.get(i).getFirstName() + " ").substring(0, 1).toLowerCase(),indexCounter);
			 }
		}
	}
	
	//Inicialise UI components Onclick
	private void inicialiseUIComponents() {
     // The call button is hidden because this screen has no single contact to call.
     final RelativeLayout call_btn = (RelativeLayout) toolbar.findViewById(R.id.call_toolbar_btn);
     call_btn.setVisibility(View.GONE);
     this.backBtn = (RelativeLayout) toolbar.findViewById(R.id.toolbar_back_btn);
	 this.sideIndexScroll = (NestedScrollView) findViewById(R.id.side_index_scroll);
	 // These static fields are assigned through this, so the static adapter and the tasks see the
	 // views of the current screen.
	 this.messageContainerET = (EditText) findViewById(R.id.composeMessageTextfieldET);
	 this.contactList = (ListView) findViewById(R.id.settings_list);
	 this.sendMessageBtn = (Button) findViewById(R.id.compose_message_send_btn);
	 this.searchContainer = (LinearLayout) findViewById(R.id.compose_message_search_container);
	 this.btnSetTimer = (RelativeLayout) findViewById(R.id.compose_message_timerBtn);
	 this.attachButton = (LinearLayout) findViewById(R.id.compose_message_attachBtn);
     this.attachmentFileName = (TextView) findViewById(R.id.compose_message_attachment_file);

        this.toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
		 toolbarTitle.setText("New Message");

        //Menu Layout
		drawerlayout = (DrawerLayout) findViewById(R.id.compose_message_DrawerLayout);

		toolbarMenuBtn = (RelativeLayout) toolbar.findViewById(R.id.menu_toolbar_btn);
		toolbarMenuArrowIV = (ImageView) toolbar.findViewById(R.id.menu_arrow_toolbar_icon);

		userMenuProfileBtn = (RelativeLayout) findViewById(R.id.profileMenuBtn);
        userMenuNameTV = (TextView) findViewById(R.id.userMenuNameTV);
		userMenuStatusTV = (TextView) findViewById(R.id.userMenuStatusTV);
		
		// The menu button is shifted sideways by the toolbar_menu_button_move_dim dimension.
		toolbarMenuBtn.setTranslationX(this.getResources().getDimension(R.dimen.toolbar_menu_button_move_dim));

		profilePicture = (ImageView) findViewById(R.id.profile_photo);
		Bitmap temp=null;
		// Without a stored profile picture, the image is set to null, which clears it. Otherwise
		// the picture is cropped to 200.
		if(uUtilities.getMyProfilePicture()!=null){
			temp=uUtilities.getCroppedBitmap(uUtilities.getMyProfilePicture(),200);
		}
		profilePicture.setImageBitmap(temp);
		profilePictureBorder = (RelativeLayout) findViewById(R.id.userMenuFoto);
		
		 // The profile border colour follows the stored status name. Any other value, including
		 // the "" default, leaves the layout's default background.
		 switch (shp.getString("status_name", "")) {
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
		
		inboxMenuBtn = (RelativeLayout) findViewById(R.id.inboxMenuBtn);
		dialerMenuBtn = (RelativeLayout) findViewById(R.id.dialerMenuBtn);
		contactsBtn = (RelativeLayout) findViewById(R.id.contactsMenuBtn);
		composeBtn = (RelativeLayout) findViewById(R.id.composeMenuBtn);
		MyAccountBtn = (RelativeLayout) findViewById(R.id.myAccount);
		settingsBtn = (RelativeLayout) findViewById(R.id.settingsMenuBtn);
		faqsBtn = (RelativeLayout) findViewById(R.id.faqsMenuBtn);
		deleteinboxMenuitem = (RelativeLayout) drawerlayout.findViewById(R.id.deleteMenuBtn);
		inviteFriendsBtn = (RelativeLayout) findViewById(R.id.inviteMenuBtn);
		
		// The name and status come from stored values. A missing status shows "Error".
		userMenuNameTV.setText(shp.getString("first_name", "")+" "+shp.getString("last_name", ""));
	    userMenuStatusTV.setText(shp.getString("status_name", "Error"));
		loading=(ProgressBar) findViewById(R.id.loading);
	}

@Override
	protected void putListenersToUIComponents() {
		// The inherited listener setup runs before the listeners of this screen are added.
		super.putListenersToUIComponents();

        // Starts with an empty attachment label. handleSharedInformation runs later and can fill
        // it.
        this.attachmentFileName.setText("");

		// The list sits inside a scrolling parent. Asking the parent not to intercept lets the
		// list scroll on its own. Returning false leaves the event to the list's normal handling,
		// so taps and flings still work.
		contactList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Disallow the touch request for parent scroll on touch of child view
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		
		// Does the same for the side-index column, so dragging through the letters does not scroll
		// the outer layout.
		sideIndexScroll.setOnTouchListener(new View.OnTouchListener() {
			    @Override
			        public boolean onTouch(View v, MotionEvent event) {
			        // Disallow the touch request for parent scroll on touch of child view
			        v.getParent().requestDisallowInterceptTouchEvent(true);
			        return false;
			        }
			        });


        searchEditorText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence filterkeyword, int start,
                                      int before, int count) {
                // Filters on every keystroke using the field's full current text, not the changed
                // part passed in.
                showFilteredContacts(searchEditorText.getText().toString());
            }
        });
        

	    //Listen to timer button
        this.btnSetTimer.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
              timerDialogView();
            }
        });

        //Listen to attachment button
        this.attachButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
              // While an attachment is pending, the attach button is ignored. The attachment is
              // only cleared when a send is refused or the screen is recreated.
              if(!hasUploadFiles){
            	  attachDialogView();
              }
            }
        });


		// Routes a send by three things: whether an attachment is pending, how many contacts are
		// selected, and whether the typed text is a number. Text with no selection goes to SMS
		// when the text is numeric, or to a username otherwise. Text to one contact without a
		// username goes to SMS by that contact's phone. Other text goes through SendMessageAsync.
		// Attachments go through sendFileMessage unless the recipient can only be reached by
		// phone, in which case the attachment is dropped.
		this.sendMessageBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				if(!uUtilities.isInternetAvailable()){
		 			Toast.makeText(thisActivity, "Please check your internet connection", Toast.LENGTH_SHORT).show();
		 		}else{
		 			// This pre-check runs only when there is text and no selection. It rejects an
		 			// attachment addressed to a typed number before the main branches run.
		 			if (messageContainerET.getText().toString().length() != 0 && selectedListOfContacts.size() == 0){

                        String number=searchEditorText.getText().toString();
                        if(number.length()!=0) {
                            boolean isLong = false;
                            // The typed text counts as a number if Long.parseLong accepts it.
                            // Example: "5551234567" is numeric, while "555 123 4567" fails because
                            // of its spaces, does not start with "+", and so is treated as a
                            // username. More than 19 digits overflows a long and is also treated
                            // as a username.
                            try {
                                Long.parseLong(number);
                                isLong = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Safe to take the first character here because the length was
                                // checked to be non-zero above.
                                if (number.substring(0, 1).equalsIgnoreCase("+")) {
                                    try {
                                        Long.parseLong(number.substring(1));
                                        isLong = true;
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            }

                            // A typed number with an attachment: the attachment is dropped, the
                            // label is cleared and the user is told. The return stops the send
                            // entirely, so the text is not sent either.
                            if (isLong && hasUploadFiles) {
                                uploadedMedia = null;
                                attachmentFileName.setText("");
                                hasUploadFiles = false;
                                Toast.makeText(context, "Sorry cannot send attachments to phone numbers.", Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    }
                    // Without an attachment, an empty message box sends nothing and shows no
                    // message.
                    if(!hasUploadFiles) {
                        if (messageContainerET.getText().toString().length() != 0) {
                            if (selectedListOfContacts.size() == 0) {
                                String number = searchEditorText.getText().toString();
                                if (number.length() != 0) {
                                    boolean isLong = false;
                                    try {
                                        Long.parseLong(number);
                                        isLong = true;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        if (number.substring(0, 1).equalsIgnoreCase("+")) {
                                            try {
                                                Long.parseLong(number.substring(1));
                                                isLong = true;
                                            } catch (Exception e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                    }

                                    if (isLong) {
                                        // SMS needs at least one plan message left, as reported by
                                        // getUsageInfo.
                                        if(messagesRemaining>0) {
                                            String participant = searchEditorText.getText().toString();

                                            // These statics are set before ChatActivity opens, so
                                            // the chat starts in SMS mode showing the typed
                                            // number.
                                            ChatFragment.isSms = true;
                                            ChatFragment.participant = participant;
                                            ChatFragment.shownParticipant = participant;
                                            final HashMap<String, String> params = new HashMap<String, String>();
                                            params.put("participant", participant);
                                            params.put("shownParticipant", participant);
                                            params.put("content", messageContainerET.getText().toString());
                                            Log.e("HELLO", "1");
                                            Log.e("Sms", "Sending");
                                            // The caution dialog appears unless the "smsNumber"
                                            // flag is stored. Its checkbox writes the flag as soon
                                            // as it is toggled, so ticking it and then pressing
                                            // Cancel still suppresses later dialogs.
                                            if (!shp.getBoolean("smsNumber", false)) {
                                                Log.e("in if", "in if 111");
                                                AlertDialog.Builder builder = new AlertDialog.Builder(ComposeMessageActivity.this);
                                                LayoutInflater adbInflater = LayoutInflater.from(ComposeMessageActivity.this);
                                                View eulaLayout = adbInflater.inflate(R.layout.checkbox, null);
                                                dontShowAgain = (CheckBox) eulaLayout.findViewById(R.id.skip);
                                                dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                    @Override
                                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                                        if (isChecked) {
                                                            shpeditor.putBoolean("smsNumber", true);
                                                            shpeditor.commit();
                                                        } else {
                                                            shpeditor.putBoolean("smsNumber", false);
                                                            shpeditor.commit();
                                                        }
                                                    }
                                                });
                                                builder.setView(eulaLayout);
                                                builder.setTitle("CAUTION:");
                                                builder.setMessage("For erasable untraceable msgs, BOTH parties need CLEAR.!")
                                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // The order matters: the task is started with the
                                                                // current field values, then the chat is opened and
                                                                // this screen finished. sendSms is static and reads
                                                                // its data from its arguments and static fields.
                                                                new sendSms().executeOnExecutor(executor, new String[]{shp.getString("username", ""), searchEditorText.getText().toString(), messageContainerET.getText().toString()});
                                                                uUtilities.sendToActivity(params, context, thisActivity, ChatActivity.class);
                                                                thisActivity.finish();
                                                            }
                                                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }).show();
                                            } else {
                                                Log.e("DGH", "IN ELSE 111");
                                                new sendSms().executeOnExecutor(executor, new String[]{shp.getString("username", ""), searchEditorText.getText().toString(), messageContainerET.getText().toString()});
                                                uUtilities.sendToActivity(params, context, thisActivity, ChatActivity.class);
                                                thisActivity.finish();
                                            }
                                        } else if(shp.getString("PlanName", "Free").equalsIgnoreCase("Free")){
                                            uUtilities.showPlanAlertDialog(thisActivity);
                                        } else {
                                            Toast.makeText(context, "You do not have enough messages in your plan", Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        // Non-numeric text is wrapped as a contact with that
                                        // username, so it follows the same single-recipient path
                                        // as a picked contact.
                                        Contact tempUnknownReceiver = new Contact();
                                        tempUnknownReceiver.setContactUserName(searchEditorText.getText().toString());
                                        ContactCustom unknownReceiver = new ContactCustom(tempUnknownReceiver);
                                        List<ContactCustom> unknownContact = new ArrayList<ContactCustom>();
                                        unknownContact.add(unknownReceiver);
                                        new SendMessageAsync().executeOnExecutor(executor, unknownContact);
                                    }
                                } else {
                                    // Text was written, but there is neither a selection nor a
                                    // typed recipient.
                                    Toast.makeText(ComposeMessageActivity.this.getApplicationContext(), "Please select a contact or type a username or a number!", Toast.LENGTH_SHORT).show();
                                }
                            } else if (selectedListOfContacts.size() == 1) {

                                // A selected contact without a username can only be reached by
                                // phone, so the SMS goes to its stored number. fromList makes
                                // sendSms use the cleaned number, not the search text, as the chat
                                // participant.
                                if (selectedListOfContacts.get(0).getContactUserName() == null && !shp.getBoolean("smsNumber", false)) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ComposeMessageActivity.this);
                                    LayoutInflater adbInflater = LayoutInflater.from(ComposeMessageActivity.this);
                                    View eulaLayout = adbInflater.inflate(R.layout.checkbox, null);
                                    dontShowAgain = (CheckBox) eulaLayout.findViewById(R.id.skip);
                                    dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                            if (isChecked) {
                                                shpeditor.putBoolean("smsNumber", true);
                                                shpeditor.commit();
                                            } else {
                                                shpeditor.putBoolean("smsNumber", false);
                                                shpeditor.commit();
                                            }
                                        }
                                    });
                                    builder.setView(eulaLayout);
                                    builder.setTitle("CAUTION:");
                                    builder.setMessage("For erasable untraceable msgs, BOTH parties need CLEAR.!")
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    fromList = true;
                                                    new sendSms().executeOnExecutor(executor, new String[]{shp.getString("username", ""), selectedListOfContacts.get(0).getPhoneNumber(), messageContainerET.getText().toString()});
                                                }
                                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                                } else if (selectedListOfContacts.get(0).getContactUserName() == null) {
                                    fromList = true;
                                    new sendSms().executeOnExecutor(executor, new String[]{shp.getString("username", ""), selectedListOfContacts.get(0).getPhoneNumber(), messageContainerET.getText().toString()});
                                } else {
                                    // One contact with a username gets a direct message.
                                    new SendMessageAsync().executeOnExecutor(executor, selectedListOfContacts);
                                }
                            } else {
                                // Two or more contacts: SendMessageAsync sees a list larger than
                                // one and creates a group first.
                                new SendMessageAsync().executeOnExecutor(executor, selectedListOfContacts);
                            }
                        }
                    }else{
                        // Send media message
                        if(selectedListOfContacts.size()==0){
                            Log.e("else if","else if");

                            Contact tempUnknownReceiver = new Contact();
                            tempUnknownReceiver.setContactUserName(searchEditorText.getText().toString());
                            ContactCustom unknownReceiver = new ContactCustom(tempUnknownReceiver);
                            List<ContactCustom> unknownContact= new ArrayList<ContactCustom>();
                            unknownContact.add(unknownReceiver);
                            new sendFileMessage(uploadedMedia).executeOnExecutor(executor,unknownContact);
                        }
                        else{
                            Log.e("else else","else else");
                            // The selection is serialised with Gson only to be logged.
                            String jsonstring = new Gson().toJson(selectedListOfContacts);
                            Log.e("log", jsonstring);
                            // One selected contact without a username cannot receive files. While
                            // an attachment is pending, uploadedMedia is normally set, so the else
                            // branch drops the attachment and tells the user.
                            if(selectedListOfContacts.size()==1 && selectedListOfContacts.get(0).getContactUserName()==null){
                                if(uploadedMedia==null){

                                    fromList = true;
                                    Log.e("hsdgfsdgvd",fromList+"----ghsdfhd");
                                    if (!shp.getBoolean("smsNumber", false)) {
                                        Log.e("in if","in if 222");
                                        AlertDialog.Builder builder = new AlertDialog.Builder(ComposeMessageActivity.this);
                                        LayoutInflater adbInflater = LayoutInflater.from(ComposeMessageActivity.this);
                                        View eulaLayout = adbInflater.inflate(R.layout.checkbox, null);
                                        dontShowAgain = (CheckBox) eulaLayout.findViewById(R.id.skip);
                                        dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                                            @Override
                                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                                if (isChecked){
                                                    shpeditor.putBoolean("smsNumber", true);
                                                    shpeditor.commit();
                                                }else{
                                                    shpeditor.putBoolean("smsNumber", false);
                                                    shpeditor.commit();
                                                }
                                            }
                                        });
                                        builder.setView(eulaLayout);
                                        builder.setTitle("CAUTION:");
                                        builder.setMessage("For erasable untraceable msgs, BOTH parties need CLEAR.!")
                                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        new sendSms().executeOnExecutor(executor,new String[]{shp.getString("username", ""),searchEditorText.getText().toString(),messageContainerET.getText().toString()});
                                                    }
                                                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                                    }else{Log.e("DGH","IN ELSE 222");
                                        new sendSms().executeOnExecutor(executor,new String[]{shp.getString("username", ""),searchEditorText.getText().toString(),messageContainerET.getText().toString()});
                                    }
                                }else{
                                    uploadedMedia=null;
                                    attachmentFileName.setText("");
                                    hasUploadFiles = false;
                                    Toast.makeText(context, "Sorry cannot send attachments to phone numbers.", Toast.LENGTH_LONG).show();
                                }
                            }else{
                                Log.e("gjgfggh","in else sendfilemessage");
                                new sendFileMessage(uploadedMedia).executeOnExecutor(executor,selectedListOfContacts);
                            }
                        }
                    }
		 		}
	        }
		});
		
		// Tapping the search container re-applies the current filter. This rebuilds the adapter
		// and redraws the rows.
		searchContainer.setOnClickListener(new OnClickListener(){
	        public void onClick(View v){
            	showFilteredContacts(searchEditorText.getText().toString());
	        }
	    });
		
		// The position indexes filteredListOfContacts, which is the list the current adapter
		// shows. The icon is changed directly on the tapped row, and the flag and selection list
		// are updated together, so getView draws the same state when the row is recycled.
		contactList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	            @Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try{
					if(filteredListOfContacts.get(position).isSelected()){
						((ImageView)view.findViewById(R.id.compose_message_contact_selected_icon)).setImageResource(R.drawable.select_contact_not_selected_icon);
						filteredListOfContacts.get(position).setSelected(false);
						removeFromSelected(filteredListOfContacts.get(position));
					}else{
						((ImageView)view.findViewById(R.id.compose_message_contact_selected_icon)).setImageResource(R.drawable.select_contact_selected_icon);
						filteredListOfContacts.get(position).setSelected(true);
						addToSelected(filteredListOfContacts.get(position));
					}
					}catch(Exception e){Log.e(TAG,"error selecting contact ",e);}
				}
	        });
	    
	    // The drawer's compose entry points to this screen, so it only closes the drawer.
	    composeBtn.setOnClickListener(new OnClickListener(){
	        public void onClick(View v){
	        	drawerlayout.closeDrawers();
	        }
	    });
	    
	    }


	    //Filter contact list
	    private void showFilteredContacts(String keyword) {
	    	// A blank or whitespace-only keyword restores the full list and resets
	    	// filteredListOfContacts to share it.
	    	if(keyword.trim().equalsIgnoreCase("")){
	    		filteredListOfContacts=ListOfContacts;
	    		actualContactList = new ContactListAdapter(context, ListOfContacts);
		        contactList.setAdapter(actualContactList);
	    	}else{
	    		// Keeps contacts whose first or last name contains the keyword, ignoring case.
	    		// Example: "an" keeps "Anna" and "Dan Lee". Selection survives filtering because
	    		// the same ContactCustom objects appear in both lists.
	    		List<ContactCustom> filteredContacts = new ArrayList<ContactCustom>();
	    		for(ContactCustom contact :ListOfContacts) {
	    			if(contact.getFirstName().toLowerCase().contains(keyword.toLowerCase()) || contact.getLastName().toLowerCase().contains(keyword.toLowerCase()))
	    				filteredContacts.add(contact);
	    		}
	    		filteredListOfContacts =filteredContacts;
	    		// Each filter installs a new adapter, so the list returns to the top. Section
	    		// header counts still come from contactTotalIndex, which was built from the full
	    		// list.
	    		actualContactList = new ContactListAdapter(context, filteredContacts);
		        contactList.setAdapter(actualContactList);
	    	}
		}
	    
	   private void addToSelected(ContactCustom selectedContact){
		   // No duplicate check is done here. The click handler only adds a contact whose flag was
		   // false.
		   selectedListOfContacts.add(selectedContact);
	   }
	   
	   /**
	    * The tapped row's object is the one in the selection list, so it is removed as it is
	    * (phone-only contacts have no username to match by).
	    */
	   private void removeFromSelected(ContactCustom selectedContact){
		   selectedListOfContacts.remove(selectedContact);
	   }
	   
	    /**
	     * Static, so it reads the activity's static selection list and contactTotalIndex directly.
	     * The contacts list passed in is held by reference, so the caller's list is what gets
	     * drawn.
	     */
	    public static class ContactListAdapter extends BaseAdapter {

	        Context context;
	        private LayoutInflater inflater=null;
	        List<View> listOFContactviewItems;
	        List<ContactCustom> listOFContactData;

			public ContactListAdapter(Context cntx, List<ContactCustom> Contacts) {
	            context = cntx;
	            inflater = ( LayoutInflater )context.
	                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	            listOFContactviewItems = new ArrayList<View>();

	            listOFContactData = Contacts;

	        }

	        @Override
	        public int getCount() {
	            // The row count is the size of the list held by reference, so changes to that list
	            // show on the next redraw.
	            return listOFContactData.size();
	        }

	        @Override
	        public Object getItem(int position) {
	        	 return null;
	        }
	        
	        @Override
			public long getItemId(int position) {
				return position;
			}
	        
	        /**
	         * Returns getUserName of the row's contact. This is a different getter from the
	         * getContactUserName used by the send paths.
	         */
	        public String getContactUsername(int position){
	        	return listOFContactData.get(position).getUserName();
	        }
	        
	     @Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Uses the view-holder pattern: a row is inflated once, its child views are looked
				// up once and stored in the tag, and recycled rows reuse them.
				ContactsViewHolder holder=null;
				if (convertView == null) {
					convertView= inflater.inflate(
							R.layout.compose_message_listview_select_contact_item, null);
					holder = new ContactsViewHolder();
					holder.username = (TextView) convertView.findViewById(R.id.compose_message_contact_username);
					holder.firstName = (TextView) convertView.findViewById(R.id.compose_message_contact_name_lastname);
					holder.profilePicture=(ImageView) convertView.findViewById(R.id.profile_photo);
					holder.alphabetIndex=(TextView) convertView.findViewById(R.id.contact_alphabet);
					holder.totalAlphabetIndex=(TextView) convertView.findViewById(R.id.contact_total_number);
					holder.profilePictureBorder = (RelativeLayout) convertView.findViewById(R.id.compose_message_contact_icon);
					holder.selectedIcon=(ImageView) convertView.findViewById(R.id.compose_message_contact_selected_icon);
					// The default avatar is decoded once for each inflated row and kept in its
					// holder.
					holder.defaultProfileImage=BitmapFactory.decodeResource(context.getResources(),R.drawable.user_logo_male);
					convertView.setTag(holder);
				} else {
					holder = (ContactsViewHolder) convertView.getTag();
				}

                // Picks the border colour by status. Other status values have no case, so the row
                // keeps whatever background it already had.
                switch (listOFContactData.get(position).getStatusName()) {
                    case "Available":
                        holder.profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_available);
                        break;
                    case "Away":
                        holder.profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_away);
                        break;
                    case "Busy":
                        holder.profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_busy);
                        break;
                }
				
				try{
                    // Thumbnails are looked up by contact id. A present thumbnail is cropped to
                    // 200. A missing one shows the default avatar. Any exception is printed and
                    // the picture is left as it was.
                    if (uUtilities.getContactThumbnails().containsKey(listOFContactData.get(position).getId()) && uUtilities.getContactThumbnails().get(listOFContactData.get(position).getId()).getThumbnail() != null) {
                        Bitmap tempBitmap = uUtilities.getCroppedBitmap(uUtilities.getContactThumbnails().get(listOFContactData.get(position).getId()).getThumbnail(), 200);
                        holder.profilePicture.setImageBitmap(tempBitmap);
                    } else {
                        holder.profilePicture.setImageBitmap(holder.defaultProfileImage);
                    }
                } catch(Exception e) { e.printStackTrace(); }

				// The top line shows the contact username if set, otherwise the custom username,
				// and otherwise the first and last name. The second line always shows the full
				// name.
				if(listOFContactData.get(position).getContactUserName()==null){
					if(listOFContactData.get(position).getCustomUserName()==null){
						holder.username.setText(listOFContactData.get(position).getFirstName() + " " + listOFContactData.get(position).getLastName());
					} else {
						holder.username.setText(listOFContactData.get(position).getCustomUserName());
					}
				}
				else{
					holder.username.setText(listOFContactData.get(position).getContactUserName());
				}
				holder.firstName.setText(listOFContactData.get(position).getFirstName() + " " + listOFContactData.get(position).getLastName());
				// A section header appears when this row's first letter differs from the row
				// above. Example with Anna, Adam, Bob: row 0 shows "A 2", row 1 hides its header,
				// and row 2 shows "B 1".
				if(position>0){
					// compare first alphabet and last position alphabet
					if(!((listOFContactData.get(position).getFirstName() + " ").substring(0, 1).toUpperCase()).equalsIgnoreCase((listOFContactData.get(position-1).getFirstName() + " ").substring(0, 1).toUpperCase())){
						((View)holder.alphabetIndex.getParent()).setVisibility(View.VISIBLE);
						holder.alphabetIndex.setText((listOFContactData.get(position).getFirstName() + " ").substring(0, 1).toUpperCase());
						// The count is looked up with the lower-cased letter, matching the keys
						// getIndexList stores.
						holder.totalAlphabetIndex.setText(contactTotalIndex.get(holder.alphabetIndex.getText().toString().toLowerCase()).toString());
					}else{
						((View)holder.alphabetIndex.getParent()).setVisibility(View.GONE);
					}
				}
				else{ // handle position =0
					((View)holder.alphabetIndex.getParent()).setVisibility(View.VISIBLE);
					// The first row always shows a header. Its letter comes from the name text
					// just set, which starts with the first name.
					holder.alphabetIndex.setText(holder.firstName.getText().toString().substring(0, 1).toUpperCase());
					holder.totalAlphabetIndex.setText(contactTotalIndex.get(holder.alphabetIndex.getText().toString().toLowerCase()).toString());
				}
				
				// The selected icon is set only for contacts that are both in the selection list
				// and flagged selected; a recycled row is reset otherwise.
				if(selectedListOfContacts.contains(listOFContactData.get(position)) && listOFContactData.get(position).isSelected()){
					   holder.selectedIcon.setImageResource(R.drawable.select_contact_selected_icon);
				} else {
					   holder.selectedIcon.setImageResource(R.drawable.select_contact_not_selected_icon);
				}
				return (convertView);
		      }
	       }
	    
	     /**
	      * Sends a text message. A fresh AES key is generated for each send, the text is encrypted
	      * once with it, and the key travels encrypted with the server key. One recipient goes to
	      * "/messages/file" with no file. Two or more recipients create a group at "/groups", and
	      * onPostExecute then sends the message into that group.
	      */
	     private class SendMessageAsync extends AsyncTask<List<ContactCustom>, Void, String> {
	  		
	  		  ClearRestAPI api;
	  		  ClearHttpResponse clearHttpResponse;
	  		  NewGroup groupToBeCreated;
	  		  SendMessage messagetobesend;
	  		  SendMessageResponse responseMessage;
	  		  CreateGroupResponse createdGroup;
	  		  boolean hasMany=false;
              ContactCustom seletedContact;
	  		  List<ContactCustom> threadListOfContacts;
	  		  /**
	  		   * The non-cancelable progress dialog blocks the screen from onPreExecute until
	  		   * onPostExecute dismisses it.
	  		   */
	  		  private ProgressDialog Dialog = new ProgressDialog(ComposeMessageActivity.this);
              /**
               * This response number means the server found no such username. onPostExecute then
               * offers to send the text as an SMS instead.
               */
              private int NO_USERNAME_FOUND = 1;
	  		  
	            protected void onPreExecute() {
	                super.onPreExecute();
	                Dialog.setMessage("Sending Message...");
	                Dialog.setCancelable(false);
	                Dialog.show();
	                api =new ClearRestAPI();          
	            }	 
	            /**
	             * Kept on the task so onPostExecute can store the key locally under the new
	             * conversation or group id.
	             */
	            String aesKeyString="";
	            @Override
	            protected String doInBackground(List<ContactCustom>... contactsForMessageToBeSend) {
                    AesUtils.AesKey aesKey = new AesUtils().generateAesKey();
                    aesKeyString = aesKey.getAesKeyString();
                    // The message box is read here, on the background thread, at the moment the
                    // task runs.
                    String encryptedMsg = aesKey.encrypt(messageContainerET.getText().toString());
	            	threadListOfContacts=contactsForMessageToBeSend[0];
	            	
	            	if(contactsForMessageToBeSend[0].size()==1){
                        seletedContact = contactsForMessageToBeSend[0].get(0);
                        messagetobesend = new SendMessage();
                        // Recipient and sender content are the same ciphertext, since both sides
                        // hold the same AES key.
                        messagetobesend.setSecurityKey(SecurityHelper.encryptWithServerKey(aesKeyString));
                        messagetobesend.setReceiverContent(encryptedMsg);
                        messagetobesend.setSenderContent(encryptedMsg);
                        messagetobesend.setReceiverUserName(contactsForMessageToBeSend[0].get(0).getContactUserName());
                        messagetobesend.setSenderUserName(shp.getString("username", ""));
                        // timerSet is -1 when no timer was chosen. Otherwise it is the number of
                        // seconds from the timer dialog.
                        messagetobesend.setDeleteAfterSeconds(timerSet);
                        clearHttpResponse = api.postMessageWithFile("/messages/file",messagetobesend,null,null,null,null,null);
	            	}

                    else{
	            		groupToBeCreated = new NewGroup();
	            		groupToBeCreated.setAdminUserName(shp.getString("username", ""));
                        groupToBeCreated.setSecurityKey(SecurityHelper.encryptWithServerKey(aesKeyString));

	            		List<NewParticipant> participants = new ArrayList<NewParticipant>();
	            		// Group participants come from selectedListOfContacts. The list passed to
	            		// the task is only used for its size and for the retry.
	            		for(ContactCustom contact:selectedListOfContacts){
	    					NewParticipant tempNewParticipant=new NewParticipant();
	    					tempNewParticipant.setUserName(contact.getContactUserName());
	    					participants.add(tempNewParticipant);
	            		}
	            		groupToBeCreated.setParticipants(participants);
	            		clearHttpResponse =api.post("/groups",groupToBeCreated,null,CreateGroupResponse.class);
	            		hasMany=true;
	            	}
	            	// The first contact's username becomes the result. The single-recipient
	            	// success branch passes it to ChatActivity as "participant".
	            	return contactsForMessageToBeSend[0].get(0).getContactUserName();
	            }

	            @Override
	            protected void onPostExecute(String result){
	            	// clearHttpResponse is read here without a null check, so doInBackground must
	            	// have assigned it on every path.
	            	Log.e("response of msg",clearHttpResponse.getContent()+"       null");
            		if(hasMany){
            			// Group creation counts as done only when both the transport and the
            			// server's error code report success. Any other outcome just dismisses the
            			// progress dialog.
            			if(clearHttpResponse.getErrorCode()==0 && clearHttpResponse.getResponseCode()==200){
            				createdGroup=(CreateGroupResponse) clearHttpResponse.getContent();
	    				    switch (createdGroup.getErrorCode()) {
	    					case 0:
	    						long groupId=createdGroup.getGroupId();
                                // The group key is saved before the group send starts, because
                                // SendMessageToGroupChat encrypts with the key stored for that
                                // group id.
                                SecurityHelper.saveGroupSecurityKey(groupId, aesKeyString);
	    						// Passing null media builds no local preview message. The group
	    						// task then takes its text branch, as long as no attachment is
	    						// pending.
	    						new SendMessageToGroupChat(null).execute(groupId);
	    						break;
	    					case 1:
	    						Toast.makeText(ComposeMessageActivity.this
	    								.getApplicationContext(),
	    								"The group was not created.  The group creator does not exists.",
	    								Toast.LENGTH_LONG).show();
	    						break;
	    					case 2:
	    						Toast.makeText(ComposeMessageActivity.this
	    								.getApplicationContext(),
	    								"The group was not created. Please select at least 2 contacts.",
	    								Toast.LENGTH_LONG).show();
	    						break;
	    					case 3:
	    						Toast.makeText(ComposeMessageActivity.this
	    								.getApplicationContext(),
	    								"The group was not created. Please select valid contacts.",
	    								Toast.LENGTH_LONG).show();
	    						break;
	    					case 4:
	    						Toast.makeText(ComposeMessageActivity.this
	    								.getApplicationContext(),
	    								"The group was not created. The X_USER does not exists.",
	    								Toast.LENGTH_LONG).show();
	    						break;
	    					case 5:
	    						Toast.makeText(ComposeMessageActivity.this
	    								.getApplicationContext(),
	    								"The group was not created. Please try again.",
	    								Toast.LENGTH_LONG).show();
	    						break;
	    					case 6:
		    					Toast.makeText(ComposeMessageActivity.this
		    								.getApplicationContext(),
		    								"The group was not created. Please try again.",
		    								Toast.LENGTH_LONG).show();
		    						break;
	    					case 7:
		    					Toast.makeText(ComposeMessageActivity.this
		    								.getApplicationContext(),
		    								"The group was not created. The selected contacts cannot be added to the new group.",
		    								Toast.LENGTH_LONG).show();
		    						break;
	    					}
            			}
            		}
            		else{
	            	Log.e("response",clearHttpResponse.getContent()+"       null");
	            	// Success with any response number other than NO_USERNAME_FOUND counts as
	            	// delivered.
	            	if(clearHttpResponse.getErrorCode()==0 && clearHttpResponse.getResponseCode()==200){
	            		responseMessage = (SendMessageResponse) clearHttpResponse.getContent();
                        if(responseMessage.getResponseNumber()!=NO_USERNAME_FOUND){
                            long convId=responseMessage.getConversationId();
                            // The new key is stored only if this conversation has none yet, so an
                            // existing conversation keeps its stored key.
                            if(SecurityHelper.findSecurityKeyByConversationId(convId)==null) SecurityHelper.saveConversationSecurityKey(convId,aesKeyString);

                            Toast.makeText(ComposeMessageActivity.this
                                    .getApplicationContext(),
                                    "Message Sent Succesfully!",
                                    Toast.LENGTH_LONG).show();

                            messageContainerET.setText("");
                            Log.e("HELLO", "4");
                            ChatFragment.isSms = false;
                            Intent intent = new Intent(context, ChatActivity.class);
                            intent.putExtra("participant",result);
                            thisActivity.startActivity(intent);
                            // The chat is opened with the recipient's username, and this screen is
                            // closed so that back does not return to a stale compose screen.
                            ComposeMessageActivity.this.finish();
                        }else if(responseMessage.getResponseNumber() == NO_USERNAME_FOUND){
                            try {
                                // The unknown-username fallback sends to the search field's text.
                                // fromList makes sendSms use the cleaned number as the chat
                                // participant.
                                fromList = true;
                                if (!shp.getBoolean("smsNumber", false)) {
                                    Log.e("in if","in if 222");
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ComposeMessageActivity.this);
                                    LayoutInflater adbInflater = LayoutInflater.from(ComposeMessageActivity.this);
                                    View eulaLayout = adbInflater.inflate(R.layout.checkbox, null);
                                    dontShowAgain = (CheckBox) eulaLayout.findViewById(R.id.skip);
                                    dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                            if (isChecked) {
                                                shpeditor.putBoolean("smsNumber", true);
                                                shpeditor.commit();
                                            } else {
                                                shpeditor.putBoolean("smsNumber", false);
                                                shpeditor.commit();
                                            }
                                        }
                                    });
                                    builder.setView(eulaLayout);
                                    builder.setTitle("CAUTION:");
                                    builder.setMessage("For erasable untraceable msgs, BOTH parties need CLEAR.!")
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    new sendSms().executeOnExecutor(executor, new String[]{shp.getString("username", ""), searchEditorText.getText().toString(), messageContainerET.getText().toString()});
                                                }
                                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                                } else {
                                    Log.e("DGH", "IN ELSE 222");
                                    new sendSms().executeOnExecutor(executor, new String[]{shp.getString("username", ""), searchEditorText.getText().toString(), messageContainerET.getText().toString()});
                                }
                            } catch (Exception e) {
                                Toast.makeText(ComposeMessageActivity.this
                                                .getApplicationContext(),
                                        "Username Does Not Exist!",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
	            	}else{
	            		try{
		            		AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
			                	 builder.setTitle("Error Sending Message!");
			                	 builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
			                         public void onClick(DialogInterface dialog,int id) {
			                        	 // Retry starts a new task with the same recipient list. A
			                        	 // new AES key is generated and the message box is read
			                        	 // again.
			                        	 new SendMessageAsync().executeOnExecutor(executor,threadListOfContacts);  
					            		}
			                       });
			                	  builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			                       public void onClick(DialogInterface dialog,int id) {
			                       }});
			                		 AlertDialog alert = builder.create();
			                		 alert.show();
	            		}catch(Exception e){}
	            	}
            		}
	            	 // The progress dialog is dismissed on every path, including failures, so the
	            	 // screen is never left blocked.
	            	 Dialog.dismiss();
	            	 if (!hasMany) { timerSet = -1; timeLeft = ""; } // a group send started above still reads it
	                 super.onPostExecute(result);
	          }
	      }

            /**
             * Posts one message into an existing group and opens that group's chat on success. The
             * group's key must already be stored under the id, because the text is encrypted with
             * SecurityHelper.encryptMessageWithChatId for that id. The creating task's
             * onPostExecute saves the key first and then starts this task.
             */
            private class SendMessageToGroupChat extends AsyncTask<Long, Void, Long> {

                ClearRestAPI api;
                ClearHttpResponse clearHttpResponse;
                SendMessageToGroupResponse responseMessage;
                NewGroupMessage messagetobesend;
                public Media media;
                MessageView newMessage;
                String msg;
                private ProgressDialog Dialog = new ProgressDialog(ComposeMessageActivity.this);

                /**
                 * Builds the local preview message only when media is given. With null media,
                 * newMessage stays null, which is why doInBackground must not take the file branch
                 * in that case.
                 */
                public SendMessageToGroupChat(Media media) {
                    if(media!=null) {
                        this.media = media;
                        msg = messageContainerET.getText().toString();

                        newMessage = new MessageView();
                        newMessage.setId(-1);
                        newMessage.setSenderUserName(uUtilities.getUsername());
                        newMessage.setReceiverUserName("");
                        newMessage.setSenderContent(msg);
                        newMessage.setReceiverContent(msg);
                        // The preview thumbnail is scaled to width 500. The overlay icon depends
                        // on the file's top-level MIME type.
                        newMessage.setThumbnailBitmap(getResizedBitmap(media.getThumbnail(), 500));
                        newMessage.setOverThumbnailBitmap(getFileTypeThumbnail(media.getFile()));
                        newMessage.setDownloadedPreviewMedia(true);

                        // A horizontal progress bar, tinted blue and aligned to the parent's
                        // bottom. It is passed to the upload call together with the file.
                        newMessage.setMessageProgressBarWithProgress(new ProgressBar(getApplicationContext(), null, android.R.attr.progressBarStyleHorizontal));
                        newMessage.getMessageProgressBarWithProgress().getProgressDrawable().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN);
                        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        progressParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        newMessage.getMessageProgressBarWithProgress().setLayoutParams(progressParams);
                    }
                }

                protected void onPreExecute() {
                    super.onPreExecute();
                    Dialog.setMessage("Sending Message...");
                    Dialog.setCancelable(false);
                    Dialog.show();
                    api = new ClearRestAPI();
                }

                @Override
                protected Long doInBackground(Long... groupChatId) {
                    String encryptedMesage = SecurityHelper.encryptMessageWithChatId(SecurityHelper.CHAT_TYPE_GROUP,groupChatId[0], messageContainerET.getText().toString());
                    // The branch follows the static hasUploadFiles flag, not the media field. The
                    // file branch dereferences media and newMessage.
                    if (hasUploadFiles) {
                        messagetobesend = new NewGroupMessage();
                        messagetobesend.setSenderUserName(shp.getString("username", ""));
                        messagetobesend.setContent(encryptedMesage);
                        messagetobesend.setDeleteAfterSeconds(ComposeMessageActivity.timerSet);
                        // The thumbnail is resized to width 500 again and sent as bytes beside the
                        // file.
                        byte[] thumbnail = uUtilities.convertBitmapToByteArray(getResizedBitmap(media.getThumbnail(), 500));
                        newMessage.setReceiverUserName(shp.getString("username", ""));
                        clearHttpResponse = api.postMessageWithFile("/groups/" + groupChatId[0] + "/messages", messagetobesend, media.getFile(), thumbnail, media.getName(), media.getExtension(), newMessage.getMessageProgressBarWithProgress());
                    } else {
                        messagetobesend = new NewGroupMessage();
                        messagetobesend.setSenderUserName(shp.getString("username", ""));
                        messagetobesend.setContent(encryptedMesage);
                        messagetobesend.setDeleteAfterSeconds(ComposeMessageActivity.timerSet);
                        clearHttpResponse = api.postMessageWithFile("/groups/" + groupChatId[0] + "/messages", messagetobesend, null, null, null, null, null);
                    }
                    // The group id is returned so onPostExecute can open that group's chat.
                    return groupChatId[0];
                }

                @Override
                protected void onPostExecute(Long result) {
                    // Only a success at both levels produces a reaction. A transport failure shows
                    // no message, but the dialog is still dismissed.
                    if (clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode() == 200) {
                        responseMessage = (SendMessageToGroupResponse) clearHttpResponse.getContent();
                        switch (responseMessage.getErrorCode()) {
                            case 0:
                                messageContainerET.setText("");
                                Log.e("HELLO", "5");
                                ChatFragment.isSms = false;
                                Intent intent = new Intent(context, ChatActivity.class);
                                intent.putExtra("groupChatId", result);
                                thisActivity.startActivity(intent);
                                ComposeMessageActivity.this.finish();
                                break;
                            case 1:
                                Toast.makeText(ComposeMessageActivity.this
                                                .getApplicationContext(),
                                        "There was an error while sending the message. You are not part of this group.",
                                        Toast.LENGTH_LONG).show();
                                break;
                            case 2:
                                Toast.makeText(ComposeMessageActivity.this
                                                .getApplicationContext(),
                                        "There was an error while sending the message. The file name is invalid.",
                                        Toast.LENGTH_LONG).show();
                                break;
                            case 3:
                                Toast.makeText(ComposeMessageActivity.this
                                                .getApplicationContext(),
                                        "There was an error while sending the message. The file name is invalid.",
                                        Toast.LENGTH_LONG).show();
                                break;
                            case 4:
                                Toast.makeText(ComposeMessageActivity.this
                                                .getApplicationContext(),
                                        "There was an error while sending the message. The thumbnail name is invalid.",
                                        Toast.LENGTH_LONG).show();
                                break;
                            case 5:
                                Toast.makeText(ComposeMessageActivity.this
                                                .getApplicationContext(),
                                        "There was an error while sending the message. The thumbnail name is invalid.",
                                        Toast.LENGTH_LONG).show();
                                break;

                            case 6:
                                Toast.makeText(ComposeMessageActivity.this
                                                .getApplicationContext(),
                                        "There was an error while sending the message. The thumbnail is not an image type.",
                                        Toast.LENGTH_LONG).show();
                                break;

                            case 7:
                                Toast.makeText(ComposeMessageActivity.this
                                                .getApplicationContext(),
                                        "There was an error while sending the message. The file cannot be saved.",
                                        Toast.LENGTH_LONG).show();
                                break;
                            case 8:
                                Toast.makeText(ComposeMessageActivity.this
                                                .getApplicationContext(),
                                        "There was an error while sending the message. Please try again.",
                                        Toast.LENGTH_LONG).show();
                                break;

                        }
                    }
                    Dialog.dismiss();
                    // The timer is reset here because the creating tasks leave it in place when
                    // they hand off to a group send.
                    timerSet = -1;
                    timeLeft = "";
                    super.onPostExecute(result);
                }
            }

        /**
         * Sends the pending attachment with the typed text. The constructor runs on the main
         * thread and captures the text and a local preview message. One recipient gets a direct
         * upload to "/messages/file" with the file, a thumbnail of width 500, the name, the MIME
         * type and a progress bar. Two or more recipients first create a group and then pass the
         * same media to SendMessageToGroupChat.
         */
        public class sendFileMessage extends AsyncTask<List<ContactCustom>, String, String> {

            ClearRestAPI api;
            ClearHttpResponse clearHttpResponse;
            NewGroup groupToBeCreated;
            CreateGroupResponse createdGroup;

            public Media media;
            MessageView newMessage;
            String msg;
            List<ContactCustom> threadListOfContacts;
            boolean hasMany = false;
            String aesKeyString="";
            private ProgressDialog Dialog = new ProgressDialog(ComposeMessageActivity.this);


            public sendFileMessage(Media media) {
                this.media = media;
                // The text is captured at construction, so edits made after the send button is
                // pressed do not change what the direct upload encrypts.
                msg = messageContainerET.getText().toString();

                newMessage = new MessageView();
                newMessage.setId(-1);
                newMessage.setNewMessage(true);
                newMessage.setView(null);
                newMessage.setSenderUserName(uUtilities.getUsername());
                newMessage.setReceiverUserName("");
                newMessage.setSenderContent(msg);
                newMessage.setReceiverContent(msg);
                // The media must have a thumbnail: getResizedBitmap reads its width and height.
                newMessage.setThumbnailBitmap(getResizedBitmap(media.getThumbnail(), 500));
                newMessage.setOverThumbnailBitmap(getFileTypeThumbnail(media.getFile()));
                newMessage.setDownloadedPreviewMedia(true);

                newMessage.setMessageProgressBarWithProgress(new ProgressBar(getApplicationContext(), null, android.R.attr.progressBarStyleHorizontal));
                newMessage.getMessageProgressBarWithProgress().getProgressDrawable().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN);
                RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                progressParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                newMessage.getMessageProgressBarWithProgress().setLayoutParams(progressParams);

            }

            protected void onPreExecute() {
                super.onPreExecute();
                Dialog.setMessage("Sending Message...");
                Dialog.setCancelable(false);
                Dialog.show();
                api = new ClearRestAPI();
            }

            @Override
            protected String doInBackground(List<ContactCustom>... contactsForMessageToBeSend) {


                // Kept so that the retry in onPostExecute can resend to the same recipients.
                threadListOfContacts = contactsForMessageToBeSend[0];
                AesUtils.AesKey aesKey = new AesUtils().generateAesKey();
                aesKeyString = aesKey.getAesKeyString();

                if (contactsForMessageToBeSend[0].size() == 1) {
                    // Only the single-recipient branch encrypts here. The group branch leaves
                    // encryption to SendMessageToGroupChat, which uses the stored group key.
                    String encryptedMsg = aesKey.encrypt(msg);

                    SendMessage sm = new SendMessage();
                    sm.setSecurityKey(SecurityHelper.encryptWithServerKey(aesKeyString));
                    sm.setSenderUserName(shp.getString("username", ""));
                    sm.setReceiverUserName(contactsForMessageToBeSend[0].get(0).getContactUserName());
                    sm.setSenderContent(encryptedMsg);
                    sm.setReceiverContent(encryptedMsg);
                    sm.setDeleteAfterSeconds(ComposeMessageActivity.timerSet);

                    byte[] thumbnail = uUtilities.convertBitmapToByteArray(getResizedBitmap(media.getThumbnail(), 500));

                    newMessage.setReceiverUserName(contactsForMessageToBeSend[0].get(0).getContactUserName());
                    clearHttpResponse = api.postMessageWithFile("/messages/file", sm, media.getFile(), thumbnail, media.getName(), media.getExtension(), newMessage.getMessageProgressBarWithProgress());


                } else {
                    groupToBeCreated = new NewGroup();

                    groupToBeCreated.setSecurityKey(SecurityHelper.encryptWithServerKey(aesKeyString));
                    groupToBeCreated.setAdminUserName(shp.getString("username", ""));

                    List<NewParticipant> participants = new ArrayList<NewParticipant>();
                    // As in SendMessageAsync, participants come from the selection list, not from
                    // the list passed to the task.
                    for (ContactCustom contact : selectedListOfContacts) {
                        NewParticipant tempNewParticipant = new NewParticipant();
                        tempNewParticipant.setUserName(contact.getContactUserName());
                        participants.add(tempNewParticipant);
                    }
                    groupToBeCreated.setParticipants(participants);
                    clearHttpResponse = api.post("/groups", groupToBeCreated, null, CreateGroupResponse.class);
                    hasMany = true;
                }
                return contactsForMessageToBeSend[0].get(0).getContactUserName();
            }

            @Override
            protected void onPostExecute(String result) {
                Log.e("response", clearHttpResponse.getContent() + "       null");
                if (hasMany) {
                    // The group branch handles the same seven creation error codes as
                    // SendMessageAsync. A transport failure only dismisses the dialog.
                    if (clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode() == 200) {
                        createdGroup = (CreateGroupResponse) clearHttpResponse.getContent();
                        switch (createdGroup.getErrorCode()) {
                            case 0:
                                long groupId = createdGroup.getGroupId();
                                SecurityHelper.saveGroupSecurityKey(groupId, aesKeyString);
                                // If the group has been successfully created we send a message
                                new SendMessageToGroupChat(media).executeOnExecutor(executor, groupId);
                                break;
                            case 1:
                                Toast.makeText(ComposeMessageActivity.this
                                                .getApplicationContext(),
                                        "The group was not created.  The group creator does not exists.",
                                        Toast.LENGTH_LONG).show();
                                break;
                            case 2:
                                Toast.makeText(ComposeMessageActivity.this
                                                .getApplicationContext(),
                                        "The group was not created. Please select at least 2 contacts.",
                                        Toast.LENGTH_LONG).show();
                                break;
                            case 3:
                                Toast.makeText(ComposeMessageActivity.this
                                                .getApplicationContext(),
                                        "The group was not created. Please select valid contacts.",
                                        Toast.LENGTH_LONG).show();
                                break;
                            case 4:
                                Toast.makeText(ComposeMessageActivity.this
                                                .getApplicationContext(),
                                        "The group was not created. The X_USER does not exists.",
                                        Toast.LENGTH_LONG).show();
                                break;
                            case 5:
                                Toast.makeText(ComposeMessageActivity.this
                                                .getApplicationContext(),
                                        "The group was not created. Please try again.",
                                        Toast.LENGTH_LONG).show();
                                break;
                            case 6:
                                Toast.makeText(ComposeMessageActivity.this
                                                .getApplicationContext(),
                                        "The group was not created. Please try again.",
                                        Toast.LENGTH_LONG).show();
                                break;
                            case 7:
                                Toast.makeText(ComposeMessageActivity.this
                                                .getApplicationContext(),
                                        "The group was not created. The selected contacts cannot be added to the new group.",
                                        Toast.LENGTH_LONG).show();
                                break;
                        }
                    }
                } else {
                    Log.e("response", clearHttpResponse.getContent() + "       null");
                    if (clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode() == 200) {
                        // Unlike the text path, no response number is checked. Any transport
                        // success counts as sent.
                        SendMessageResponse responseMessage = (SendMessageResponse) clearHttpResponse.getContent();
                        long convId=responseMessage.getConversationId();
                        // The key is stored only if this conversation has none yet.
                        if(SecurityHelper.findSecurityKeyByConversationId(convId)==null) SecurityHelper.saveConversationSecurityKey(convId,aesKeyString);

                        Toast.makeText(ComposeMessageActivity.this
                                        .getApplicationContext(),
                                "Message Sent Successfully!",
                                Toast.LENGTH_LONG).show();

                        messageContainerET.setText("");
                        attachmentFileName.setText("");

                        Log.e("HELLO", "6");
                        ChatFragment.isSms = false;
                        Intent intent = new Intent(context, ChatActivity.class);
                        intent.putExtra("participant", result);
                        thisActivity.startActivity(intent);
                        ComposeMessageActivity.this.finish();
                    } else {
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                            builder.setTitle("Error Sending Message!");
                            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Retry uses the activity's current uploadedMedia, not this
                                    // task's media field, with the same recipients.
                                    new sendFileMessage(uploadedMedia).executeOnExecutor(executor, threadListOfContacts);
                                }
                            });
                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        } catch (Exception e) {
                        }

                    }
                }
                Dialog.dismiss();
                // On the direct path the timer is reset here. On the group path
                // SendMessageToGroupChat resets it after it has used it.
                if (!hasMany) { timerSet = -1; timeLeft = ""; } // a group send started above still reads it
                super.onPostExecute(result);
            }
        }

	 /**
	  * Sends an SMS through the server. The arguments are, in order: the sender username, the
	  * destination number and the text. It is static so that chat screens can start it when this
	  * activity does not exist.
	  */
	 public static class sendSms extends AsyncTask<String, Void, Void> {

		  		  ClearRestAPI api;
		  		  ClearHttpResponse clearHttpResponse;
                  String numericNumber;

		            protected void onPreExecute() {
		            	api =new ClearRestAPI();
		            	if (context == null) context = SecurityHelper.context; // sent from a chat when this screen never ran
		                super.onPreExecute();
		            }	 
		            @Override
		            protected Void doInBackground(String... values) {
		            	SmsMessage smsMessage=new SmsMessage();
		    			smsMessage.setFrom(values[0]);
		    			// Spaces are removed, then the last ten characters are kept as the number.
		    			// Example: "+1 555 123 4567" becomes "+15551234567" and then "5551234567".
		    			// A number shorter than ten characters makes substring throw, so "12345"
		    			// is sent as it is.
		    			String formatedNumber = values[1].replace(" ", "");
                        Log.e("number", formatedNumber);
                        try{
                            numericNumber = formatedNumber.substring(formatedNumber.length() - 10);
                        }catch (Exception e){
                            numericNumber = formatedNumber;
                        }
                        Log.e("numeric ",numericNumber);
		    			smsMessage.setTo(numericNumber);
		    			smsMessage.setContent(values[2]);
                        Log.e("All values","set");
		    			 clearHttpResponse= api.post("/messages/sms",smsMessage, null,SendSmsMessageResponse.class);
		            	return null;
		            }

		            @Override
		            protected void onPostExecute(Void result){
		            	// Any transport failure is ignored, with no message.
		            	if(clearHttpResponse.getErrorCode()==0 && clearHttpResponse.getResponseCode()==200){
		            		SendSmsMessageResponse responseMessage = (SendSmsMessageResponse) clearHttpResponse.getContent();
		                    switch (responseMessage.getErrorCode()) {
		                        case 0:
                                    // If the server reports the number belongs to a registered
                                    // user, a normal chat opens with the returned username instead
                                    // of an SMS thread. The break inside this if ends the switch.
                                    if (responseMessage.isClearUser()){
                                        ChatFragment.isSms = false;
                                        ChatFragment.participant = responseMessage.getUserName();
                                        final HashMap<String, String> params = new HashMap<String, String>();
                                        params.put("participant", responseMessage.getUserName());
                                        Log.e("participant", responseMessage.getUserName() + "   null1111");
                                        Log.e("HELLO", "2");
                                        uUtilities.sendToActivity(params, context, thisActivity, ChatActivity.class);
                                        thisActivity.finish();
                                        break;
                                    }
		                        	// When this was sent from the compose screen, the SMS chat
		                        	// opens. A list-picked send uses the cleaned number as
		                        	// participant, and the shown name comes from the server's
		                        	// custom username.
		                        	if(!ChatFragment.isActive){
		                                String participant;
                                        if(fromList) {
                                            Log.e("fromlist", fromList + "           value");
                                            participant = "";
                                            // fromList is cleared once it has been read, so a
                                            // later SMS typed into the search field uses the
                                            // search text again.
                                            fromList = false;
                                        } else {
		                            	   participant = searchEditorText.getText().toString();
                                        }
                                        ChatFragment.isSms = true;
                                        ChatFragment.participant = participant;
                                        Log.e("participant", participant + "   null2222");
                                        ChatFragment.shownParticipant = responseMessage.getCustomUserName();
                                        final HashMap<String, String> params = new HashMap<String, String>();
		                            	if(participant.equals("")){
		                            		params.put("participant", numericNumber);
		                            	}else{
		                            		params.put("participant", participant);
		                            	}
								    	params.put("shownParticipant", responseMessage.getCustomUserName());
								    	uUtilities.sendToActivity(params, context, thisActivity, ChatActivity.class);
                                        thisActivity.finish();
		                        		}else{
		                        			// When the chat screen is already active, its messages
		                        			// are reloaded and its input is cleared instead of
		                        			// opening a new screen. Each step's failure is caught
		                        			// separately.
		                        			Log.e("participant","else   null2222");
											try{
                                            Log.e("in try1","in try");
											new ChatFragment.getMessages().execute();
											}catch(Exception e){Log.e("in catch1","in catch");}
											try{
                                                Log.e("in try2","in try2");
                                                ChatFragment.textMessage.setText("");
                                            } catch(Exception e){
                                                Log.e("in catch2","in catch2");
                                                e.printStackTrace();
                                            }
		                        		}
		                            break;
		                        // Codes 1 to 9 each map to a toast. Codes 3 to 8 share a generic
		                        // retry message, and 9 reports the free-plan limit.
		                        case 1:
		                            Toast.makeText(context,
		                                    "The message was not sent because the user does not exists.",
		                                    Toast.LENGTH_LONG).show(); break;
		                        case 2:
		                            Toast.makeText(context,
		                                    "You cannot send a message to yourself.",
		                                    Toast.LENGTH_LONG).show();
		                        break;
		                        case 3:
		                        	Toast.makeText(context, "An error occured while sending the message. Please try again.",Toast.LENGTH_LONG).show();
		                        	break;
		                        case 4:
		                        	Toast.makeText(context, "An error occured while sending the message. Please try again.",Toast.LENGTH_LONG).show();
		                        	break;
		                        case 5:
                                    Toast.makeText(context, "An error occured while sending the message. Please try again.",Toast.LENGTH_LONG).show();
		                        	break;
		                        case 6:
                                    Toast.makeText(context, "An error occured while sending the message. Please try again.",Toast.LENGTH_LONG).show();
		                        	break;
		                        case 7:
                                    Toast.makeText(context, "An error occured while sending the message. Please try again.",Toast.LENGTH_LONG).show();
		                        	break;
		                        case 8:
                                    Toast.makeText(context, "An error occured while sending the message. Please try again.",Toast.LENGTH_LONG).show();
		                        	break;
		                        case 9:
		                            Toast.makeText(context, "The message was not sent because you have Free plan.",Toast.LENGTH_LONG).show();
		                            break;

		                    }

		            	}
		          }
		      }

    /**
     * Reads plan usage from "/plans/{username}/plan/usage" for the stored username. Only a full
     * success, at the transport level and with error code 0, updates the counters. Otherwise they
     * keep their previous values.
     */
    class getUsageInfo extends AsyncTask<Void, Void, Void> {

        ClearRestAPI api;
        ClearHttpResponse response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            api=new ClearRestAPI();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            response=api.get("/plans/"+shp.getString("username","")+"/plan/usage",null, GetPlanUsageResponse.class);
            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            super.onPostExecute(result);
            if(response.getErrorCode()==0 && response.getResponseCode()==200){
                GetPlanUsageResponse planResponse = (GetPlanUsageResponse) response.getContent();
                switch (planResponse.getErrorCode()) {
                    case 0:
                        messagesRemaining = planResponse.getMessagesLeft();
                        messagesTotal = planResponse.getTotalMessages();
                        break;
                }
            }
        }
    }

        /**
         * Keeps the aspect ratio. Example: 2000x1000 with newWidth 500 gives a ratio of 2.0 and a
         * height of 250. 1000x2000 gives 1000. The int cast truncates, so a very wide image can
         * reach a height of 0 or 1.
         */
        public static Bitmap getResizedBitmap(Bitmap bm, int newWidth) {
            float width = bm.getWidth();
            float height = bm.getHeight();
            float aspectRatio = width / height;
            int newHeight = (int)(newWidth / aspectRatio);
            return ThumbnailUtils.extractThumbnail(bm,newWidth,newHeight);
        }

        public static String getFileType(File file){
            // Takes the part of the MIME type before the slash. Example: "image/png" gives
            // "image".
            return FileUtils.getMimeType(file).split("/")[0];
        }

        /**
         * Picks the overlay icon drawn over a preview. Audio and video share the play triangle,
         * images get the download icon, and "application" and any other type get null.
         */
        public static Bitmap getFileTypeThumbnail(File file) {
            Bitmap thumb=null;
            switch (getFileType(file)){
                case "audio":
                    thumb=BitmapFactory.decodeResource(context.getResources(), R.drawable.play_video_triangle);
                    break;
                case "video":
                    thumb=BitmapFactory.decodeResource(context.getResources(), R.drawable.play_video_triangle);
                    break;
                case "image":
                    thumb=BitmapFactory.decodeResource(context.getResources(), R.drawable.chat_item_download_image);
                    break;
                case "application":
                    break;
            }

            return thumb;
        }



        /**
         * The chooser result comes back in onActivityResult under request code 6384. If no app can
         * handle it, nothing happens.
         */
        private void showChooser() {
            // Use the GET_CONTENT intent from the utility class
            Intent target = FileUtils.createGetContentIntent();
            // Create the chooser Intent
            Intent intent = Intent.createChooser(
                    target, getString(R.string.chooser_title));
            try {
                startActivityForResult(intent,6384);
            } catch (ActivityNotFoundException e) {
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode,
                                        Intent data) {
            // Request codes: 1 photo, 2 video, 3 audio recording, 6384 file picker. Each success
            // replaces uploadedMedia, sets the label and raises hasUploadFiles.
            super.onActivityResult(requestCode, resultCode, data);
            Bitmap previewThumbnail=null;
            switch (requestCode) {
                case 1:
                    //photo
                    if (resultCode != RESULT_OK) break; // camera cancelled: nothing to attach

                    // The camera was told to write to this same temp file in takePhoto, so the
                    // name "image.jpg" must match in both places.
                    File photoImageFile = uFileUtilities.getTempFile(this, "image.jpg");
                    String photoType = "image/jpg";
                    String photoName ="image.jpg";
                    String photoPath = photoImageFile.getPath();

                    uploadedMedia = new Media();
                    uploadedMedia.setName(photoName);
                    uploadedMedia.setPath(photoPath);
                    uploadedMedia.setExtension(photoType);
                    uploadedMedia.setFile(photoImageFile);

                    try {
                        previewThumbnail = uUtilities.getResizedBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(photoImageFile)),500);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    uploadedMedia.setThumbnail(previewThumbnail);
                    this.attachmentFileName.setText("image.jpg");
                    hasUploadFiles=true;

                    break;
                case 2:
                    //video
                    if (resultCode != RESULT_OK) break; // camera cancelled: nothing to attach
                    // Reads the file named in takeVideo's EXTRA_OUTPUT. The thumbnail is a
                    // MINI_KIND frame from that file.
                    File videoFile = uFileUtilities.getTempFile(this, "video.mp4");
                    String videoType = "video/mp4";
                    String videoName ="video.mp4";
                    String videoPath = videoFile.getPath();

                    uploadedMedia = new Media();
                    uploadedMedia.setName(videoName);
                    uploadedMedia.setPath(videoPath);
                    uploadedMedia.setExtension(videoType);
                    uploadedMedia.setFile(videoFile);

                    previewThumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
                    uploadedMedia.setThumbnail(previewThumbnail);
                    hasUploadFiles=true;
                    this.attachmentFileName.setText("video.mp4");

                    break;

                case 3:
                    //audio
                    File audioStoragePath = uFileUtilities.getTempFile(getApplicationContext(), "audio.aac");
                    String audioPath = audioStoragePath.getPath();
                    if (resultCode == RESULT_OK) {
                        data.getData();

                        try {
                            final String audioType = "audio/aac";
                            String audioName ="audio.aac";

                            uploadedMedia = new Media();
                            uploadedMedia.setName(audioName);
                            uploadedMedia.setPath(audioPath);
                            uploadedMedia.setExtension(audioType);
                            uploadedMedia.setFile(audioStoragePath);

                            previewThumbnail = BitmapFactory.decodeResource(ComposeMessageActivity.context.getResources(), R.drawable.play_video_triangle);
                            uploadedMedia.setThumbnail(previewThumbnail);
                            hasUploadFiles=true;
                            this.attachmentFileName.setText("audio.aac");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // A cancelled pick or a missing result intent leaves the current attachment
                // unchanged.
                case 6384:
                    if (resultCode == RESULT_OK) {
                        InputStream in = null;
                        OutputStream out = null;
                        if (data != null){
                            try {
                                final Uri uri = data.getData();
                                // Get the File path from the Uri
                                String path = FileUtils.getPath(this, uri);
                                // When the URI resolves to a path, the file is used in place,
                                // after the app-data check. The thrown IOException is caught below
                                // and logged, so nothing is attached.
                                if (path != null) {
                                    File file = new File(path);
                                    // Alternatively, use FileUtils.getFile(Context, Uri)
                                    if (isInsideAppDataDir(file)) {
                                        throw new IOException("File is not accessible: " + path);
                                    }
                                    if (file != null) {
                                        FileUtils.getExtension(path);
                                        String type=FileUtils.getMimeType(context,uri);
                                        String name=file.getName();

                                        uploadedMedia = new Media();
                                        uploadedMedia.setName(name);
                                        uploadedMedia.setPath(path);
                                        uploadedMedia.setExtension(type);
                                        uploadedMedia.setFile(file);

                                    }

                                } else {
                                    // Without a path, the display name is read from the provider
                                    // and the content is copied into a temp file. The name is
                                    // split at dots into a prefix and a suffix. Example:
                                    // "report.pdf" gives prefix "report" and suffix "pdf". A name
                                    // without a dot, or with a prefix under three characters,
                                    // makes the copy fail and be logged.
                                    Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
                                    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                    returnCursor.moveToFirst();

                                    String type=getContentResolver().getType(uri);
                                    String name=returnCursor.getString(nameIndex);
                                    String[] parts = name.split("\\.");

                                    File file = File.createTempFile(parts[0],parts[1]);
                                    // The copy is marked for deletion when the process exits.
                                    file.deleteOnExit();

                                    in = getContentResolver().openInputStream(uri);
                                    out = new FileOutputStream(file);
                                    byte[] buf = new byte[1024];
                                    int len;
                                    while ((len = in.read(buf)) != -1) {
                                        out.write(buf, 0, len);
                                    }

                                    uploadedMedia = new Media();
                                    uploadedMedia.setName(name);
                                    // path is null here. The Media points at the temp copy through
                                    // its file.
                                    uploadedMedia.setPath(path);
                                    uploadedMedia.setExtension(type);
                                    uploadedMedia.setFile(file);
                                }

                                // The preview depends on the top-level MIME type. Other types get
                                // no thumbnail but are still attached.
                                switch (uploadedMedia.getExtension().split("/")[0]){
                                    case "application":
                                        previewThumbnail = BitmapFactory.decodeResource(ComposeMessageActivity.context.getResources(), R.drawable.doc);
                                        break;
                                    case "audio":
                                        previewThumbnail = BitmapFactory.decodeResource(ComposeMessageActivity.context.getResources(), R.drawable.play_video_triangle);
                                        break;
                                    case "video":
                                        // Video preview
                                        previewThumbnail = FileUtils.getThumbnail(getApplicationContext(), uri);
                                        // The library thumbnail is tried first. If it returns
                                        // null, a frame is taken from the file path.
                                        if (previewThumbnail == null)
                                            previewThumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
                                        break;
                                    case "image":
                                        //image
                                        if (path == null){
                                            // With no file path, the image is decoded from the
                                            // content URI and scaled to width 500.
                                            previewThumbnail=getResizedBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), uri),500);
                                        }
                                        else{
                                            previewThumbnail = FileUtils.getThumbnail(getApplicationContext(), uri);
                                            if (previewThumbnail == null)
                                                previewThumbnail=getResizedBitmap(BitmapFactory.decodeFile(path),500);
                                            else
                                                previewThumbnail = getResizedBitmap(previewThumbnail,500);
                                        }

                                        break;
                                }
                                uploadedMedia.setThumbnail(previewThumbnail);
                                this.attachmentFileName.setText(uploadedMedia.getName());
                                // The flag is raised only after the thumbnail step succeeds. Any
                                // earlier exception jumps to the catch, leaving hasUploadFiles
                                // unchanged.
                                hasUploadFiles=true;
                            }
                            catch (Exception e) {
                                Log.e("FileSelectorTestActivity", "File select error", e);
                            }finally {
                                // The streams are closed here whether the copy succeeded or threw.
                                // Each close failure is only printed.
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
             * Choosing an item stores the timer at once: "30 sec" 30, "1 min" 60, "2 min" 120, "5
             * min" 300 seconds. timeLeft keeps the label for the confirmation toast. Cancel, or
             * confirming without a choice, resets both.
             */
            private void timerDialogView(){
                final CharSequence[] items = {"30 sec","1 min", "2 min", "5 min"};
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Set Timer");
                builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        timeLeft = (String) items[item];
                        switch(item){
                            case 0:
                                timerSet = 30;
                                break;
                            case 1:
                                timerSet = 60;
                                break;
                            case 2:
                                timerSet = 120;
                                break;
                            case 3:
                                timerSet = 300;
                                break;

                        }
                    }
                });
                builder.setPositiveButton("Set & Send", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // timerSet is -1 only when nothing was picked, because Cancel and each
                        // finished send reset it.
                        if (timerSet != -1) {
                            if(messageContainerET.getText().toString().length()!=0){
                                // Sending through the button's click handler applies the same
                                // routing, so the send tasks read timerSet as deleteAfterSeconds.
                                sendMessageBtn.performClick();
                                Toast.makeText(ComposeMessageActivity.this, "Message will be deleted after " + timeLeft + ".", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ComposeMessageActivity.this, "Cannot send empty message.", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            timerSet = -1;
                            timeLeft = "";
                            Toast.makeText(ComposeMessageActivity.this, "You cannot set an empty timer.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });


                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        timerSet = -1;
                        timeLeft = "";
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }

            /**
             * Seconds after which sent messages are deleted; -1 means no timer. The send tasks
             * pass it as deleteAfterSeconds and reset it once their send is done.
             */
            private static long timerSet = -1;
            /**
             * The chosen timer's label, used only in the confirmation toast. It is reset together
             * with timerSet.
             */
            private static String timeLeft = "";


    /**
     * Item order sets the action: 0 opens the file chooser, 1 the camera, 2 the video camera and 3
     * the audio recorder. Each leads back to onActivityResult.
     */
    private void attachDialogView(){
		final CharSequence[] items = {"Media", "Take Picture", "Record Video", "Record Audio"};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int item) {
    			switch(item){
                    case 0:
                        showChooser();
                        break;
    				case 1:
                        takePhoto();
    					break;
    				case 2:
    					takeVideo();
    					break;
    				case 3:
                        registerAudio();
                        break;
    			}
    	    }
    	});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

    private void takePhoto() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera is asked to write to the temp "image.jpg". Request code 1 makes
        // onActivityResult read that same file.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(uFileUtilities.getTempFile(this, "image.jpg")));
        startActivityForResult(cameraIntent, 1);
    }

    private void takeVideo() {
        Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // The same approach for video: the temp "video.mp4" is written, and request code 2 reads
        // it back.
        videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(uFileUtilities.getTempFile(this, "video.mp4")));
        startActivityForResult(videoIntent, 2);
    }


    private void registerAudio() {
        // The recorder is an activity in this app. Its output path is passed as a plain path
        // string, not a URI. Request code 3 reads "audio.aac" back.
        Intent audioIntent = new Intent(context,AudioRecorderActivity.class);

        // ChatFragment.isAvailable decides whether the intent can be launched. If not, a toast
        // explains that no recorder is available.
        if (ChatFragment.isAvailable(context,audioIntent)) {
            audioIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(uFileUtilities.getTempFile(this, "audio.aac")).getPath());
            startActivityForResult(audioIntent, 3);
        }
        else
            Toast.makeText(context,"There is no app to record audio on this device.", Toast.LENGTH_LONG).show();
    }

}
