/*
 * Shows the user's contacts beside a numeric keypad whose toolbar field serves both as the number
 * being dialled and as a contact search box. onResume loads contacts through getContacts, which
 * wraps them in a ContactListAdapter and rebuilds the letter maps used by the side alphabet bar
 * and the row headers. The keypad slides off-screen and back under the dialerVisible flag, which
 * the toolbar buttons, the keypad close button and the back key all consult and flip. Pressing
 * call either places a phone call for input whose last ten characters parse as a number, or hands
 * the text to GetUserIdAndMakeVoipCall to look up a user and place a VoIP call. The activity, its
 * context and several views sit in static fields so the static adapter and the background task can
 * reach them.
 */
package com.pririZa.clear.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pririZa.clear.AbstractClasses.MenuActivity;
import com.pririZa.clear.Fragments.InboxFragment;
import com.pririZa.clear.R;
import com.pririZa.clear.uUtilities.uCallUtilities;
import com.pririZa.clear.uUtilities.uUtilities;
import com.pririZa.clear.viewHolders.ContactsViewHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import net.galvilin.clear.AndroidRestClient.ClearRestAPI;
import net.galvilin.clear.AndroidRestClient.Models.Contact;
import net.galvilin.clear.AndroidRestClient.Models.ContactCustom;

/**
 * Extends MenuActivity, whose inherited fields (drawerlayout, the menu buttons, shp,
 * profilePicture) are assigned here and whose putListenersToUIComponents is extended below.
 */
public class DialerActivity extends MenuActivity {

/**
 * Dial field and search box in one: keypad buttons append to it, and every text change, typed or
 * set by a button, reruns showFilteredContacts.
 */
static EditText toolbartitle;
RelativeLayout show_dialer_button;
Toolbar toolbar;
/**
 * ListOfContacts is the full list last loaded by getContacts; actualContactList is the adapter
 * currently attached to contactList and is replaced on every filter change.
 */
static ListView contactList;
public static ContactListAdapter actualContactList;
static List<Contact> ListOfContacts;
LinearLayout dialer_cantainer;
private float menuX = 0;
RelativeLayout dialer_but_0;
RelativeLayout dialer_but_1,dialer_but_2, dialer_but_3, dialer_but_4,dialer_but_5, dialer_but_6, dialer_but_7,dialer_but_8, dialer_but_9, dialer_but_star,dialer_but_diesis, dialer_but_contacts,dialer_but_call, dialer_but_add, dialer_but_close;
TextView toolbarMenuTXT;
/**
 * Keypad Y read once during setup and later used as the translationY target that brings the keypad
 * back into view.
 */
float dialer_posY;
/**
 * dialerVisible is true while the keypad is on screen and decides whether the show, close, menu
 * and back actions hide the keypad or do their other job.
 */
boolean dialerVisible, firstTime, SearchAfterContactLoad;

	/**
	 * Static so the static adapter and GetUserIdAndMakeVoipCall can show toasts and start calls;
	 * context holds the application context, both set in onCreate.
	 */
	static Activity thisActivity;
	static Context context;
	static ProgressBar loading;

	/**
	 * Filled by getIndexList: lowercased first letter to the first row position, and to the run
	 * length shown in row headers.
	 */
	static Map<String, Integer> mapIndex;
    static Map<String, Integer> contactTotalIndex;

	static boolean hasLoadedContacts;

	static boolean filterContacts;
	private static List<Contact> selectedListOfContacts;
	/**
	 * Pool from uUtilities on which the username call task runs.
	 */
	private static  ThreadPoolExecutor executor;
	private LocalBroadcastManager broadcastManager;
	ImageView menu_toolbar_icon;
	
	@Override
	protected void onResume() {
	    super.onResume();
	    try {
			getContacts();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a new adapter over uUtilities.getContactList, then the letter maps. Filling the maps
	 * after setAdapter still precedes row binding, because rows are bound in a later layout pass
	 * on the UI thread. Needs contactList, context and loading from onCreate.
	 */
	public static void getContacts(){
			ListOfContacts = uUtilities.getContactList();
			actualContactList = new ContactListAdapter(context, ListOfContacts);
			contactList.setAdapter(actualContactList);
			getIndexList();
			actualContactList.notifyDataSetChanged();
			loading.setVisibility(View.GONE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		// These flags are static and outlive the activity, so they are reset before each creation.
		hasLoadedContacts = false;
		filterContacts = false;
		super.onCreate(savedInstanceState);
		thisActivity = this;
		setContentView(R.layout.dialer_layout);
		context = getApplicationContext();  
		toolbar = (Toolbar) findViewById(R.id.toolbar);  
		toolbar.setContentInsetsAbsolute(0, 0);
	    setSupportActionBar(toolbar); 
	    broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
		// Empty placeholder adapter until onResume loads real contacts.
		actualContactList = new ContactListAdapter(getApplicationContext(), new ArrayList<Contact>());
		executor = uUtilities.getPoolExecutor();
	    // View lookups must come first: the listener setup dereferences every view field assigned
	    // there.
	    inicialiseUIComponents();

		putListenersToUIComponents();
		displayIndex();
		firstTime = true;
	}
	
	/**
	 * Looks up views for this screen and the inherited side menu, fills the menu header from shp,
	 * and sets the starting state: keypad visible, progress bar showing and the field hinting for
	 * a phone number.
	 */
	private void inicialiseUIComponents(){
		drawerlayout = (DrawerLayout) findViewById(R.id.DrawerLayout);
		show_dialer_button = (RelativeLayout) findViewById(R.id.show_dialer_button);
		dialerVisible = true;
		toolbarMenuBtn = (RelativeLayout)toolbar.findViewById(R.id.menu_toolbar_btn);
		menu_toolbar_icon = (ImageView)toolbar.findViewById(R.id.menu_toolbar_icon);
		toolbarMenuTXT =(TextView)toolbar.findViewById(R.id.toolbarMenuTXT);
		backBtn = (RelativeLayout)toolbar.findViewById(R.id.toolbar_back_btn);
		toolbartitle = (EditText) toolbar.findViewById(R.id.toolbar_title);		
		toolbarMenuArrowIV = (ImageView) toolbar.findViewById(R.id.menu_arrow_toolbar_icon);
		
		// The menu button starts shifted right by the full dimension; hiding the keypad moves it
		// back to half that shift.
		toolbarMenuBtn.setTranslationX(toolbarMenuBtn.getTranslationX()+getResources().getDimension(R.dimen.toolbar_menu_button_move_dim));
		
		// The profile photo and its status border are set up only when a stored picture exists;
		// otherwise profilePicture is left as inherited.
		if(uUtilities.getMyProfilePicture()!=null){
			profilePicture = (ImageView) findViewById(R.id.profile_photo);
		   
		    Bitmap bitmap = uUtilities.getCroppedBitmap(uUtilities.getMyProfilePicture(), 200);
		    
		    profilePicture.setImageBitmap(bitmap);
		    profilePictureBorder = (RelativeLayout) findViewById(R.id.userMenuFoto);
		    //the background for the border is set according to the status
		    switch(shp.getString("status_name", "")){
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
	    			// Any other status, including the empty default, keeps the border from the
	    			// layout.
	    			break;
	    	}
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
		deleteinboxMenuitem =(RelativeLayout)findViewById(R.id.deleteMenuBtn);
		inviteFriendsBtn =(RelativeLayout)findViewById(R.id.inviteMenuBtn);
		userMenuNameTV.setText(shp.getString("first_name", "")+ " " + shp.getString("last_name", ""));
		userMenuStatusTV.setText(shp.getString("status_name", "Error"));
		
		loading = (ProgressBar)findViewById(R.id.loading);
		loading.setVisibility(View.VISIBLE);
		contactList = (ListView)findViewById(R.id.contactsList);
		contactList.setVisibility(View.VISIBLE);
		dialer_cantainer = (LinearLayout) findViewById(R.id.dialer_cantainer);
		dialer_but_0 = (RelativeLayout) findViewById(R.id.dialer_but_0);
		dialer_but_1 = (RelativeLayout) findViewById(R.id.dialer_but_1);
		dialer_but_2 = (RelativeLayout) findViewById(R.id.dialer_but_2);
		dialer_but_3 = (RelativeLayout) findViewById(R.id.dialer_but_3);
		dialer_but_4 = (RelativeLayout) findViewById(R.id.dialer_but_4);
		dialer_but_5 = (RelativeLayout) findViewById(R.id.dialer_but_5);
		dialer_but_6 = (RelativeLayout) findViewById(R.id.dialer_but_6);
		dialer_but_7 = (RelativeLayout) findViewById(R.id.dialer_but_7);
		dialer_but_8 = (RelativeLayout) findViewById(R.id.dialer_but_8);
		dialer_but_9 = (RelativeLayout) findViewById(R.id.dialer_but_9);
		dialer_but_star = (RelativeLayout) findViewById(R.id.dialer_but_star);
		dialer_but_diesis = (RelativeLayout) findViewById(R.id.dialer_but_diesis);
		dialer_but_contacts = (RelativeLayout) findViewById(R.id.dialer_but_contacts);
		dialer_but_call = (RelativeLayout) findViewById(R.id.dialer_but_call);
		dialer_but_add = (RelativeLayout) findViewById(R.id.dialer_but_add);
		dialer_but_close = (RelativeLayout) findViewById(R.id.dialer_but_close);
		// Read before the first layout pass; this is the translationY value the keypad is later
		// animated back to.
		dialer_posY = dialer_cantainer.getY();
		dialer_cantainer.setVisibility(View.VISIBLE);
		toolbartitle.setCursorVisible(true);
		toolbartitle.setHint("Phone Number");
	}

	/**
	 * Fills the side bar with 27 tappable labels, '#' then A to Z. A tap lowercases the label and
	 * scrolls to mapIndex's position for it; when the letter has no entry or contacts are not
	 * loaded yet, the null lookup fails on unboxing and the exception is only printed, so nothing
	 * scrolls. '#' has an entry only if a first name starts with '#'.
	 */
	private void displayIndex() {
        char[] alphabet = "#abcdefghijklmnopqrstuvwxyz".toCharArray(); 
        LinearLayout indexLayout = (LinearLayout) findViewById(R.id.side_index);
        
        for (char index : alphabet) {
            TextView textView = (TextView) this.getLayoutInflater().inflate( R.layout.side_index_item, null); 
            textView.setText(String.valueOf(index).toUpperCase());
            textView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					TextView selectedIndex = (TextView) v;
					try{
						contactList.setSelection(mapIndex.get(selectedIndex.getText().toString().toLowerCase()));
					} catch(Exception e){
						e.printStackTrace();
					}
				}
			});
            indexLayout.addView(textView);
        }
   }

	 /**
	  * Builds two maps keyed by the lowercased first letter of each first name. mapIndex holds the
	  * position of the first contact with that letter. contactTotalIndex holds how many adjacent
	  * contacts share it. For Anna, Alex, Bob this gives mapIndex {a=0, b=2} and contactTotalIndex
	  * {a=2, b=1}. An empty first name is filed under " ", as the first row's header reads it. The counts are per-letter totals only when
	  * the list is grouped by first letter; if a letter reappears later, the later run's count
	  * replaces the earlier one.
	  */
	 private static void getIndexList() {
	        mapIndex = new LinkedHashMap<String, Integer>();
	        contactTotalIndex = new LinkedHashMap<String, Integer>();
	        int indexCounter = 0;
	        if(ListOfContacts != null){
		        for (int i = 0; i< ListOfContacts.size(); i++) {
		        	indexCounter++;
		        	String contactFirstName = ListOfContacts.get(i).getFirstName();
		        	// A null first name concatenates to "null ", so it is filed under "n".
		        	String index = (contactFirstName + " ").substring(0, 1).toLowerCase();
		            if (mapIndex.get(index) == null)
		                mapIndex.put(index, i);
		            // A run ends where the next contact's letter differs or at the last contact;
		            // indexCounter then holds the run length and restarts from zero.
		            if(i<ListOfContacts.size()-1){
		            	if(!(ListOfContacts.get(i).getFirstName() + " ").substring(0, 1).toLowerCase().equalsIgnoreCase((ListOfContacts.get(i+1).getFirstName() + " ").substring(0, 1).toLowerCase())){
		            		contactTotalIndex.put((ListOfContacts.get(i).getFirstName() + " ").substring(0, 1).toLowerCase(), indexCounter);
		            		indexCounter = 0;
		            	}
		            } else if(i == ListOfContacts.size()-1){
	            		contactTotalIndex.put((ListOfContacts.get(i).getFirstName() + " ").substring(0, 1).toLowerCase(), indexCounter);
	            	}
		        }
	        }
	    }

	@Override
	protected void putListenersToUIComponents() {
		super.putListenersToUIComponents();
		toolbartitle.setOnFocusChangeListener(new View.OnFocusChangeListener(){

	   			@Override
	   			public void onFocusChange(View v, boolean hasFocus) {
	   				if(hasFocus && dialerVisible && !firstTime){
	   					firstTime = false;
	   					toolbartitle.setHint("Search Contacts");
	   					toolbartitle.setFocusableInTouchMode(true);
						toolbartitle.setText("");
						toolbartitle.requestFocus();
	   					toolbarMenuBtn.setTranslationX(getResources().getDimension(R.dimen.toolbar_menu_button_move_dim)/2);
	   					toolbarMenuTXT.setText("Menu");
	   					dialer_cantainer.animate().translationY(drawerlayout.getHeight()*2);
	   					dialerVisible = false;
	   				}
	   			}
	   		});
		
	   	// Every change, including setText calls from the keypad buttons and the clears in other
	   	// listeners, reruns the contact filter with the whole field text.
	   	toolbartitle.addTextChangedListener(new TextWatcher(){

	   			@Override
	   			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	   			}
			
	   			@Override
	   			public void onTextChanged(CharSequence s, int start, int before, int count) {
	   				showFilteredContacts(toolbartitle.getText().toString());
	   			}

	   			@Override
	   			public void afterTextChanged(Editable arg0) {
	   			}
	   		});	

		 // Tapping the field switches it to search: clears it, takes focus and slides the keypad
		 // below the screen, leaving the menu button's shift and label as they were.
		 toolbartitle.setOnClickListener(new View.OnClickListener(){
	   			@Override
	   			public void onClick(View v) {
	   					toolbartitle.setFocusableInTouchMode(true);
	   					toolbartitle.setText("");
	   					toolbartitle.requestFocus();
	   					dialer_cantainer.animate().translationY(drawerlayout.getHeight()*2);
	   					toolbartitle.setHint("Search Contacts");
	   					dialerVisible = false;
	   			}
	   		});
	    
		// Toggles the keypad. Hiding animates it to twice the drawer height, below the visible
		// area, and turns the field into a search box; showing first jumps it to that off-screen
		// position and then animates it to dialer_posY, so it slides up from below.
		show_dialer_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				drawerlayout.closeDrawers();
				if(dialerVisible == true){
					toolbartitle.setHint("Search Contacts");
					toolbartitle.setFocusableInTouchMode(true);
					toolbartitle.requestFocus();
	   				toolbarMenuBtn.setTranslationX(getResources().getDimension(R.dimen.toolbar_menu_button_move_dim)/2);
	   				toolbarMenuTXT.setText("Menu");
					dialer_cantainer.animate().translationY(drawerlayout.getHeight()*2);
					dialerVisible = false;
					toolbartitle.setEnabled(true);
				} else {
					toolbartitle.setHint("Phone Number");
					// Taps no longer focus the field while dialing; the field's click listener
					// turns this back on.
					toolbartitle.setFocusableInTouchMode(false);
					dialer_cantainer.setY(drawerlayout.getHeight()*2);
	   				toolbarMenuBtn.setTranslationX(getResources().getDimension(R.dimen.toolbar_menu_button_move_dim));
	   			    RelativeLayout.LayoutParams menuButLP = (RelativeLayout.LayoutParams) toolbarMenuBtn.getLayoutParams();
					// setMargins takes pixels, so this is a 15 pixel right margin.
					menuButLP.setMargins(0, 0, 15, 0);
	   			    toolbarMenuBtn.setLayoutParams(menuButLP);
	   			    
					dialer_cantainer.setVisibility(View.VISIBLE);
					dialer_cantainer.animate().translationY(dialer_posY);
					dialerVisible = true;
					// The soft keyboard would cover the keypad, so it is hidden from whichever
					// view holds focus.
					View view = thisActivity.getCurrentFocus();
					if (view != null) {
						InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
				}
				Log.e("CLEAR", "show_dialer_button = " + dialerVisible + " ,posy = " + dialer_cantainer.getY());
			}
		});
		// Same toggle as show_dialer_button, but it leaves the field's focusability and the menu
		// button's shift alone, and showing animates from the current position instead of jumping
		// below first.
		dialer_but_close.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				drawerlayout.closeDrawers();
				if(dialerVisible == true){
					dialer_cantainer.animate().translationY(drawerlayout.getHeight()*2);
					toolbartitle.setHint("Search Contacts");
					dialerVisible = false;
				} else {
					dialer_cantainer.setVisibility(View.VISIBLE);
	   			    RelativeLayout.LayoutParams menuButLP = (RelativeLayout.LayoutParams) toolbarMenuBtn.getLayoutParams();
					menuButLP.setMargins(0, 0, 15, 0);
	   			    toolbarMenuBtn.setLayoutParams(menuButLP);
	   			    
					dialer_cantainer.animate().translationY(dialer_posY);
					dialerVisible = true;
					View view = thisActivity.getCurrentFocus();
					if (view != null) {
						InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
				}
				Log.e("CLEAR", "show_dialer_button = " + dialerVisible + " ,posy = " + dialer_cantainer.getY());
			}
		});
		dialer_but_add.setLongClickable(true);
	    // Long press clears the field; a plain click removes the last character, e.g. "5551"
	    // becomes "555", and does nothing on an empty field.
	    dialer_but_add.setOnLongClickListener(new View.OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				toolbartitle.setText("");
				toolbartitle.setHint("Phone Number");
				return true;
			}
	    });
		dialer_but_add.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String nr = toolbartitle.getText().toString();
				if(nr.length()>0){
					nr = nr.substring(0, nr.length()-1);
					toolbartitle.setText(nr);
				}
			}
		});
		dialer_but_0.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				toolbartitle.setText(toolbartitle.getText().toString()+"0");
			}
		});
		dialer_but_0.setLongClickable(true);
		// Long-pressing 0 appends '+'; returning true keeps the click from also appending '0'.
		dialer_but_0.setOnLongClickListener(new View.OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				toolbartitle.setText(toolbartitle.getText().toString()+"+");
				return true;
			}
		});
		// Each digit key appends one character, and because the filter runs on every change, the
		// list narrows to names containing the digits typed.
		dialer_but_1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				toolbartitle.setText(toolbartitle.getText().toString()+"1");
			}
		});
		dialer_but_2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				toolbartitle.setText(toolbartitle.getText().toString()+"2");
			}
		});
		dialer_but_3.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				toolbartitle.setText(toolbartitle.getText().toString()+"3");
			}
		});
		dialer_but_4.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				toolbartitle.setText(toolbartitle.getText().toString()+"4");
			}
		});
		dialer_but_5.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				toolbartitle.setText(toolbartitle.getText().toString()+"5");
			}
		});
		dialer_but_6.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				toolbartitle.setText(toolbartitle.getText().toString()+"6");
			}
		});
		dialer_but_7.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				toolbartitle.setText(toolbartitle.getText().toString()+"7");
			}
		});
		dialer_but_8.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				toolbartitle.setText(toolbartitle.getText().toString()+"8");
			}
		});
		dialer_but_9.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				toolbartitle.setText(toolbartitle.getText().toString()+"9");
			}
		});
		dialer_but_call.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String nr = toolbartitle.getText().toString();
				if(!uUtilities.isInternetAvailable()){
					Toast.makeText(thisActivity, "Please check your internet connection", Toast.LENGTH_SHORT).show();
				} else {
					if(nr.length()>0){
						// call this number
						try{
							// With a connection, the last ten characters choose the route.
							// "+15551234567" gives "5551234567", which parses, so a phone call is
							// attempted; "alice" is shorter than ten, substring throws, and the
							// outer catch sends it to GetUserIdAndMakeVoipCall; "johnsmith99"
							// yields "ohnsmith99", which fails parsing, leaves p_number at -1 and
							// takes the same route.
							long p_number = -1;
							String new_number = nr.substring(nr.length()-10);
							try{
								p_number = Long.parseLong(new_number);
							}catch(Exception e){
							}
							if(p_number!=-1){
								try{
									// PlanName defaults to "Free" when unset, so a phone call is
									// placed only once a stored plan name without "Free" exists;
									// otherwise the plan dialog shows. Any exception here becomes
									// the registration toast.
									if(shp.getString("PlanName", "Free").contains("Free")){
										uUtilities.showPlanAlertDialog(thisActivity);
									}else{
										// The parsed long is passed, so leading zeros drop:
										// "0123456789" is dialled as 123456789.
										InboxFragment.makeBWCall(String.valueOf(p_number), String.valueOf(p_number), context);
									}
								}catch(Exception e){
									Toast.makeText(getApplicationContext(), "Please wait for the account to be registered", Toast.LENGTH_SHORT).show();
								}
							} else{
								GetUserIdAndMakeVoipCall getIdAndCall = new GetUserIdAndMakeVoipCall(DialerActivity.this);
								getIdAndCall.executeOnExecutor(executor, nr);
							}
						} catch(Exception e){
							GetUserIdAndMakeVoipCall getIdAndCall = new GetUserIdAndMakeVoipCall(DialerActivity.this);
							getIdAndCall.executeOnExecutor(executor, nr);
						}
					} else{
						Toast.makeText(getApplicationContext(), "Please type a number or a username to call", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		// While the keypad is up a tap only hides it; once hidden, taps open or close the
		// right-hand drawer.
		toolbarMenuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					if(dialerVisible){
						toolbarMenuTXT.setText("Menu");
						toolbartitle.setHint("Search Contacts");
						dialer_cantainer.animate().translationY(drawerlayout.getHeight()*2);
						dialerVisible = false;
					} else {
						toolbartitle.setHint("Phone Number");
						if (drawerlayout.isDrawerOpen(Gravity.RIGHT)) {
	                        drawerlayout.closeDrawers();
						}	else{
							drawerlayout.openDrawer(Gravity.RIGHT);
						}
					}
				}
		});
		 // This screen is the dialer, so its own menu entry just closes the drawer.
		 dialerMenuBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					drawerlayout.closeDrawers();
				}
		 });

		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Whitespace-only input restores the full list; other input keeps contacts whose first or last
	 * name contains it, ignoring case, so "an" keeps Anna and Dan. Each call installs a new
	 * adapter, and row headers still show run lengths from the full list. With contacts not loaded
	 * and non-blank input nothing changes.
	 */
	private void showFilteredContacts(String word){
		if(word.trim().equalsIgnoreCase("")){
			actualContactList = new ContactListAdapter(context, ListOfContacts);
			contactList.setAdapter(actualContactList);
		} else if(ListOfContacts != null){
			List<Contact> auxContactList = new ArrayList<Contact>();
			for(Contact contact: ListOfContacts){
				if(contact.getFirstName().toLowerCase().contains(word.toLowerCase()) || contact.getLastName().toLowerCase().contains(word.toLowerCase()))
					auxContactList.add(contact);
			}
			actualContactList = new ContactListAdapter(context,auxContactList);
			contactList.setAdapter(actualContactList);
		}
	}
	
	/**
	 * Splits on spaces, skipping runs of them: "  ab  cd" gives [ab, cd]. A one-character string
	 * comes back whole even if it is a space, an all-space string such as "   " comes back as one
	 * element, and an empty string gives an empty list.
	 */
	public static List<String> splitString(String stringtext) {
	    List<String> wordList = new ArrayList<String>();
	    int lastpos= 0;
	    if (stringtext.length()!= 1){
	    	for (int i=0; i < stringtext.length(); i++) {
	    	    if (stringtext.charAt(i) == ' ' && lastpos < i) {
	    	        wordList.add(stringtext.substring(lastpos, i));
	    	        lastpos = i+1;
	    	    } else if(stringtext.charAt(i) == ' ')
	    	        lastpos = i+1;
	    	}
	    	if (lastpos < stringtext.length())
	    	    wordList.add(stringtext.substring(lastpos)); // the last word has no space after it
	    } else
	    	wordList.add(stringtext); 
	    if(wordList.size() == 0){
	        if(stringtext.length()>0)
	        	wordList.add(stringtext);
	    }
	    return wordList;
	}
	
	/**
	 * Returns true as soon as any word is a case-insensitive prefix of the contact's first name,
	 * last name or contact username: "jo" matches John through its prefix "Jo". A word longer than
	 * the field is compared with the whole, shorter field and so cannot match. With words given
	 * and none matching, the result is false.
	 */
	public static boolean CheckIfHasContactsToMatchSearch(List<String> divided, ContactCustom contact){
		// a missing or empty word list matches every contact
		boolean matches = true;
		if(divided != null){
			if(divided.size() != 0){
					for(int i=0; i<divided.size(); i++){
						String word = divided.get(i);
						String value = contact.getFirstName();
						
						String numePrefix;
						if(word.length()<=value.length())
							numePrefix = value.substring(0, word.length());
						else
							numePrefix = value.substring(0, value.length());
						if(word.equalsIgnoreCase(numePrefix)){
							return matches;
						}
						value = contact.getLastName();
						if(word.length()<=value.length())
							numePrefix = value.substring(0, word.length());
						else
							numePrefix = value.substring(0, value.length());
						if(word.equalsIgnoreCase(numePrefix)){
							return matches;
						}
						value = contact.getContactUserName();
						if(word.length()<=value.length())
							numePrefix = value.substring(0, word.length());
						else
							numePrefix = value.substring(0, value.length());
						if(word.equalsIgnoreCase(numePrefix)){
							return matches;
						}
					}
					matches = false;
			}
		}
		return matches;
	}
	 
	@Override
	public void onBackPressed() {
			if(dialerVisible == true){
				dialer_cantainer.animate().translationY(drawerlayout.getHeight()*2);
				toolbartitle.setHint("Search Contacts");
				dialerVisible = false;
			}else{
				finish();
			}
	}
	
	 /**
	  * Keeps the aspect ratio for the requested width: a 400x200 bitmap with newWidth 100 has
	  * factor 2 and becomes 100x50; extractThumbnail scales and centre-crops to that size.
	  */
	 public static Bitmap getResizedBitmap(Bitmap bm, int newWidth) {
		 float width = bm.getWidth();
		 float height = bm.getHeight();
		 float factor=width/height;
		 int newHeight= (int) (newWidth/factor);
		 return ThumbnailUtils.extractThumbnail(bm,newWidth,newHeight);
	}
	 
	/**
	 * Downloads the user's preview picture off the UI thread and shows it cropped in the menu's
	 * profile image. The REST client and username are prepared in onPreExecute on the UI thread; a
	 * failed download prints the error and leaves bytesReceived null.
	 */
	private class getProfilePictureRequest extends AsyncTask<Void, Void, String>{
		ClearRestAPI api;
		String currentUser;
		Bitmap bitmap;
		byte[] bytesReceived = null;
		
		@Override
		protected void onPreExecute() {
			api = new ClearRestAPI();
		    currentUser = shp.getString("username","");
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			try {
				bytesReceived = api.downloadFile("/users/"+currentUser+"/picture/preview", null, null);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Undecodable bytes fall back to the bundled user1 image with a toast; a failed
			// download falls back to it silently.
			if(bytesReceived != null){
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				bitmap = BitmapFactory.decodeByteArray(bytesReceived, 0,
				        bytesReceived.length, bmOptions);
				bytesReceived = null;
				if(bitmap == null){
				    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.user1);
				    Toast.makeText(context, "Something went wrong while loading the profile photo.", Toast.LENGTH_SHORT).show();
				}
			}else{
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.user1);
			}
			bitmap = uUtilities.getCroppedBitmap(bitmap, 200);
			profilePicture.setImageBitmap(bitmap);
			super.onPostExecute(result);
		}
		
	}

	/**
	 * Binds contacts to rows, shows a letter header with its run length from contactTotalIndex
	 * wherever the first letter changes from the previous row, and starts a call when a row is
	 * tapped.
	 */
	public static class ContactListAdapter extends BaseAdapter {

		private LayoutInflater inflater = null;
		List<Contact> listOFContactData;

		List<View> listOFContactviewItems;

		/**
		 * Static, so it is shared by all adapters and each constructor overwrites it.
		 */
		static Context context;

		public ContactListAdapter(Context cntx, List<Contact> Contacts){
			context = cntx;
			inflater = (LayoutInflater) cntx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listOFContactviewItems = new ArrayList<View>();
			// A null list becomes an empty one so getCount returns 0 instead of throwing.
			if(Contacts == null)
				listOFContactData = new ArrayList<Contact>();
			else
				listOFContactData = Contacts;
		}

		@Override
		public int getCount() {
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

		public String getContactUsername(int position){
			return listOFContactData.get(position).getUserName();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ContactsViewHolder holder;
			// New row views store a holder in their tag for reuse; the default image is decoded
			// once per new row view.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.dialer_contact_list_item, null);
				holder = new ContactsViewHolder();
				holder.username = (TextView) convertView.findViewById(R.id.username);
				holder.firstName = (TextView) convertView.findViewById(R.id.profile_name);
				holder.profilePicture = (ImageView) convertView.findViewById(R.id.profile_img);
				holder.alphabetIndex = (TextView) convertView.findViewById(R.id.contact_alphabet);
                holder.totalAlphabetIndex = (TextView) convertView.findViewById(R.id.contact_total_number);
				holder.profilePictureBorder = (RelativeLayout) convertView.findViewById(R.id.compose_message_contact_icon);
				holder.defaultProfileImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.user_logo_male);
				convertView.setTag(holder);

			} else {
				holder = (ContactsViewHolder) convertView.getTag();
			}
			boolean hideThisContact = false;
			try{
				// Thumbnails are keyed by contact id; a missing entry or null thumbnail shows the
				// default image, and an exception leaves whatever the recycled row showed.
				if(uUtilities.getContactThumbnails()!=null && uUtilities.getContactThumbnails().containsKey(listOFContactData.get(position).getId()) && uUtilities.getContactThumbnails().get(listOFContactData.get(position).getId()).getThumbnail() != null){
					Bitmap tempBitmap = uUtilities.getCroppedBitmap(uUtilities.getContactThumbnails().get(listOFContactData.get(position).getId()).getThumbnail(), 200);
					holder.profilePicture.setImageBitmap(tempBitmap);
				} else {
					holder.profilePicture.setImageBitmap(holder.defaultProfileImage);
				}
			} catch(Exception e){
				e.printStackTrace();
			}
			holder.username.setText(listOFContactData.get(position).getContactUserName());
			try {
				holder.firstName.setText(listOFContactData.get(position).getFirstName() + " "+ listOFContactData.get(position).getLastName());
				listOFContactviewItems.add(position, convertView);
			} catch (Exception e) {
			}			
			// For Anna, Alex, Bob the header shows "A" with 2 on row 0, hides on row 1, and shows
			// "B" with 1 on row 2; the comparison ignores case.
			if(position > 0){
				if(!(listOFContactData.get(position).getFirstName() + " ").substring(0, 1).toUpperCase().equalsIgnoreCase((listOFContactData.get(position-1).getFirstName() + " ").substring(0, 1).toUpperCase())){
					((View) holder.alphabetIndex.getParent()).setVisibility(View.VISIBLE);
					holder.alphabetIndex.setText((listOFContactData.get(position).getFirstName() + " ").substring(0, 1).toUpperCase());
					holder.totalAlphabetIndex.setText(contactTotalIndex.get(holder.alphabetIndex.getText().toString().toLowerCase()).toString());
				} else
					((View) holder.alphabetIndex.getParent()).setVisibility(View.GONE);
			} else {
				((View) holder.alphabetIndex.getParent()).setVisibility(View.VISIBLE);
				// Row 0 takes its letter from the displayed full name, which begins with the first
				// name, so an empty first name gives " ", the key getIndexList files it under.
				holder.alphabetIndex.setText(holder.firstName.getText().toString().substring(0, 1).toUpperCase());
				holder.totalAlphabetIndex.setText(contactTotalIndex.get(holder.alphabetIndex.getText().toString().toLowerCase()).toString());
			}
			
			// A new listener is set on every bind, so a recycled view acts for its current row;
			// id, user and contactId are captured when the row is bound.
			convertView.setOnClickListener(new View.OnClickListener() {
	            final long id= listOFContactData.get(position).getUserId();
	            final String user= listOFContactData.get(position).getContactUserName();
	            final String contactId= String.valueOf(listOFContactData.get(position).getId());
	            @Override
	            public void onClick(View v) {
	            	if(!uUtilities.isInternetAvailable()){
	            		Toast.makeText(thisActivity, "Please check yur internet connection", Toast.LENGTH_SHORT).show();
	            	} else {
		                // Contacts with a positive user id and non-empty user name get a VoIP call
		                // keyed by contact id; the rest get a phone call to their phone number.
		                if(id>0 && !listOFContactData.get(position).getUserName().isEmpty()){
			                uCallUtilities.makeVoipCall(contactId, String.valueOf(id), user, context, thisActivity);
		                } else {
		                // call bandwidth
		                	String number = listOFContactData.get(position).getPhoneNumber();
		                	// The display name starts as the custom user name; if that is empty it
		                	// becomes the contact user name, and if the contact user name is empty
		                	// it then becomes the user name, even when the custom name was set. A
		                	// null in either check throws and that step uses the phone number
		                	// instead.
		                	String username = listOFContactData.get(position).getCustomUserName();
		                    try{
		                    	if(listOFContactData.get(position).getCustomUserName().equalsIgnoreCase(""))
		                    		username = listOFContactData.get(position).getContactUserName();
		                    }catch(Exception e1){
		                    	 //catch null pointer exception
		                    	username = listOFContactData.get(position).getPhoneNumber();
		                    }
		                	try{
		                    	if(listOFContactData.get(position).getContactUserName().equalsIgnoreCase(""))
		                    		username = listOFContactData.get(position).getUserName();
		                    }catch(Exception e1){
		                    	 //catch null pointer exception
		                    	username = listOFContactData.get(position).getPhoneNumber();
		                    }
		                    InboxFragment.makeBWCall(number, username, thisActivity);
		                }
	            	}
	            }
		    });
				if(hideThisContact)
					convertView.setVisibility(View.GONE);
				else
					convertView.setVisibility(View.VISIBLE);
			return convertView;
		}
	}	
}
