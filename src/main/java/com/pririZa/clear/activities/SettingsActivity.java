/*
 * Settings screen that keeps the signed-in user's profile in the shared preferences fields shp and
 * shpeditor, which come from MenuActivity, and syncs changes with the REST server through
 * ClearRestAPI. onCreate builds the views and two bottom-sheet dialogs, then fetches the privacy
 * levels in the background; when they arrive, iniPrivacyLevels turns them into tappable rows.
 * Tapping a status row or a privacy row starts an AsyncTask that PUTs the change and, on success,
 * writes the server's returned values to preferences and calls onResume, which repaints every
 * label from preferences. Contact import, and logout (first setting status to Away), follow the
 * same pattern, and every task runs on one shared executor.
 */
package com.pririZa.clear.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teldavik.androidreference.utils.SaveManager;
import com.pririZa.clear.AbstractClasses.MenuActivity;
import com.pririZa.clear.Fragments.InboxFragment;
import com.pririZa.clear.R;
import com.pririZa.clear.customUI.TextView.uTextViewRegular;
import com.pririZa.clear.uUtilities.uAsyncTasks;
import com.pririZa.clear.uUtilities.uCallUtilities;
import com.pririZa.clear.uUtilities.uUtilities;
import com.google.gson.reflect.TypeToken;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;
import net.galvilin.clear.AndroidRestClient.ClearHttpResponseList;
import net.galvilin.clear.AndroidRestClient.ClearRestAPI;
import net.galvilin.clear.AndroidRestClient.Models.ImportContactsByPhone;
import net.galvilin.clear.AndroidRestClient.Models.ImportContactsResponse;
import net.galvilin.clear.AndroidRestClient.Models.PrivacyLevel;
import net.galvilin.clear.AndroidRestClient.Models.UpdateUserResponse;
import net.galvilin.clear.AndroidRestClient.Models.UserClientData;
import net.galvilin.clear.AndroidRestClient.Models.UserLogout;

/**
 * Fields such as drawerlayout, userMenuNameTV and the other drawer buttons are not declared here;
 * they come from MenuActivity and are assigned from this layout in inicialiseUIComponents.
 */
public class SettingsActivity extends MenuActivity {
    //region UI variables
    static Context context;
    /**
     * Pool taken from uUtilities in onCreate; every task in this class is started with
     * executeOnExecutor on it, so tasks here can run side by side instead of one after another.
     */
    ThreadPoolExecutor executor;
    Toolbar toolbar;
    TextView toolbartitle;
    RelativeLayout importPhoneContactsItem, editYourAccountItem, editStatusItem, privacyLevelItem, logoutItem, billingsItem, plansItem, SelectRingtoneBtn, usageBtn;
    /**
     * Both dialogs are built once in inicialiseUIComponents and then shown and dismissed
     * repeatedly; their child views are looked up only once.
     */
    Dialog EditStatusDialog, EditPrivacyDialog;
    ProgressBar EditPrivacyProgressBar;
    /**
     * Starts empty and is filled by iniPrivacyLevels once the server list arrives.
     */
    LinearLayout EditPrivacyListCantainer;
    /**
     * Rows inside EditStatusDialog; a click sends status id 1, 2 or 3 to updateUserStatus.
     */
    RelativeLayout availableStatus, awayStatus, busyStatus;
    ImageView closeStatus, closePrivacy;
    TextView actualStatusTV, actualStatusLogoTV, privacyLevelStatusTV;

    //endregion

    //region Data fields

    List<ImportContactsByPhone> List_of_contacts;
    /**
     * Starts as an empty list in onCreate and is replaced by the server list in getPrivacyLevels;
     * updateUserPrivacy receives an index into this list, not a level id.
     */
    List<PrivacyLevel> PrivacyLevels;
    /**
     * Runs parallel to PrivacyLevels: slot n holds the row built for level n, so a click handler
     * can highlight its own row by index.
     */
    RelativeLayout[] PrivacyLevelView;
    /**
     * Loop counter for iniPrivacyLevels kept as a field; each row listener copies it into its own
     * final position, because by the time a click happens i already equals the list size.
     */
    int i = 0;
    //endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only delegates; this screen starts no activity for a result in the shown code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        context = getApplicationContext();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);

        // The executor has to be assigned before the first executeOnExecutor call below.
        executor = uUtilities.getPoolExecutor();

        // get privacy levels from the server
        PrivacyLevels = new ArrayList<>();
        // onPostExecute of this task runs on the main thread, so it cannot run before onCreate
        // returns; by then inicialiseUIComponents has set EditPrivacyListCantainer, which
        // iniPrivacyLevels needs.
        new getPrivacyLevels().executeOnExecutor(executor);

        inicialiseUIComponents();
        // Must follow inicialiseUIComponents, because every listener is attached to a view field
        // that the call above assigns.
        putListenersToUIComponents();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The id is stored as text, so it is parsed; a missing key gives -1, which falls into the
        // default branch below.
        int shpStatusId = Integer.parseInt(shp.getString("status_id", "-1"));
        String shpStatusName = shp.getString("status_name", "Error");
        shpStatusName = shpStatusName.toLowerCase();
        shp.getString("ringtone_path", "not_set");

        userMenuStatusTV.setText(shpStatusName);
        actualStatusTV.setText(shpStatusName);

        privacyLevelStatusTV.setText(shp.getString("privacy_level_name", "Error").toLowerCase());

        // Ids 1, 2 and 3 match Available, Away and Busy in updateUserStatus and each gets its own
        // colour; any other id, including the -1 default, is painted black.
        switch (shpStatusId) {
            case 1:
                actualStatusLogoTV.setTextColor(Color.parseColor("#4CC417"));
                break;
            case 2:
                actualStatusLogoTV.setTextColor(Color.parseColor("#F87217"));
                break;
            case 3:
                actualStatusLogoTV.setTextColor(Color.parseColor("#FF0000"));
                break;
            default:
                actualStatusLogoTV.setTextColor(Color.parseColor("#000000"));
                break;
        }

        // Rebuilt on every resume so that a name changed in EditAccountActivity shows on return;
        // with both names empty the label is a single space.
        userMenuNameTV.setText(shp.getString("first_name", "") + " " + shp.getString("last_name", ""));

    }

    /**
     * Looks up every view, builds both dialogs and fills the drawer header from preferences. It
     * must run before putListenersToUIComponents and before iniPrivacyLevels, which use the fields
     * it sets.
     */
    private void inicialiseUIComponents() {
        importPhoneContactsItem = (RelativeLayout) findViewById(R.id.importPhoneContactsBtn);
        editYourAccountItem = (RelativeLayout) findViewById(R.id.editYourAccountBtn);
        editStatusItem = (RelativeLayout) findViewById(R.id.editStatusBtn);
        actualStatusTV = (TextView) findViewById(R.id.editStatus_statusTV);
        actualStatusLogoTV = (TextView) findViewById(R.id.editStatus_statusIconTV);
        privacyLevelItem = (RelativeLayout) findViewById(R.id.privacyLevelBtn);
        privacyLevelStatusTV = (TextView) findViewById(R.id.privacyLevel_statusTV);
        logoutItem = (RelativeLayout) findViewById(R.id.logoutSettingsBtn);
        billingsItem = (RelativeLayout) findViewById(R.id.billingsBtn);
        plansItem = (RelativeLayout) findViewById(R.id.plansBtn);
        SelectRingtoneBtn = (RelativeLayout) findViewById(R.id.SelectRingtoneBtn);
        usageBtn = (RelativeLayout) findViewById(R.id.UsageBtn);


        // These toolbar and drawer fields belong to MenuActivity; they are filled here from this
        // activity's layout and toolbar.
        drawerlayout = (DrawerLayout) findViewById(R.id.DrawerLayout);

        toolbarMenuBtn = (RelativeLayout) toolbar.findViewById(R.id.menu_toolbar_btn);
        backBtn = (RelativeLayout) toolbar.findViewById(R.id.toolbar_back_btn);
        toolbartitle = (TextView) toolbar.findViewById(R.id.toolbar_title);

        toolbarMenuArrowIV = (ImageView) toolbar.findViewById(R.id.menu_arrow_toolbar_icon);
        //Set title on top to the toolbar
        toolbartitle.setText("Settings");

        //move the toolbar menu button
        toolbarMenuBtn.setTranslationX(toolbarMenuBtn.getTranslationX() + getResources().getDimension(R.dimen.toolbar_menu_button_move_dim));

        //get the references of the View's from the navigation drawer menu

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


        // Set once here, then again in onResume right after creation; onResume shows the status
        // lower-cased, so this raw text is replaced almost at once.
        userMenuNameTV.setText(shp.getString("first_name", "") + " " + shp.getString("last_name", ""));
        userMenuStatusTV.setText(shp.getString("status_name", "Error"));

        //START* edit status dialog
        EditStatusDialog = new Dialog(this, R.style.UpAndDownDialogSlideAnim);
        EditStatusDialog.setContentView(R.layout.activity_edit_status);
        // The window attributes are edited before the dialog is first shown, giving a full-width
        // sheet at the bottom of the screen with the content behind dimmed to 0.6.
        EditStatusDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        EditStatusDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        EditStatusDialog.getWindow().getAttributes().dimAmount = (float) 0.6;

        // Close icon of the status sheet; its grey highlight is cleared again only by
        // updateUserStatus.onPostExecute.
        closeStatus = (ImageView) EditStatusDialog.findViewById(R.id.editStatusHead_iconIV);

        availableStatus = (RelativeLayout) EditStatusDialog.findViewById(R.id.editStatusAvailableItem);
        awayStatus = (RelativeLayout) EditStatusDialog.findViewById(R.id.editStatusAwayItem);
        busyStatus = (RelativeLayout) EditStatusDialog.findViewById(R.id.editStatusBusyItem);
        //END* edit status dialog

        //START* edit privacy dialog
        EditPrivacyDialog = new Dialog(this, R.style.UpAndDownDialogSlideAnim);
        // Same bottom-sheet setup as the status dialog; its list stays empty until
        // iniPrivacyLevels adds rows.
        EditPrivacyDialog.setContentView(R.layout.activity_settings_privacy);
        EditPrivacyDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        EditPrivacyDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        EditPrivacyDialog.getWindow().getAttributes().dimAmount = (float) 0.6;

        EditPrivacyProgressBar = (ProgressBar) EditPrivacyDialog.findViewById(R.id.progressbar);
        EditPrivacyListCantainer = (LinearLayout) EditPrivacyDialog.findViewById(R.id.PrivacyListCantainer);


        closePrivacy = (ImageView) EditPrivacyDialog.findViewById(R.id.exitPrivacy);
        //END* edit privacy dialog

        profilePicture = (ImageView) findViewById(R.id.profile_photo);
        profilePictureBorder = (RelativeLayout) findViewById(R.id.userMenuFoto);
        // The status-colored border is set only when a profile picture exists. The stored name is
        // lowered before matching; any other name keeps the layout's default background.
        if (uUtilities.getMyProfilePicture() != null) {
            Bitmap bitmap = uUtilities.getCroppedBitmap(uUtilities.getMyProfilePicture(), 200);
            profilePicture.setImageBitmap(bitmap);
            profilePictureBorder = (RelativeLayout) findViewById(R.id.userMenuFoto);
            switch (shp.getString("status_name", "").toLowerCase()) {
                case "available":
                    profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_available);
                    break;
                case "away":
                    profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_away);
                    break;
                case "busy":
                    profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_busy);
                    break;
            }

        }
    }

    @Override
    protected void putListenersToUIComponents() {
        super.putListenersToUIComponents();

        // Dismissing through the close icon calls onResume, so the labels are repainted from
        // whatever preferences hold now.
        closeStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeStatus.setBackgroundColor(Color.parseColor("#E5E4E2"));
                EditStatusDialog.dismiss();
                onResume();
            }
        });

        // The grey highlight stays on while the request runs; updateUserStatus.onPostExecute
        // resets all rows to the light background whether the update succeeds or fails.
        availableStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                availableStatus.setBackgroundColor(Color.parseColor("#E5E4E2"));
                // The integer argument arrives as params[0] in doInBackground and selects the
                // status id and name sent to the server.
                new updateUserStatus().executeOnExecutor(executor, 1);


            }
        });

        awayStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                awayStatus.setBackgroundColor(Color.parseColor("#E5E4E2"));
                new updateUserStatus().executeOnExecutor(executor, 2);

            }
        });

        busyStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                busyStatus.setBackgroundColor(Color.parseColor("#E5E4E2"));
                new updateUserStatus().executeOnExecutor(executor, 3);

            }

        });
        // The highlight set here is cleared by the privacyLevelItem listener each time the dialog
        // is opened again.
        closePrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePrivacy.setBackgroundColor(Color.parseColor("#E5E4E2"));
                EditPrivacyDialog.dismiss();
                onResume();

            }
        });
        importPhoneContactsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads every phone row on the main thread; one entry is made per phone number, so
                // a contact with two numbers is sent twice, each time with its display name as
                // first name and an empty last name.
                Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
                List_of_contacts = new ArrayList<>();
                while (phones.moveToNext()) {
                    ImportContactsByPhone Contact = new ImportContactsByPhone();
                    Contact.setFirstName(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
                    Contact.setLastName("");
                    Contact.setPhoneNumber(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                    List_of_contacts.add(Contact);
                    Log.v("Clear", "full = " + phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
                }
                phones.close();
                // The list is fully built before the task starts; Import_contacts reads the
                // List_of_contacts field in its background step.
                new Import_contacts().executeOnExecutor(executor);
            }
        });
        editYourAccountItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getApplicationContext(), EditAccountActivity.class);
                startActivity(intent);
            }
        });
        // The dialog itself runs no request; the network call happens only when one of its three
        // status rows is tapped.
        editStatusItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditStatusDialog.show();
            }
        });

        privacyLevelItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the close icon's highlight left from a previous close before the sheet is
                // shown again.
                closePrivacy.setBackgroundColor(Color.parseColor("#f8f8f8"));
                EditPrivacyDialog.show();

            }
        });

        logoutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout first PUTs status 2 (Away). Only when that save succeeds is logoutUser
                // queued; on failure the user stays signed in and the inherited onPostExecute
                // shows the status error toast.
                new updateUserStatus() {
                    @Override
                    protected void onPostExecute(String result) {
                        boolean savedSuccessful = false;


                        // Same success test as the parent: no transport error, HTTP 200, a
                        // non-null body and a body error code of 0.
                        if (this.clearHttpResponse.getErrorCode() == 0 && this.clearHttpResponse.getResponseCode() == 200) {
                            UpdateUserResponse editUserResponse = (UpdateUserResponse) this.clearHttpResponse.getContent();

                            if (editUserResponse != null && editUserResponse.getErrorCode() == 0) {
                                //get the returned ucd
                                UserClientData updatedUcd = editUserResponse.getUserClientData();

                                // and save it to shp
                                shpeditor.putString("status_id", String.valueOf(updatedUcd.getStatusId()));
                                shpeditor.putString("status_name", String.valueOf(updatedUcd.getStatusName()));
                                shpeditor.commit();
                                savedSuccessful = true;
                                new logoutUser().executeOnExecutor(executor);
                            }
                        }
                        // This super is updateUserStatus.onPostExecute. It resets the item
                        // backgrounds, saves the same status again, dismisses the status dialog
                        // and calls onResume, or shows the failure toast. It runs after logoutUser
                        // has already been queued.
                        super.onPostExecute(result);

                    }
                }.executeOnExecutor(executor, 2);


            }
        });
        billingsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the application context saved in the static field during onCreate.
                Intent intent = new Intent(context, BillingActivity.class);
                startActivity(intent);
            }
        });


        plansItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PlansActivity.class);
                startActivity(intent);
            }
        });

        SelectRingtoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), RingtoneVibrateActivity.class);
                startActivity(intent);

            }
        });

        usageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uUtilities.sendToActivity(null,context,SettingsActivity.this, UsageActivity.class);

            }
        });
        // Inside Settings, the drawer's own settings entry opens or closes the right-hand drawer
        // instead of starting this screen again; it replaces any click listener super put on the
        // same view.
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerlayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerlayout.closeDrawers();
                } else {
                    drawerlayout.openDrawer(Gravity.RIGHT);
                }
            }
        });


    }

    /**
     * Same id-to-name table as updateUserStatus.doInBackground: 2 gives "Away", while 0 or 4 gives
     * "Error".
     */
    private String getstatus(int status) {

        String s;
        switch (status) {
            case 1:
                s = "Available";
                break;
            case 2:
                s = "Away";
                break;
            case 3:
                s = "Busy";
                break;
            default:
                s = "Error";
                break;

        }
        return s;
    }


    /**
     * Rebuilds the privacy rows from PrivacyLevels. The container is cleared first, so repeated
     * calls after each save do not pile up rows; each level adds a row and then a separate border
     * view, so three levels give six children.
     */
    public void iniPrivacyLevels() {
        //remove views if any

        EditPrivacyListCantainer.removeAllViews();
        //dynamically populate the privacy levels

        PrivacyLevelView = new RelativeLayout[PrivacyLevels.size()];
        for (i = 0; i < PrivacyLevels.size(); i++) {
            PrivacyLevelView[i] = new RelativeLayout(getApplicationContext());
            RelativeLayout PrivacyListBorder = new RelativeLayout(getApplicationContext());

            // One LayoutParams object, full width and wrapped height, is shared by the row, its
            // border and its text view.
            RelativeLayout.LayoutParams R_params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            PrivacyLevelView[i].setLayoutParams(R_params);// match parent width

            //Set characteristic of layout border line
            PrivacyListBorder.setLayoutParams(R_params);
            PrivacyListBorder.setBackgroundResource(R.drawable.menu_item_background_selector);

            uTextViewRegular PrivacyLevelName = new uTextViewRegular(getApplicationContext());
            PrivacyLevelName.setText(PrivacyLevels.get(i).getName());
            PrivacyLevelName.setTextColor(Color.parseColor("#696969"));
            // 18 scaled pixels, so the text follows the user's font-size setting.
            PrivacyLevelName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

            // Only vertical padding, taken from the 10dp dimension resource, sets the row height
            // around the text.
            PrivacyLevelName.setPadding(0, (int) getResources().getDimension(R.dimen.padding10dp), 0, (int) getResources().getDimension(R.dimen.padding10dp));
            PrivacyLevelName.setLayoutParams(R_params);

            PrivacyLevelView[i].addView(PrivacyLevelName);

            EditPrivacyListCantainer.addView(PrivacyLevelView[i]);
            EditPrivacyListCantainer.addView(PrivacyListBorder);

            PrivacyLevelView[i].setOnClickListener(new View.OnClickListener() {
                // Captures the loop index when the listener is created; the field i keeps changing
                // afterwards.
                final int position = i;

                @Override
                public void onClick(View v) {

                    PrivacyLevelView[position].setBackgroundColor(Color.parseColor("#E5E4E2"));
                    Log.e("clear", "i=" + i);
                    // Passes the list index, not the level id; updateUserPrivacy looks up the id
                    // and name from PrivacyLevels.
                    new updateUserPrivacy().executeOnExecutor(executor, position);

                }
            });
        }

    }

    //private class to update user privacy
    public class updateUserPrivacy extends AsyncTask<Integer, Integer, String> {
        ClearRestAPI api;
        ClearHttpResponse clearHttpResponse;
        UserClientData ucd;

        @Override
        protected void onPreExecute() {

            // A fresh object carrying only the privacy id and name set in doInBackground; unlike
            // updateUserStatus, no other profile field is copied from preferences.
            ucd = new UserClientData();

            api = new ClearRestAPI();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {

            // The index is resolved on the background thread against the list as it stands at that
            // moment.
            ucd.setPrivacyLevelId(PrivacyLevels.get(params[0]).getId());
            ucd.setPrivacyLevelName(PrivacyLevels.get(params[0]).getName());

            // PUT to /users/{username}; if the username key is missing, the path uses the default
            // text "error".
            clearHttpResponse = api.put("/users/" + shp.getString("username", "error"), ucd, null, UpdateUserResponse.class);
            // The index as text is handed on to onPostExecute, which passes it only to super.
            return "" + params[0];
        }

        @Override
        protected void onPostExecute(String result) {

            boolean savedSuccessful = false;

            // Success needs a transport error code of 0 and HTTP 200, and then a non-null body
            // whose own error code is 0.
            if (this.clearHttpResponse.getErrorCode() == 0 && this.clearHttpResponse.getResponseCode() == 200) {
                UpdateUserResponse editUserResponse = (UpdateUserResponse) this.clearHttpResponse.getContent();

                if (editUserResponse != null && editUserResponse.getErrorCode() == 0) {
                    //get the returned ucd
                    UserClientData updatedUcd = editUserResponse.getUserClientData();

                    // and save it to shp
                    shpeditor.putString("privacy_level_id", String.valueOf(updatedUcd.getPrivacyLevelId()));
                    shpeditor.putString("privacy_level_name", String.valueOf(updatedUcd.getPrivacyLevelName()));
                    shpeditor.commit();
                    savedSuccessful = true;
                    EditStatusDialog.dismiss();
                    onResume();
                }
                super.onPostExecute(result);
            }

            // On success the sheet closes and the rows are rebuilt as new views, which drops the
            // grey highlight on the tapped row; onResume then shows the new privacy name.
            if (savedSuccessful) {
                EditPrivacyDialog.dismiss();
                iniPrivacyLevels();
                onResume();
            } else {
                // Shows the transport error code; an HTTP error whose transport code is 0
                // therefore reads "Error : 0".
                Toast.makeText(getApplicationContext(), "Error : " + clearHttpResponse.getErrorCode(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Loads the privacy levels once per activity creation; there is no retry.
     */
    private class getPrivacyLevels extends AsyncTask<Void, Void, String> {
        ClearHttpResponseList clearHttpResponseList;
        ClearRestAPI api;

        @Override
        protected void onPreExecute() {
            api = new ClearRestAPI();


            super.onPreExecute();
        }


        @Override
        protected String doInBackground(Void... params) {
            // The anonymous TypeToken gives Gson the full List<PrivacyLevel> type, so each element
            // is deserialized as a PrivacyLevel.
            clearHttpResponseList = api.getList("/privacylevels", null, new TypeToken<List<PrivacyLevel>>() {
            }.getType());
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // On any failure nothing happens: PrivacyLevels stays the empty list from onCreate,
            // and the privacy sheet shows no rows.
            if (this.clearHttpResponseList.getErrorCode() == 0 && this.clearHttpResponseList.getResponseCode() == 200) {
                PrivacyLevels = (ArrayList<PrivacyLevel>) clearHttpResponseList.getContent();
                Log.e("debug", "U moren dhe jane " + PrivacyLevels.size());
                super.onPostExecute(result);
                // Rows are built only after the list field has been replaced, since
                // iniPrivacyLevels sizes its array from it.
                iniPrivacyLevels();


            }
        }
    }


    //private class to update user status
    private class updateUserStatus extends AsyncTask<Integer, Void, String> {

        ClearHttpResponse clearHttpResponse;
        ClearRestAPI api;
        UserClientData ucd;

        @Override
        protected void onPreExecute() {
            // Runs on the main thread and copies the whole stored profile into the request, so the
            // PUT sends the full record with only the status changed in doInBackground.
            ucd = new UserClientData();
            // get user data from shp
            ucd.setId(shp.getInt("user_id", -1));
            ucd.setUserName(shp.getString("username", "error"));
            ucd.setFirstName(shp.getString("first_name", "error"));
            ucd.setLastName(shp.getString("last_name", "error"));
            ucd.setEmail(shp.getString("email", ""));
            ucd.setPhone(shp.getString("phone", "error"));

            // Expects month/day/year with 24-hour time; any parse failure, including the "error"
            // default, is caught and leaves the join date unset.
            DateFormat varDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            try {
                ucd.setJoinDate(varDateFormat.parse(shp.getString("join_date", "error")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            ucd.setPrivateKey(shp.getString("private_key", "error"));
            // The privacy id is stored as text; the "-1" default keeps the parse valid when the
            // key is missing.
            ucd.setPrivacyLevelId(Integer.parseInt(shp.getString("privacy_level_id", "-1")));
            ucd.setPrivacyLevelName(shp.getString("privacy_level_name", "error"));

            api = new ClearRestAPI();
            super.onPreExecute();
        }


        @Override
        protected String doInBackground(Integer... params) {


            // Every branch stores params[0] as the id unchanged; only the name differs, so an
            // argument of 5 sends id 5 with the name "Error".
            switch (params[0]) {
                case 1:
                    ucd.setStatusId(params[0]);
                    ucd.setStatusName("Available");
                    break;
                case 2:
                    ucd.setStatusId(params[0]);
                    ucd.setStatusName("Away");
                    break;
                case 3:
                    ucd.setStatusId(params[0]);
                    ucd.setStatusName("Busy");
                    break;
                default:
                    ucd.setStatusId(params[0]);
                    ucd.setStatusName("Error");
                    break;

            }

            // The path uses the username copied into ucd in onPreExecute, so it matches the record
            // being sent.
            clearHttpResponse = api.put("/users/" + ucd.getUserName(), ucd, null, UpdateUserResponse.class);

            return null;
        }


        @Override
        protected void onPostExecute(String result) {

            boolean savedSuccessful = false;


            // All highlights are cleared first, whatever the outcome, so a tapped row never stays
            // grey.
            closeStatus.setBackgroundColor(Color.parseColor("#f8f8f8"));
            availableStatus.setBackgroundColor(Color.parseColor("#f8f8f8"));
            awayStatus.setBackgroundColor(Color.parseColor("#f8f8f8"));
            busyStatus.setBackgroundColor(Color.parseColor("#f8f8f8"));

            if (this.clearHttpResponse.getErrorCode() == 0 && this.clearHttpResponse.getResponseCode() == 200) {
                UpdateUserResponse editUserResponse = (UpdateUserResponse) this.clearHttpResponse.getContent();

                if (editUserResponse != null && editUserResponse.getErrorCode() == 0) {
                    //get the returned ucd
                    UserClientData updatedUcd = editUserResponse.getUserClientData();

                    // and save it to shp
                    shpeditor.putString("status_id", String.valueOf(updatedUcd.getStatusId()));
                    shpeditor.putString("status_name", String.valueOf(updatedUcd.getStatusName()));
                    // commit writes synchronously, so onResume below reads the new values.
                    shpeditor.commit();
                    savedSuccessful = true;
                    // Closing the sheet and calling onResume repaints the status text and colour
                    // from the values just saved.
                    EditStatusDialog.dismiss();
                    onResume();
                }
            }
            // A single message covers transport failure, a non-200 reply and an error inside the
            // body.
            if (!savedSuccessful) {
                Toast.makeText(context, "An error occured while changing your status.", Toast.LENGTH_LONG).show();
            }


            super.onPostExecute(result);

        }
    }

    private class Import_contacts extends AsyncTask<Void, Void, String> {

        ClearHttpResponse clearHttpResponse;
        ClearRestAPI api;
        ImportContactsResponse response;

        @Override
        protected void onPreExecute() {
            api = new ClearRestAPI();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {

            // POSTs the whole list built by the import click to /users/{username}/importcontacts.
            clearHttpResponse = api.post("/users/" + shp.getString("username", "") + "/importcontacts", List_of_contacts, null, ImportContactsResponse.class);

            return null;
        }


        @Override
        protected void onPostExecute(String result) {

            // On success, a contact-list refresh is queued on the same executor and the user is
            // sent to ContactsActivity without waiting for the refresh to finish.
            if (this.clearHttpResponse.getErrorCode() == 0 && this.clearHttpResponse.getResponseCode() == 200) {
                response = (ImportContactsResponse) this.clearHttpResponse.getContent();
                new uAsyncTasks.GetListOfContacts().executeOnExecutor(executor);
                uUtilities.sendToActivity(null,context,SettingsActivity.this, ContactsActivity.class);
            }else
                Toast.makeText(getApplicationContext(), "No internet connection available!,no Contacts Imported!" + clearHttpResponse.getResponseCode() + " path= " + "/users/" + shp.getString("username", "") + "/importcontacts", Toast.LENGTH_LONG).show();

            // Called in both branches, after the toast or the navigation.
            super.onPostExecute(result);
        }
    }

    private class logoutUser extends AsyncTask<Void, Void, String> {

        ClearHttpResponse clearHttpResponse;
        ClearRestAPI api;
        UserLogout newlogoutUser;
        UserClientData ucd;

        @Override
        protected void onPreExecute() {
            api = new ClearRestAPI();
            shp.getString("user_name", "");
            // The logout body carries the username, the fixed OS string "android" and the device
            // id stored under GCM_Registered_id.
            newlogoutUser = new UserLogout();
            newlogoutUser.setUserName(shp.getString("username", ""));
            newlogoutUser.setDeviceOs("android");
            newlogoutUser.setDeviceId(shp.getString("GCM_Registered_id", ""));

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {

            // POST to /users/logout; the reply is read as UserClientData.
            clearHttpResponse = api.post("/users/logout", newlogoutUser, null, UserClientData.class);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Called first here, before the response is checked.
            super.onPostExecute(result);

            // Local sign-out happens only after the server confirms; otherwise the stored session
            // is left as it was.
            if (this.clearHttpResponse.getErrorCode() == 0 && this.clearHttpResponse.getResponseCode() == 200) {

                // Local teardown: clearing the cached contacts, removing the saved user and
                // turning off VoIP registration. Any exception here is swallowed, so the
                // preference reset below still runs.
                try{
                uUtilities.setContactList(null);
                SaveManager.removeUser(InboxFragment.context);
                uCallUtilities.getVoipAccount().setRegistration(false);
                } catch (Exception e) {

                }
                ucd = (UserClientData) this.clearHttpResponse.getContent();


                // Clears the login flag and identity keys, with -9999 written as the user id;
                // other keys, such as status and privacy, stay stored.
                shpeditor.putBoolean("has_user_logged_in", false);
                shpeditor.putString("username", "");
                shpeditor.putString("first_name", "");
                shpeditor.putString("last_name","");
                shpeditor.putInt("user_id",-9999);
                shpeditor.commit();


                if (InboxActivity.wakeLock.isHeld()) // a closed inbox has released its hold already
                    InboxActivity.wakeLock.release();
                // Opens HomeActivity and finishes this screen, so Back does not return to settings
                // after logout.
                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                startActivity(intent);
                finish();

            } else {
                // The toast includes the HTTP response code, and the device id is logged to help
                // trace the failed request.
                Toast.makeText(getApplicationContext(),"No internet connection available!,not logged out!"+clearHttpResponse.getResponseCode()+" ",Toast.LENGTH_SHORT).show();
                Log.e("clear"," "+newlogoutUser.getDeviceId());
            }
        }
    }


}
