/*
 * Shows the user's contacts in a list with per-letter section headers, a side strip of letters
 * that scrolls to a section, a name search filter and a drawer menu. onResume binds the contact
 * list cached in uUtilities through the static getContacts, which builds a fresh adapter and the
 * letter maps from getIndexList. State is shared through static fields: ListOfContacts holds the
 * full list, mapIndex and contactTotalIndex hold the letter data, and listOFContactData is
 * overwritten by every new adapter, so row clicks resolve against the list shown last. getContacts
 * needs onCreate to have set context, contactList and loading first. Search builds an adapter over
 * a subset but keeps the maps, so filtered headers show totals from the full list.
 */
package com.pririZa.clear.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.pririZa.clear.uUtilities.uUtilities;
import com.pririZa.clear.viewHolders.ContactsViewHolder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import net.galvilin.clear.AndroidRestClient.Models.Contact;
import net.galvilin.clear.AndroidRestClient.Models.SearchUserResultData;

public class ContactsActivity extends MenuActivity {

	private String TAG = "ContactsActivity";

	/**
	 * Static so the static getContacts and getIndexList can reach the list view without an
	 * instance.
	 */
	static ListView contactList;

	private RelativeLayout addContact;

	static Context context;

	static Activity thisActivity;

	public static ProgressBar loading;

	public static ContactListAdapter actualContactList;

	Toolbar toolbar;

	private ImageView searchButton;

	LinearLayout searchContainer;
	private static EditText searchEditorText;

	private float menuX = 0;

	/**
	 * Lowercase first letter mapped to the number of contacts in that letter's run; getView shows
	 * it in the section header.
	 */
	static Map<String, Integer> contactTotalIndex;

	/**
	 * Lowercase first letter, or "#", mapped to the first list position with that initial; the
	 * side index scrolls there.
	 */
	static Map<String, Integer> mapIndex;

	private static ThreadPoolExecutor executor;

	/**
	 * The full cached list; search always filters from this list, not from the list currently
	 * shown.
	 */
	private static List<Contact> ListOfContacts;

	/**
	 * Stays false when the starting intent has no "SelectAndReturnContacts" extra.
	 */
	public boolean have_to_return_selected_contact;
	
	private static View selectedContactView;
	private static SearchUserResultData selectedContact;

	public String selectButtonString;
	

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// A cached list is shown at once; otherwise only a toast appears.
			if (uUtilities.getContactList() != null) {
				
				getContacts();
			} else {
				if (!uUtilities.isInternetAvailable()) {
					Toast.makeText(context,
							"Please check your internet connection", Toast.LENGTH_SHORT)
							.show();
					// No load is under way, so the spinner is hidden rather than left spinning.
					loading.setVisibility(View.GONE);
				} else {
					Toast.makeText(context,
							"Please wait while the contacts are retrieved", Toast.LENGTH_SHORT)
							.show();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error retrieving user contacts", e);
			 loading.setVisibility(View.GONE);
		}

	}

	/**
	 * The maps are rebuilt before notifyDataSetChanged, so redrawn headers find counts for the new
	 * list. Creating the adapter also replaces listOFContactData, which the item click listener
	 * reads.
	 */
	public static void getContacts() {
		ListOfContacts = uUtilities.getContactList();

		actualContactList = new ContactListAdapter(context,
				ListOfContacts);

		contactList.setAdapter(actualContactList);
		getIndexList();
		actualContactList.notifyDataSetChanged();
		loading.setVisibility(View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		have_to_return_selected_contact = false;

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_contacts);

		// Kept in a static field for the static methods and toasts; the application context
		// outlives this activity.
		context = getApplicationContext();
		thisActivity = this;
		executor = uUtilities.getPoolExecutor();

		searchEditorText = (EditText) findViewById(R.id.compose_message_search_contactsET);

		// The constructor resets listOFContactData to an empty list; this adapter is not attached
		// to contactList here.
		actualContactList = new ContactListAdapter(getApplicationContext(),
				new ArrayList<Contact>());

		toolbar = (Toolbar) findViewById(R.id.compose_mesage_toolbar);
		toolbar.setContentInsetsAbsolute(0, 0);
		setSupportActionBar(toolbar);

		// Views must be found before listeners are attached to them, so these two calls keep this
		// order.
		inicialiseUIComponents();
		putListenersToUIComponents();
		displayIndex();

		try {
			// getExtras() returns null when the intent has no extras; the resulting exception is
			// caught below and the flag becomes false.
			this.have_to_return_selected_contact = this.getIntent().getExtras()
					.getBoolean("SelectAndReturnContacts");
			if (this.have_to_return_selected_contact) {
				this.selectButtonString = this.getIntent().getExtras()
						.getString("ConfirmButtonText");

			}
			Log.e("clear", "" + this.selectButtonString);
		} catch (Exception e) {
			have_to_return_selected_contact = false;
		}
		if (!uUtilities.isInternetAvailable()) {
			Toast.makeText(context, "Please check your internet connection",
					Toast.LENGTH_SHORT).show();
			loading.setVisibility(View.GONE);
		}

	}

	private void displayIndex() {

		// '#' comes first, then a to z; '#' stands for names that start with no letter. A tapped
		// letter with no contacts has no mapIndex entry, so intValue() throws; the exception is
		// caught and the list does not move.
		char[] alphabetIndex = new char[] { '#', 'a', 'b', 'c', 'd', 'e', 'f',
				'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's',
				't', 'u', 'v', 'w', 'x', 'y', 'z' };

		LinearLayout indexLayout = (LinearLayout) findViewById(R.id.side_index);

		for (char index : alphabetIndex) {
			TextView textView = (TextView) getLayoutInflater().inflate(
					R.layout.side_index_item, null);
			// Letters are shown uppercase and lowercased again on tap to match the mapIndex keys;
			// "#" is unchanged by case.
			textView.setText(String.valueOf(index).toUpperCase());
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					TextView selectedIndex = (TextView) v;

					try {
						// mapIndex is still null before the first getContacts, and that exception
						// is caught here as well.
						contactList.setSelection(mapIndex.get(
								selectedIndex.getText().toString()
										.toLowerCase()).intValue());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			indexLayout.addView(textView);
		}
	}

	// Maps each first letter to its first list position and counts the contacts per letter
	private static void getIndexList() {

		// Example with "Ann", "amy", "Bob": mapIndex {a=0, b=2}, contactTotalIndex {a=2, b=1}.
		// Counts are per consecutive run, so a letter that reappears later has its count
		// overwritten by the later run, while mapIndex keeps the first position. An empty list
		// leaves both maps empty. A blank is added before substring, so an empty first name gets
		// the initial " ", the same that getView reads from its "first last" text. The first name
		// that starts with no letter is also the position of '#'.
		mapIndex = new LinkedHashMap<String, Integer>();
		contactTotalIndex = new LinkedHashMap<String, Integer>();
		String index = "";

		int indexCounter = 0;
		for (int i = 0; i < ListOfContacts.size(); i++) {
			// indexCounter holds the length of the current run of equal initials and is reset
			// whenever a run closes.
			indexCounter++;
			String contactFirstName = ListOfContacts.get(i).getFirstName();
			index = (contactFirstName + " ").substring(0, 1).toLowerCase();
			if (mapIndex.get(index) == null) {
				mapIndex.put(index, i);
			}
			// Character.isLetter is also true for non-Latin letters, so such names get their own
			// key rather than "#", and the side index has no button for that key.
			if (mapIndex.get("#") == null && !Character.isLetter(index.charAt(0))) {
				mapIndex.put("#", i);
			}

			// Every row except the last is compared with the next one; a change of initial closes
			// the run and stores its count.
			if (!(i >= ListOfContacts.size() - 1)) {

				if (!(((ListOfContacts.get(i).getFirstName() + " ").substring(0, 1)
						.toLowerCase()).equalsIgnoreCase((ListOfContacts
						.get(i + 1).getFirstName() + " ").substring(0, 1)
						.toLowerCase()))) {
					contactTotalIndex.put((ListOfContacts.get(i).getFirstName() + " ")
							.substring(0, 1).toLowerCase(), indexCounter);
					indexCounter = 0;
				}
			} else if (i == ListOfContacts.size() - 1) {

				// The last row always closes the final run, whatever the previous initials were.
				contactTotalIndex.put((ListOfContacts.get(i).getFirstName() + " ")
						.substring(0, 1).toLowerCase(), indexCounter);
			}
		}

	}

	/**
	 * Most fields set here belong to MenuActivity; the drawer header is filled from the stored
	 * profile preferences.
	 */
	private void inicialiseUIComponents() {

		backBtn = (RelativeLayout) toolbar.findViewById(R.id.compose_toolbar_btn);

		contactList = (ListView) findViewById(R.id.settings_list);
		searchContainer = (LinearLayout) findViewById(R.id.compose_message_search_container);
		searchButton = (ImageView) findViewById(R.id.compose_image_search_icon);

		addContact = (RelativeLayout) findViewById(R.id.contacts_add_new);

		drawerlayout = (DrawerLayout) findViewById(R.id.compose_message_DrawerLayout);

		toolbarMenuBtn = (RelativeLayout) toolbar
				.findViewById(R.id.compose_message_menu_toolbar_btn);
		toolbarMenuArrowIV = (ImageView) toolbar
				.findViewById(R.id.compose_message_menu_arrow_toolbar_icon);

		userMenuProfileBtn = (RelativeLayout) findViewById(R.id.profileMenuBtn);
		userMenuNameTV = (TextView) findViewById(R.id.userMenuNameTV);
		userMenuStatusTV = (TextView) findViewById(R.id.userMenuStatusTV);

		// Moves the toolbar menu button sideways by a dimension resource, added to its current
		// translation.
		toolbarMenuBtn.setTranslationX(toolbarMenuBtn.getTranslationX()
				+ getResources().getDimension(
						R.dimen.toolbar_menu_button_move_dim));

		profilePicture = (ImageView) findViewById(R.id.profile_photo);

		if (uUtilities.getMyProfilePicture() != null) {
			Bitmap bitmap = uUtilities.getCroppedBitmap(
					uUtilities.getMyProfilePicture(), 200);
			profilePicture.setImageBitmap(bitmap);
		}

		
		profilePictureBorder = (RelativeLayout) findViewById(R.id.userMenuFoto);

		// A status other than the three listed leaves the border's layout background unchanged.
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
		deleteinboxMenuitem = (RelativeLayout) drawerlayout
				.findViewById(R.id.deleteMenuBtn);
		inviteFriendsBtn = (RelativeLayout) findViewById(R.id.inviteMenuBtn);

		userMenuNameTV.setText(shp.getString("first_name", "") + " "
				+ shp.getString("last_name", ""));
		userMenuStatusTV.setText(shp.getString("status_name", "Error"));

		// Found last, but before onCreate uses it when no internet is available.
		loading = (ProgressBar) findViewById(R.id.loading);

	}

	@Override
	protected void putListenersToUIComponents() {
		super.putListenersToUIComponents();

		// A blank contact with id -1 is handed over through the static currentContact before the
		// editor starts.
		addContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,
						EditContactProfileActivity.class);
				Contact newContact = new Contact();
				newContact.setId((long) -1);
				newContact.setContactUserName("");
				newContact.setFirstName("");
				newContact.setLastName("");
				newContact.setWorkEmail("");
				newContact.setHomeEmail("");
				newContact.setPhoneNumber("");
				EditContactProfileActivity.currentContact = newContact;
				startActivity(intent);

			}
		});

		contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long id) {

				// position indexes listOFContactData, the list of the adapter set last, so after a
				// search it maps to the filtered contact. Only the id is passed on.
				long contactID = listOFContactData.get(position).getId();

				Intent intent = new Intent(context,
						ProfileActivity.class);
				// Starting an activity from the application context rather than an activity needs
				// FLAG_ACTIVITY_NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				ProfileActivity.currentContact = new Contact();
				ProfileActivity.currentContact.setId(contactID);

				context.startActivity(intent);
			}
		});

		// Reruns the same filter the text watcher already applies on every change.
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					showFilteredContacts(searchEditorText.getText().toString());

				} catch (Exception e) {
				}

			}
		});

		// The user is already on this screen, so the menu entry only closes the drawer.
		contactsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawerlayout.closeDrawers();
			}
		});

		// Filters on each keystroke, using the field's full current text.
		searchEditorText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				showFilteredContacts(searchEditorText.getText().toString());

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * A blank or whitespace-only keyword restores the full list. Otherwise a contact matches when
	 * its first or last name contains the keyword, ignoring case; "jo" matches last name "Jones".
	 * Any exception leaves the current adapter in place.
	 */
	private void showFilteredContacts(String keyword) {
		try {
			if (keyword.trim().equalsIgnoreCase("")) {
				actualContactList = new ContactListAdapter(context,
						ListOfContacts);

				contactList.setAdapter(actualContactList);
			} else {
				List<Contact> filteredContacts = new ArrayList<Contact>();

				for (Contact iterator : ListOfContacts) {
					if (!(iterator.getFirstName().toLowerCase()
							.contains(keyword.toLowerCase()) || iterator
							.getLastName().toLowerCase()
							.contains(keyword.toLowerCase()))) {
						continue;
					} else {
						filteredContacts.add(iterator);
					}
				}
				actualContactList = new ContactListAdapter(context,
						filteredContacts);

				contactList.setAdapter(actualContactList);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Shared by all adapters; each adapter constructor overwrites it, so only the newest adapter's
	 * data is visible here.
	 */
	static List<Contact> listOFContactData;
	/**
	 * Reset by each adapter constructor and filled by getView.
	 */
	static List<View> listOFContactviewItems;

	public static class ContactListAdapter extends BaseAdapter {

		private LayoutInflater inflater = null;
		Context context;

		public ContactListAdapter(Context cntx, List<Contact> Contacts) {
			context = cntx;
			inflater = (LayoutInflater) cntx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listOFContactviewItems = new ArrayList<View>();

			listOFContactData = Contacts;
		}

		@Override
		public int getCount() {
			// Returns 0 when the list is null, because the exception is caught.
			int size = 0;
			try {
				size = listOFContactData.size();
			} catch (Exception e) {
			}
			return size;
		}

		@Override
		public Object getItem(int position) {
			// Always null; callers read rows from listOFContactData directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public String getContactUsername(int position) {
			return listOFContactData.get(position)
					.getUserName();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ContactsViewHolder holder;

			// A new row is inflated and its views cached in a holder tag; recycled rows reuse the
			// holder, and the default picture is decoded once for each inflated row.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.single_chat_item_contacts,
						null);

				holder = new ContactsViewHolder();

				holder.username = (TextView) convertView
						.findViewById(R.id.compose_message_contact_username);
				holder.firstName = (TextView) convertView
						.findViewById(R.id.compose_message_contact_name_lastname);
				holder.profilePicture = (ImageView) convertView
						.findViewById(R.id.profile_photo);
				holder.alphabetIndex = (TextView) convertView
						.findViewById(R.id.contact_alphabet);
				holder.totalAlphabetIndex = (TextView) convertView
						.findViewById(R.id.contact_total_number);
				holder.profilePictureBorder = (RelativeLayout) convertView.findViewById(R.id.compose_message_contact_icon);
				holder.defaultProfileImage = BitmapFactory.decodeResource(context.getResources(),
		                R.drawable.user_logo_male);

				convertView.setTag(holder);
			} else {

				holder = (ContactsViewHolder) convertView.getTag();
			}
			
				// A user id of 0 or less gets the unknown border. Known users get a border by
				// status, and any other status hides the border. A recycled row may have hidden it,
				// so it is shown again first.
				holder.profilePictureBorder.setVisibility(View.VISIBLE);
				if(listOFContactData.get(position).getUserId() <= 0) {
					holder.profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_unknown);
				}
				else {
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
					default:
						holder.profilePictureBorder.setVisibility(View.GONE);
						break;
					}
				}
			try {
				// Thumbnails are keyed by contact id; a hit is cropped at size 200, and a miss
				// shows the default image so a recycled row drops its old picture.
				if (uUtilities.getContactThumbnails() != null
						&& uUtilities.getContactThumbnails().containsKey(listOFContactData.get(position).getId())
						&& uUtilities.getContactThumbnails().get(listOFContactData.get(position).getId()).getThumbnail() != null) {
					Bitmap tempBitmap = uUtilities
							.getCroppedBitmap(uUtilities.getContactThumbnails().get(listOFContactData.get(position).getId())
									.getThumbnail(), 200);
					holder.profilePicture.setImageBitmap(tempBitmap);

				} else {
					holder.profilePicture
							.setImageBitmap(holder.defaultProfileImage);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The username shown falls back from the contact username to the custom username, then
			// to an empty string.
			if (listOFContactData.get(position)
					.getContactUserName() == null) {
				if (listOFContactData.get(position).getCustomUserName() == null)
					holder.username.setText("");
				else
					holder.username.setText(listOFContactData.get(position)
							.getCustomUserName());
			} else
				holder.username.setText(listOFContactData.get(position)
						.getContactUserName());
			holder.firstName.setText(listOFContactData.get(position)
					.getFirstName()
					+ " "
					+ listOFContactData.get(position).getLastName());

			// The header appears only when the initial differs from the previous row's. With
			// "Ann", "amy", "Bob", row 0 shows "A" 2, row 1 hides it, and row 2 shows "B" 1.
			if(position > 0) {
			if (!(listOFContactData.get(position).getFirstName() + " ")
					.substring(0, 1).toUpperCase()
					.equalsIgnoreCase((listOFContactData.get(position - 1).getFirstName() + " ").substring(0, 1).toUpperCase())) {
				((View) holder.alphabetIndex.getParent())
						.setVisibility(View.VISIBLE);
				holder.alphabetIndex.setText((listOFContactData.get(position)
						.getFirstName() + " ").substring(0, 1).toUpperCase());
				holder.totalAlphabetIndex
						.setText(contactTotalIndex.get(
								holder.alphabetIndex.getText().toString()
										.toLowerCase()).toString());
			} else

				((View) holder.alphabetIndex.getParent())
						.setVisibility(View.GONE);
			}
			else {

				((View) holder.alphabetIndex.getParent())
						.setVisibility(View.VISIBLE);
				// At position 0 the letter is taken from the displayed full name, whose first
				// character is the first name's first character, or " " when the first name is
				// empty, as getIndexList files it.
				holder.alphabetIndex.setText(holder.firstName.getText().toString().substring(0, 1).toUpperCase());
				holder.totalAlphabetIndex
						.setText(contactTotalIndex.get(
								holder.alphabetIndex.getText().toString()
										.toLowerCase()).toString());
			}
			try {
				// ArrayList.add at an index beyond the current size throws, and the throw is
				// ignored; an add within range inserts the view and shifts the later entries.
				listOFContactviewItems.add(position, convertView);
			} catch (Exception e) {

			}

			return convertView;
		}

	}

}
