/*
 * Lets the user tick contacts and then either creates a new group chat from them or adds them to
 * an existing group, depending on whether groupChatId is -1. onCreate binds the views, builds a
 * side letter index and loads the contacts into a ListView through ContactListAdapter. Most state
 * is held in static fields shared by the activity, its listeners and the adapter, so onCreate must
 * set context, contactList and loading before getContacts runs. A tap on a row flips the contact's
 * own selected flag and adds it to or removes it from selectedListOfContacts. The send button
 * hands that list to one of two AsyncTasks, which post it to the REST API and report the server's
 * error code with a toast.
 */
package com.pririZa.clear.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pririZa.clear.AbstractClasses.uActivity;
import com.pririZa.clear.Fragments.ChatFragment;
import com.pririZa.clear.HelperClasses.SecurityHelper;
import com.pririZa.clear.R;
import com.pririZa.clear.uUtilities.uUtilities;
import com.pririZa.clear.viewHolders.ContactsViewHolder;
import com.google.gson.Gson;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;
import net.galvilin.clear.AndroidRestClient.ClearRestAPI;
import net.galvilin.clear.AndroidRestClient.Models.AddParticipant;
import net.galvilin.clear.AndroidRestClient.Models.AddParticipantsResponse;
import net.galvilin.clear.AndroidRestClient.Models.ContactCustom;
import net.galvilin.clear.AndroidRestClient.Models.CreateGroupResponse;
import net.galvilin.clear.AndroidRestClient.Models.NewGroup;
import net.galvilin.clear.AndroidRestClient.Models.NewParticipant;

 public class AddContactToGroupActivity extends uActivity {

     /**
      * Log tag; only the group-creation task writes to it.
      */
     private String TAG = AddContactToGroupActivity.class.getSimpleName();

     /**
      * Full contact list, rebuilt by getContacts; every filtered list holds the same ContactCustom
      * objects, so a selection made while filtered is still set on the full list.
      */
     private static List<ContactCustom> listOfContacts;
     /**
      * Contacts ticked by the user, in tap order; this is the list the send button passes to the
      * group tasks.
      */
     private static List<ContactCustom> selectedListOfContacts;

     static ListView contactList;
     RelativeLayout backBtn;
     Toolbar toolbar;

     Button sendMessageBtn;
     private static ThreadPoolExecutor executor;

     private EditText searchEditorText;

     LinearLayout searchContainer;
     private ImageView searchButton;

     /**
      * -1 makes the send button create a new group; any other value is the id of the group the
      * selected contacts are added to.
      */
     public static long groupChatId;
     /**
      * User name from the launching intent's "participant" extra; a new group gets this user as a
      * member even when it is not ticked.
      */
     private String participant = "";
     private float menuX = 0.0F;

     /**
      * Progress indicator bound in inicialiseUIComponents and hidden by getContacts once the list
      * is on screen.
      */
     public static ProgressBar loading;

     static Context context;
     /**
      * The adapter currently set on contactList; the item click listener reads contacts from it,
      * so it must be replaced every time a new adapter is set or positions would point into the
      * wrong list.
      */
     public static ContactListAdapter actualContactList;
     /**
      * Activity reference used by the creation task to start the chat screen.
      */
     static Activity thisActivity;

     @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_add_contact_to_group);

         // Fresh lists on every onCreate, since these static fields would otherwise keep an
         // earlier instance's contacts and selections.
         listOfContacts = new ArrayList<>();
         selectedListOfContacts = new ArrayList<>();
         executor = uUtilities.getPoolExecutor();
         participant = getIntent().getStringExtra("participant");

         context = getApplicationContext();

         searchEditorText = (EditText) findViewById(R.id.compose_message_search_contactsET);
         // Placeholder adapter until getContacts installs one backed by the real list.
         actualContactList = new ContactListAdapter(getApplicationContext(), new ArrayList<ContactCustom>());
         thisActivity = this;

         toolbar = (Toolbar) findViewById(R.id.compose_mesage_toolbar);
         //Remove the toolbar's content insets
         toolbar.setContentInsetsAbsolute(0, 0);
         setSupportActionBar(toolbar);
         inicialiseUIComponents();
         putListenersToUIComponents();

         // The index is built before the contacts load; taps on it read mapIndex, which
         // getContacts fills.
         displayIndex();

         try {
             // Must come after inicialiseUIComponents, because getContacts uses the static
             // contactList and loading views bound there.
             getContacts();  //Get all contacts and load all contact data in appropriate lists;
         }
         catch (Exception e) {
             e.printStackTrace();
         }
     }

     @Override
     protected void onPause() {
         super.onPause();
         //Close the drawer shortly after the activity is paused

         Handler mHandler = new Handler();
         // The Handler is created on the main thread, so the runnable runs there one second (1000
         // ms) later and closes any open drawer even though the activity is no longer in front.
         mHandler.postDelayed(new Runnable() {
             @Override
             public void run() {
                 drawerlayout.closeDrawers();
             }
         }, 1000);
     }

     /**
      * Static, so it works only through the static fields; calling it before onCreate has set
      * context, contactList and loading would throw.
      */
     public static void getContacts() {
         listOfContacts = new ArrayList<>();
         Log.e("LISTOFCONATACT", "" + listOfContacts.size());
         // Wraps each entry of the utility contact list in a new ContactCustom, in the order the
         // utility list returns them; the index and headers depend on that order grouping equal
         // initials.
         for (int i = 0; i < uUtilities.getContactList().size(); i++) {
             ContactCustom tempCustom = new ContactCustom(uUtilities.getContactList().get(i));
             listOfContacts.add(tempCustom);
         }
         // Must run before the adapter is set, because getView reads contactTotalIndex for every
         // header it draws.
         getIndexList();
         String jsonInString = new Gson().toJson(listOfContacts);
         Log.e("Contact List", jsonInString + " NULL");
         actualContactList = new ContactListAdapter(context, listOfContacts);
         contactList.setAdapter(actualContactList);
         // Hides the spinner only after the adapter is in place, so the list and the spinner are
         // never shown together.
         loading.setVisibility(View.GONE);

     }

     /**
      * Initial letter (lower case, or "#" or " ") to the list position of its first contact; used
      * by the side index to jump.
      */
     static Map<String, Integer> mapIndex;
     /**
      * Initial letter to the number of contacts in its run; shown beside each letter header in the
      * list.
      */
     static Map<String, Integer> contactTotalIndex;

     private void displayIndex() {
         // "#", the 26 letters and trailing blanks, each becoming one tappable entry in the side
         // index.
         char[] alphabet = "#abcdefghijklmnopqrstuvwxyz     ".toCharArray();

         LinearLayout indexLayout = (LinearLayout) findViewById(R.id.side_index);

         for (final char index : alphabet) {
             TextView textView = (TextView) getLayoutInflater().inflate(R.layout.side_index_item, null);
             // Fixed 14 sp text so the index entries keep the same size across screens.
             textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
             textView.setText(String.valueOf(index).toUpperCase());
             textView.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     TextView selectedIndex = (TextView) v;
                     try {
                         // The tapped letter is lower-cased to match mapIndex keys; for a letter
                         // no contact starts with, get returns null, unboxing it throws, and the
                         // catch leaves the list where it was.
                         contactList.setSelection(mapIndex.get(selectedIndex.getText().toString().toLowerCase()));
                     }
                     catch (Exception e) {
                         e.printStackTrace();
                     }
                 }
             });
             indexLayout.addView(textView);
         }
     }

     /**
      * Builds two lookups keyed by the lower-cased first letter of each first name. mapIndex holds
      * the position of the first contact with that letter, and contactTotalIndex holds the length
      * of that letter's run. It relies on contacts that share an initial being adjacent. A blank is
      * added before substring(0, 1), so an empty first name gets the initial " ", the same that
      * getView reads from its "first last" text. Names that start with no letter are also filed
      * under '#'. For example, Anna, Alex, Bob gives mapIndex {a=0, b=2} and contactTotalIndex
      * {a=2, b=1}.
      */
     private static void getIndexList() {
         mapIndex = new LinkedHashMap<>();
         contactTotalIndex = new LinkedHashMap<>();

         int indexCounter = 0;

         for (int i = 0; i < listOfContacts.size(); i++) {
             // Counting before the run check means the current contact is included; after a run
             // closes the counter goes back to 0, so the next contact starts a new run at 1.
             indexCounter++;
             String contactFirstName = listOfContacts.get(i).getFirstName();
             // Appending a blank first lets substring(0, 1) work on an empty name: "Anna" gives
             // "a", "" gives " ".
             String index = (contactFirstName + " ").substring(0, 1).toLowerCase();
             if (mapIndex.get(index) == null) {
                 mapIndex.put(index, i);
             }
             // Only the first non-letter contact sets "#", so the "#" entry of the side index
             // jumps to that row.
             if (mapIndex.get("#") == null && !Character.isLetter(index.charAt(0))) {
                 mapIndex.put("#", i);
             }
             // A run closes when the next contact's initial differs; the last contact always
             // closes its run in the else branch, since there is no next contact to compare with.
             if (i < listOfContacts.size() - 1) {
                 if (!(listOfContacts.get(i).getFirstName() + " ").substring(0, 1).toLowerCase().equalsIgnoreCase((listOfContacts.get(i + 1).getFirstName() + " ").substring(0, 1).toLowerCase())) {
                     contactTotalIndex.put((listOfContacts.get(i).getFirstName() + " ").substring(0, 1).toLowerCase(), indexCounter);
                     indexCounter = 0;
                 }
             } else if (i == listOfContacts.size() - 1) {
                 contactTotalIndex.put((listOfContacts.get(i).getFirstName() + " ").substring(0, 1).toLowerCase(), indexCounter);
             }
         }
     }

     /*
     * This method is used for binding all UI components to Java variables
     * */
     private void inicialiseUIComponents() {
         // The drawer and menu views assigned below are not declared in this class, so they are
         // fields of the superclass hierarchy that its menu code uses.
         backBtn = (RelativeLayout) toolbar.findViewById(R.id.compose_message_toolbar_back_btn);
         contactList = (ListView) findViewById(R.id.settings_list);
         sendMessageBtn = (Button) findViewById(R.id.compose_message_send_btn);
         searchContainer = (LinearLayout) findViewById(R.id.compose_message_search_container);
         searchButton = (ImageView) findViewById(R.id.compose_image_search_icon);
         //                         UI   components for the drawer menu
         drawerlayout = (DrawerLayout) findViewById(R.id.compose_message_DrawerLayout);
         toolbarMenuBtn = (RelativeLayout) toolbar.findViewById(R.id.compose_message_menu_toolbar_btn);
         toolbarMenuArrowIV = (ImageView) toolbar.findViewById(R.id.compose_message_menu_arrow_toolbar_icon);
         // Moves the menu button sideways by a fixed dimension on top of any translation it
         // already has.
         toolbarMenuBtn.setTranslationX(toolbarMenuBtn.getTranslationX() + getResources().getDimension(R.dimen.toolbar_menu_button_move_dim));
         // Populate menu
         userMenuProfileBtn = (RelativeLayout) findViewById(R.id.profileMenuBtn);
         userMenuNameTV = (TextView) findViewById(R.id.userMenuNameTV);
         userMenuStatusTV = (TextView) findViewById(R.id.userMenuStatusTV);
         profilePicture = (ImageView) findViewById(R.id.profile_photo);
         // Uses the stored profile picture cropped at 200 when one exists; otherwise the layout's
         // default image stays.
         if (uUtilities.getMyProfilePicture() != null) {
             Bitmap bitmap = uUtilities.getCroppedBitmap(uUtilities.getMyProfilePicture(), 200);
             profilePicture.setImageBitmap(bitmap);
         }
         profilePictureBorder = (RelativeLayout) findViewById(R.id.userMenuFoto);
//        UI Components for Navigation View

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
         //GENERAL UI COMPONENTS
         userMenuNameTV.setText(shp.getString("first_name", "") + " " + shp.getString("last_name", ""));
         userMenuStatusTV.setText(shp.getString("status_name", "Error"));
         // Bound last; getContacts hides it once loading is done.
         loading = (ProgressBar)findViewById(R.id.loading);
     }
     @Override
     protected void putListenersToUIComponents() {
         // The superclass listeners are set first, then this screen's own listeners are added.
         super.putListenersToUIComponents();
         backBtn.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 AddContactToGroupActivity.this.finish();
             }
         });
         searchEditorText.addTextChangedListener(new TextWatcher() {
             @Override
             public void beforeTextChanged(CharSequence s, int start, int count, int after) {
             }

             @Override
             public void onTextChanged(CharSequence s, int start, int before, int count) {
                 // Refilters on every keystroke, reading the field's whole current text rather
                 // than only the changed part.
                 showFilteredContacts(searchEditorText.getText().toString());
             }

             @Override
             public void afterTextChanged(Editable s) {
             }
         });

         sendMessageBtn.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 // With nothing ticked the tap does nothing and no task starts.
                 if (selectedListOfContacts.size() != 0) {

                     if (groupChatId == -1) {
                         //We need to create a new group
                         new createGroupChat().executeOnExecutor(executor, selectedListOfContacts);

                     } else {
                         //It means that there is an existing group and we need to add new members to group;
                         new AddParticipantToChat().executeOnExecutor(executor, selectedListOfContacts);
                     }
                 }
             }
         });
         // A second, case-sensitive filter on key events: it keeps contacts whose user name, first
         // name or last name starts with the typed text, checked in that order so each contact is
         // added at most once.
         searchContainer.setOnKeyListener(new View.OnKeyListener() {
             @Override
             public boolean onKey(View v, int keyCode, KeyEvent event) {
                 List<ContactCustom> filteredContacts = new ArrayList<>();
                 String searchText = searchEditorText.getText().toString();
                 for (ContactCustom contact : listOfContacts) {
                     if (contact.getContactUserName().startsWith(searchText)) {
                         filteredContacts.add(contact);
                     } else if (contact.getFirstName().startsWith(searchText)) {
                         filteredContacts.add(contact);
                     } else if (contact.getLastName().startsWith(searchText)) {
                         filteredContacts.add(contact);
                     }
                 }

                 actualContactList = new ContactListAdapter(getApplicationContext(), filteredContacts);
                 contactList.setAdapter(actualContactList);
                 // Returning false lets the key event carry on to other handlers.
                 return false;
             }
         });
         searchButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 showFilteredContacts(searchEditorText.getText().toString());
             }
         });


         contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             @Override
             public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                 try {
                     // The contact comes from the current adapter, which matches the rows on
                     // screen; any failure is swallowed, leaving the selection as it was.
                     ContactCustom contact = (ContactCustom) actualContactList.getItem(position);
                     if (contact.isSelected()) {
                         ((ImageView) view.findViewById(R.id.compose_message_contact_selected_icon)).setImageResource(R.drawable.select_contact_not_selected_icon);
                         contact.setSelected(false);
                         removeFromSelected(contact);
                     } else {
                         ((ImageView) view.findViewById(R.id.compose_message_contact_selected_icon)).setImageResource(R.drawable.select_contact_selected_icon);
                         contact.setSelected(true);
                         addToSelected(contact);
                     }
                 } catch (Exception e) {
                 }
             }
         });
     }

     private void showFilteredContacts(String keyword) {
         // A blank or all-space keyword restores the full list.
         if (keyword.trim().equalsIgnoreCase("")) {
             actualContactList = new ContactListAdapter(context, listOfContacts);
             contactList.setAdapter(actualContactList);
         } else {
             List<ContactCustom> filteredContacts = new ArrayList<>();
             for (ContactCustom iterator : listOfContacts) {
                 // Case-insensitive substring match on first or last name; for example "an" keeps
                 // both "Anna" and "Dan".
                 if (iterator.getFirstName().toLowerCase().contains(keyword.toLowerCase()) || iterator.getLastName().toLowerCase().contains(keyword.toLowerCase())) {
                     filteredContacts.add(iterator);
                 }
             }
             actualContactList = new ContactListAdapter(context, filteredContacts);
             contactList.setAdapter(actualContactList);
         }
     }

     private void addToSelected(ContactCustom selectedContact) {
         // No check for duplicates; the click handler only calls this when the contact's flag was
         // false, which keeps each contact in the list once.
         selectedListOfContacts.add(selectedContact);
     }

     private void removeFromSelected(ContactCustom selectedContact) {
         // The tapped object itself is in the list (phone-only contacts have no user name to match).
         selectedListOfContacts.remove(selectedContact);
     }


    private class createGroupChat extends AsyncTask<List<ContactCustom>, Void, String> {
         /**
          * Built when the task is created, with the activity as its context; it is shown in
          * onPreExecute and dismissed at the end of onPostExecute.
          */
         private ProgressDialog Dialog = new ProgressDialog(AddContactToGroupActivity.this);
         NewGroup groupToBeCreated;
         CreateGroupResponse createdGroup;
         ClearRestAPI api;
         ClearHttpResponse clearHttpResponse;
         /**
          * Plain group key kept between doInBackground and onPostExecute, where it is saved under
          * the new group's id.
          */
         String securityKey = "";

         @Override
        protected void onPreExecute() {
             super.onPreExecute();
             Dialog.setMessage("Creating Group Chat...");
             Dialog.setCancelable(false);
             Dialog.show();
             api = new ClearRestAPI();

         }
         @Override
        protected String doInBackground(List<ContactCustom>... contacts) {

            groupToBeCreated = new NewGroup();

            // A new key is made for each group; only its server-key encrypted form goes into the
            // request, while the plain key stays on the device.
            securityKey = SecurityHelper.generateAesKeyString();  //Generate a secure key for this group;
            groupToBeCreated.setSecurityKey(SecurityHelper.encryptWithServerKey(securityKey));    //Encrypt security key with the server key;

            // The logged-in user's name from shared preferences is sent as the group's admin.
            groupToBeCreated.setAdminUserName(shp.getString("username", ""));
            List<NewParticipant> participants = new ArrayList<>();
            boolean isParticipantSelected = false;
            for (ContactCustom contact : contacts[0]) {
                if (contact.getContactUserName() != null) {
                    // compareTo returning 0 means the two strings are equal, i.e. the launching
                    // participant is already among the ticked contacts.
                    if(participant.compareTo(contact.getContactUserName()) == 0)
                        isParticipantSelected = true;
                } else {
                    // A contact with no user name has an empty one written onto the contact object
                    // itself, and is then sent by phone number.
                    contact.setContactUserName("");
                }
                NewParticipant tempNewParticipant = new NewParticipant();
                Log.e("USER ", contact.getContactUserName() + " - " + contact.getPhoneNumber());
                tempNewParticipant.setUserName(contact.getContactUserName());
                tempNewParticipant.setPhoneNumber(contact.getPhoneNumber());
                participants.add(tempNewParticipant);
            }
            Log.e("STAGE 1", new Gson().toJson(participants) + " ");

            // The intent's participant is added by user name alone, with an empty phone number,
            // when the user did not tick them.
            if(!isParticipantSelected){
                NewParticipant receiver = new NewParticipant();
                receiver.setUserName(participant);
                receiver.setPhoneNumber("");
                participants.add(receiver);
            }
            Log.e("STAGE 2", new Gson().toJson(participants) + " ");

            groupToBeCreated.setParticipants(participants);
            Log.e("SENDING", new Gson().toJson(groupToBeCreated));
             // A blocking POST, allowed here because doInBackground runs off the main thread; the
             // response is kept in a field for onPostExecute.
             clearHttpResponse = api.post("/groups", groupToBeCreated, null, CreateGroupResponse.class);

             Log.e("Response", new Gson().toJson(clearHttpResponse) + " ");

             // The result is the participant count as text, including any added receiver.
             return participants.size() + "";
         }
         @Override
        protected void onPostExecute(String result) {
             // "1" happens only when exactly one contact is ticked and it is the intent's
             // participant, since otherwise the receiver is appended and the count is at least 2;
             // the request has already been sent in that case.
             if (result.compareTo("1") == 0) {
                 Toast.makeText(getApplicationContext(), "Invalid Selection", Toast.LENGTH_LONG).show();
             } else {
                 // On a transport error or a status other than 200 no toast is shown; only the
                 // dialog is dismissed.
                 if (clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode() == 200) {
                     //The environment is valid
                     createdGroup = (CreateGroupResponse) clearHttpResponse.getContent();
                     // The server's own error code picks the message; codes outside 0 to 7 show
                     // nothing.
                     switch (createdGroup.getErrorCode()) {
                         case 0:
                             Toast.makeText(getApplicationContext(), "The group was created successfully", Toast.LENGTH_LONG).show();
                             Log.d(TAG, "saving security key for group " + createdGroup.getGroupId() + " " + securityKey.length());
                             // The key must be saved before opening the chat, since it is stored
                             // under the id the server just returned.
                             SecurityHelper.saveGroupSecurityKey(createdGroup.getGroupId(), securityKey);
                             ChatFragment.isSms = false;
                             Intent intent = new Intent(context, ChatActivity.class);
                             intent.putExtra("groupChatId", createdGroup.getGroupId());
                             intent.putExtra("participant", "");
                             // Opens the new group's chat with an empty participant, then closes
                             // this screen so Back does not return to the picker.
                             thisActivity.startActivity(intent);
                             AddContactToGroupActivity.this.finish();
                             break;
                         case 1:
                             Toast.makeText(getApplicationContext(), "The group was not created.  The group creator does not exists.", Toast.LENGTH_LONG).show();
                             break;
                         case 2:
                             Toast.makeText(getApplicationContext(), "The group was not created. Please select at least 2 contacts.", Toast.LENGTH_LONG).show();
                             break;
                         case 3:
                             Toast.makeText(getApplicationContext(), "The group was not created. Please select valid contacts.", Toast.LENGTH_LONG).show();
                             break;
                         case 4:
                             Toast.makeText(getApplicationContext(), "The group was not created. The X_USER does not exists.", Toast.LENGTH_LONG).show();
                             break;
                         case 5:
                             Toast.makeText(getApplicationContext(), "The group was not created. Please try again.", Toast.LENGTH_LONG).show();
                             break;
                         case 6:
                             Toast.makeText(getApplicationContext(), "The group was not created. Please try again.", Toast.LENGTH_LONG).show();
                             break;
                         case 7:
                             Toast.makeText(getApplicationContext(), "The group was not created. The selected contacts cannot be added to the new group.", Toast.LENGTH_LONG).show();
                             break;
                     }
                 }
             }
             // Runs on every path, including after finish on success.
             Dialog.dismiss();

             super.onPostExecute(result);
         }
     }
    /**
     * Adds the ticked contacts to the existing group groupChatId; unlike group creation it shows
     * no progress dialog.
     */
    private class AddParticipantToChat extends AsyncTask<List<ContactCustom>, Void, String> {
         AddParticipant contactToBeAdded;
         List<AddParticipant> contactToBeAddedList;
         AddParticipantsResponse participantResponse;
         ClearRestAPI api;
         ClearHttpResponse clearHttpResponse;
         @Override
        protected void onPreExecute() {
             super.onPreExecute();
             contactToBeAddedList = new ArrayList<>();
             api = new ClearRestAPI();
         }
         @Override
        protected String doInBackground(List<ContactCustom>... contacts) {
             // Each contact is sent by user name when it has one, otherwise by phone number, with
             // the other field left empty.
             for (ContactCustom newContact : contacts[0]) {
                 Log.e("Contact Selcted", new Gson().toJson(newContact));
                 contactToBeAdded = new AddParticipant();
                 if (newContact.getContactUserName() != null) {
                     contactToBeAdded.setUserName(newContact.getContactUserName());
                     contactToBeAdded.setPhoneNumber("");
                 } else {
                     contactToBeAdded.setUserName("");
                     contactToBeAdded.setPhoneNumber(newContact.getPhoneNumber());
                 }
                 contactToBeAddedList.add(contactToBeAdded);
             }


             // The group id and the logged-in user's name from preferences both go into the URL;
             // the list of participants is the body.
             clearHttpResponse = api.post("/groups/" + groupChatId + "/participants/" + shp.getString("username", ""), contactToBeAddedList, null, AddParticipantsResponse.class);

             Log.e("Response", new Gson().toJson(clearHttpResponse) + " DATA");
             return null;
         }
         @Override
        protected void onPostExecute(String result) {
             // Unlike group creation, a transport error here also shows a retry toast.
             if (clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode() == 200) {
                 //The environment is valid
                 participantResponse = (AddParticipantsResponse) clearHttpResponse.getContent();
                 // Codes 2 and 3 share one retry message; codes other than 0 to 3 show nothing.
                 switch (participantResponse.getErrorCode()) {
                     case 0:
                         // The chat fragment is pointed at this group before the activity closes,
                         // and RESULT_OK tells the caller the add succeeded.
                         ChatFragment.groupChatId = groupChatId;
                         Toast.makeText(getApplicationContext(), "The user/s was added successfully.", Toast.LENGTH_LONG).show();
                         AddContactToGroupActivity.this.setResult(RESULT_OK);
                         AddContactToGroupActivity.this.finish();
                         break;
                     case 1:
                         Toast.makeText(getApplicationContext(), "The user/s is/are not added. You cannot add users to this group.", Toast.LENGTH_LONG).show();
                         break;
                     case 2:
                         Toast.makeText(getApplicationContext(), "The user/s is/are not added. Please try again", Toast.LENGTH_LONG).show();
                         break;
                     case 3:
                         Toast.makeText(getApplicationContext(), "The user/s is/are not added. Please try again", Toast.LENGTH_LONG).show();
                         break;

                 }
             } else {
                 Toast.makeText(getApplicationContext(), "The user/s is/are not added. Please try again", Toast.LENGTH_LONG).show();
             }

             super.onPostExecute(result);
         }
     }

     /**
      * Static adapter, so it can be built from the static getContacts; its letter headers read the
      * outer static contactTotalIndex, which always counts the full list, so a filtered list still
      * shows the full run sizes.
      */
     public static class ContactListAdapter extends BaseAdapter {
         List<ContactCustom> listOFContactData;
         private LayoutInflater inflater = null;
         Context context;
         List<View> listOfContactViewItems;

         /**
          * Keeps the given list itself rather than a copy, so the selected flags set on its
          * contacts are the ones getView reads.
          */
         public ContactListAdapter(Context cntx, List<ContactCustom> Contacts) {
             context = cntx;
             inflater = (LayoutInflater) cntx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
             listOfContactViewItems = new ArrayList<>();
             listOFContactData = Contacts;
         }

         @Override
         public int getCount() {
             return listOFContactData.size();
         }

         @Override
         public Object getItem(int position) {
             return listOFContactData.get(position);
         }

         @Override
         public long getItemId(int position) {
             // The id is just the position in the current list.
             return position;
         }

         public String getContactUsername(int position) {
             return listOFContactData.get(position).getUserName();
         }

         @Override
         public View getView(final int position, View convertView, ViewGroup parent) {
             ContactsViewHolder holder;
             // A new row is inflated only when no recycled view is offered; its child views are
             // found once and kept in a holder stored as the view's tag.
             if (convertView == null) {
                 convertView = inflater.inflate(R.layout.compose_message_listview_select_contact_item, null);
                 holder = new ContactsViewHolder();
                 holder.username = (TextView) convertView.findViewById(R.id.compose_message_contact_username);
                 holder.firstName = (TextView) convertView.findViewById(R.id.compose_message_contact_name_lastname);
                 holder.profilePicture = (ImageView) convertView.findViewById(R.id.profile_photo);
                 holder.alphabetIndex = (TextView) convertView.findViewById(R.id.contact_alphabet);
                 holder.totalAlphabetIndex = (TextView) convertView.findViewById(R.id.contact_total_number);
                 holder.profilePictureBorder = (RelativeLayout) convertView.findViewById(R.id.compose_message_contact_icon);
                 holder.selectedIcon = (ImageView) convertView.findViewById(R.id.compose_message_contact_selected_icon);
                 // The default picture is decoded once for each new holder and reused whenever
                 // that row has no thumbnail.
                 holder.defaultProfileImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.user_logo_male);
                 convertView.setTag(holder);
             } else {
                 holder = (ContactsViewHolder) convertView.getTag();
             }
             // A user id of zero or less marks a contact with no account, drawn with no status
             // border.
             if(listOFContactData.get(position).getUserId() <= 0){
                 /**Contacts without a user id*/
                 holder.profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_noborder);
             } else{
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
             }

             /**Load Image */

             try{
                 // Thumbnails are looked up by the contact's id; if none is stored, or its bitmap
                 // is null, the default image is shown, and any error only logs a stack trace.
                 if(uUtilities.getContactThumbnails().containsKey(listOFContactData.get(position).getId()) && uUtilities.getContactThumbnails().get(listOFContactData.get(position).getId()).getThumbnail() != null){
                     Bitmap tempBitmap = uUtilities.getCroppedBitmap(uUtilities.getContactThumbnails().get(listOFContactData.get(position).getId()).getThumbnail(), 200);
                     holder.profilePicture.setImageBitmap(tempBitmap);
                 }else{
                     holder.profilePicture.setImageBitmap(holder.defaultProfileImage);
                 }
             }catch (Exception e){
                 e.printStackTrace();
             }

             

             // The top line shows the contact user name, or else the custom user name, or else
             // "first last".
             if (listOFContactData.get(position).getContactUserName() == null) {
                 if (listOFContactData.get(position).getCustomUserName() == null) {
                     holder.username.setText(listOFContactData.get(position).getFirstName() + " " + listOFContactData.get(position).getLastName());
                 } else {
                     holder.username.setText(listOFContactData.get(position).getCustomUserName());
                 }
             } else {
                 holder.username.setText(listOFContactData.get(position).getContactUserName());
             }
             holder.firstName.setText(listOFContactData.get(position).getFirstName() + " " + listOFContactData.get(position).getLastName());
             // The mark follows the contact's own flag, since a recycled row or a new adapter's row
             // still shows the mark it had.
             holder.selectedIcon.setImageResource(listOFContactData.get(position).isSelected() ? R.drawable.select_contact_selected_icon : R.drawable.select_contact_not_selected_icon);
             // A header appears only on the first row of each initial; for Anna, Alex, Bob, row 0
             // shows "A 2", row 1 hides its header, and row 2 shows "B 1".
             if (position > 0) {
                 if (!(listOFContactData.get(position).getFirstName() + " ").substring(0, 1).toUpperCase().equalsIgnoreCase((listOFContactData.get(position - 1).getFirstName() + " ").substring(0, 1).toUpperCase())) {
                     ((View) holder.alphabetIndex.getParent()).setVisibility(View.VISIBLE);
                     holder.alphabetIndex.setText((listOFContactData.get(position).getFirstName() + " ").substring(0, 1).toUpperCase());
                     // The header letter is lower-cased again to match the keys getIndexList used.
                     holder.totalAlphabetIndex.setText(contactTotalIndex.get(holder.alphabetIndex.getText().toString().toLowerCase()).toString());
                 } else {
                     ((View) holder.alphabetIndex.getParent()).setVisibility(View.GONE);
                 }
             } else {
                 ((View) holder.alphabetIndex.getParent()).setVisibility(View.VISIBLE);
                 // This takes the initial from the "first last" text, which matches the first
                 // name's initial, or " " when the first name is empty, as getIndexList files it.
                 holder.alphabetIndex.setText(holder.firstName.getText().toString().substring(0, 1).toUpperCase());
                 holder.totalAlphabetIndex.setText(contactTotalIndex.get(holder.alphabetIndex.getText().toString().toLowerCase()).toString());
             }
             try {
                 // Inserting at a position beyond the list's end throws IndexOutOfBoundsException,
                 // which the empty catch absorbs, so that view is simply not recorded.
                 listOfContactViewItems.add(position, convertView);
             } catch (Exception e) {
             }
             return convertView;
         }
     }

     /**
      * Scales and centre-crops to newWidth while keeping the aspect ratio; for example 400 by 200
      * with newWidth 100 gives a ratio of 2.0 and a height of 50.
      */
     public static Bitmap getResizedBitmap(Bitmap bm, int newWidth) {
         int width = bm.getWidth();
         int height = bm.getHeight();
         float aspectRatio = (float) width / (float) height;
         int newHeight = (int) (newWidth / aspectRatio);
         return ThumbnailUtils.extractThumbnail(bm, newWidth, newHeight);
     }

     /**
      * Returns the part of the MIME type before the slash, so "image/png" gives "image".
      */
     public static String getFileType(File file) {
         return FileUtils.getMimeType(file).split("/")[0];
     }
}
