/*
 * Drives the inbox screen: it loads the user's conversations from the REST API, runs type 1 and 2
 * previews through SecurityHelper.decryptMessageWithChatId, sorts unseen incoming items first and
 * shows them in a swipeable list whose rows open chats, place calls or delete conversations. Most
 * state is static (activity, context, adapter, the full and displayed item lists, the one
 * open-options row), so adapter rows, nested tasks and the static call entry points all share one
 * set of data. onActivityCreated must run first: it fills those statics, builds views and
 * listeners, then starts profile, contact and BW account setup, while onResume refetches the inbox
 * and plan usage on each return. Each inbox load queues per-item thumbnail and unread-count tasks
 * that notify the shared adapter when they finish. Calls go two ways: VoIP through uCallUtilities,
 * and number calls through a BW account in makeBWCall and makeCallInfo.
 */
package com.pririZa.clear.Fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarobex.jolt.R;
import com.teldavik.androidreference.data.ClientApi;
import com.teldavik.androidreference.data.User;
import com.teldavik.androidreference.utils.NumberUtils;
import com.teldavik.androidreference.utils.SaveManager;
import com.teldavik.bwsip.BWCall;
import com.teldavik.bwsip.constants.BWOutputRoute;
import com.teldavik.bwsip.delegates.BWCallDelegate;
import com.pririZa.clear.AbstractClasses.uFragment;
import com.pririZa.clear.Constants;
import com.pririZa.clear.HelperClasses.SecurityHelper;
import com.pririZa.clear.activities.CallActivity;
import com.pririZa.clear.activities.ChatActivity;
import com.pririZa.clear.activities.ComposeMessageActivity;
import com.pririZa.clear.activities.DialerActivity;
import com.pririZa.clear.activities.ProfilePicturePopupActivity;
import com.pririZa.clear.customEventHandlers.OnSwipeTouchListener;
import com.pririZa.clear.uUtilities.uAsyncTasks;
import com.pririZa.clear.uUtilities.uCallUtilities;
import com.pririZa.clear.uUtilities.uUtilities;
import com.pririZa.clear.viewHolders.InboxViewHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;
import net.galvilin.clear.AndroidRestClient.ClearRestAPI;
import net.galvilin.clear.AndroidRestClient.Models.Contact;
import net.galvilin.clear.AndroidRestClient.Models.ContactThumbnail;
import net.galvilin.clear.AndroidRestClient.Models.DeleteGroupResponse;
import net.galvilin.clear.AndroidRestClient.Models.DeleteInboxResponse;
import net.galvilin.clear.AndroidRestClient.Models.GetInboxResponse;
import net.galvilin.clear.AndroidRestClient.Models.GetPlanUsageResponse;
import net.galvilin.clear.AndroidRestClient.Models.GetUnreadGroupMessages;
import net.galvilin.clear.AndroidRestClient.Models.Inbox;
import net.galvilin.clear.AndroidRestClient.Models.InboxItemWithView;
import net.galvilin.clear.AndroidRestClient.Models.UnreadMessages;
import net.galvilin.clear.AndroidRestClient.Models.UnreadMessagesResponse;

import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.app.ClearCall;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Fragment for the inbox list; it uses shp and the drawer and menu views it inherits from
 * uFragment, and publishes its activity, context and lists through static fields so the nested
 * static tasks and the adapter can reach them without a fragment reference.
 */
public class InboxFragment extends uFragment {
    private static String TAG = "InboxFragment";

    /**
     * Application context captured in onActivityCreated; static so the adapter and the static
     * tasks can inflate views, decode resources and show toasts.
     */
    public static Context context;

    /**
     * Adapter for listOfMessages; a new one is built and bound after a filter or a first inbox
     * load, and the current one is notified in place by refreshes and by the thumbnail and
     * unread-count tasks.
     */
    public static ListOfMessagesAdapter messagelistadapter;
    /**
     * Rows the adapter draws: either the sorted full list or a filtered subset from
     * showFilteredContacts. The adapter reads this field directly, so it must be reassigned before
     * the adapter is notified or rebound.
     */
    public static List<InboxItemWithView> inboxItems;
    /**
     * Full, unfiltered inbox from the last successful GetInboxMessages run; null until then, which
     * is how that task tells a first load from a refresh.
     */
    public static List<InboxItemWithView> allInboxItems;

    /**
     * True only between onStart and onStop of this fragment.
     */
    public static boolean isActive = false;

    /**
     * Icon shown, cropped to size 200, on group rows in place of a contact thumbnail.
     */
    static Bitmap groupBitmap;

    /**
     * Reset to an empty list on each screen setup.
     */
    public static List<UnreadMessages> unreadMessages;

    public static boolean RequestedACall = false;

    /**
     * Display size in pixels; a row's closed drag handle is placed at its x minus the handle
     * width.
     */
    public static Point ScreenSize;
    /**
     * Hosting activity, used by static code to start activities, post to the UI thread and show
     * dialogs; set in onActivityCreated, so the static entry points need that to have run.
     */
    public static Activity thisActivity;
    /**
     * Fragment whose activity makeCallInfo installs as the BW call delegate.
     */
    static Fragment thisFragment;
    private static EditText searchEditorText;
    private ImageView searchButton;
    public static String user;
    /**
     * Caller id parsed from the incoming SIP URI by acceptVoipCall.
     */
    static String guser;

    /**
     * Filled with the default display's metrics in onActivityCreated; widthPixels fixes the open
     * and closed x of every row's options.
     */
    static DisplayMetrics Displaymetrics = new DisplayMetrics();
    /**
     * Holder and position of the single row whose options are swiped open; position -1 with a null
     * holder means none is open. Swipe and tap handlers close the recorded row before opening
     * another or opening a conversation.
     */
    static InboxViewHolder inboxMenuOpenContextMenuHolder;
    static int inboxMenuOpenContextMenuPosition;

    public static CheckBox dontShowAgain;

    /**
     * Plan minutes left and total, set by getUsageInfo only when the usage request reports error
     * code 0; earlier values stay otherwise.
     */
    public static int minutesRemaining;
    public static int minutesTotal;


    /**
     * Password handed to createBWUserAsync, held between its background step and its main-thread
     * step.
     */
    private String password = "";

    // AsyncTask used to create bw account
    AsyncTask<String, Void, User> createBWUserAsync = new AsyncTask<String, Void, User>() {
        // Creates the BW user off the UI thread and, on success, caches it and registers its
        // account. An AsyncTask instance runs only once, so this field supports one creation per
        // fragment instance. The state reads REGISTERING before the request starts.
        protected void onPreExecute() {
            Log.e("in inbox","in inbox 194");
            uCallUtilities.setbWRegState(Constants.RegistrationState.REGISTERING);
        }

        // Expects params as username then password; the request itself runs here on the background
        // thread.
        @Override
        protected User doInBackground(String... params) {
            password = params[1]; // Kept to put the raw password into the User object.
            // The state moves to REGISTERED here, before createBWUser runs, and onPostExecute does
            // not reset it when the result is null.
            uCallUtilities.setbWRegState(Constants.RegistrationState.REGISTERED);

            return ClientApi.createBWUser(thisActivity, params[0], params[1]);
        }

        // A null user ends the task with no cache write, registration or message. Any exception
        // while saving or registering is logged and shown as a short toast, leaving whatever state
        // was set so far.
        @Override
        protected void onPostExecute(User user) {
            if (user != null) {
                try {
                    user.getEndpoint().getCredentials().setPassword(password); // Sets saved password to the raw password.

                    SaveManager.saveUser(context, user); // Saves the user info to the app as a cached item.
                    uCallUtilities.setbWRegState(Constants.RegistrationState.REGISTERED);
                    uCallUtilities.setBwUser(user);
                    uCallUtilities.registerBwAccount(context, thisActivity);
                    // Updates user info with BandwidthInfo.
                    new uAsyncTasks.UpdateUserBandwidthInfo().executeOnExecutor(executor, new String[]{});
                } catch (Exception e) {
                    Log.e(TAG, "Error registering BW account", e);
                    Toast.makeText(thisActivity,"Error while registering account ", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Callback for the local VoIP account's registration result: only a 200 OK code marks VoIP as
     * REGISTERED, and every other code leaves the previous state in place; the status text is
     * logged either way.
     */
    public static void notifyLocalAccountRegistrationState(OnRegStateParam prm)
    {
        if(prm.getCode() == pjsip_status_code.PJSIP_SC_OK)
            uCallUtilities.setVoipRegState(Constants.RegistrationState.REGISTERED);

        Log.e("Clear Sip", "Local account state=" + prm.getStatus());
    }

    Toolbar toolbar;

    RelativeLayout toolbarComposeMessageBtn, toolbarCallBtn, toolbarInviteBtn;
    TextView toolbarUsernameTV;

    /**
     * Inbox ListView, static so tasks that finish after a load or a filter can rebind it.
     */
    public static ListView listOfMessages;

    /**
     * Only inflates fragment_inbox; all view lookup waits for onActivityCreated, when getView() is
     * available.
     */
    @SuppressWarnings({"ResourceType", "deprecation"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_inbox, container, false);
    }

    /**
     * Progress indicator, hidden once an inbox response is handled or when there is no connection.
     */
    static ProgressBar loading;

    /**
     * Pool from uUtilities.getPoolExecutor on which the fragment's network tasks are queued with
     * executeOnExecutor.
     */
    static ThreadPoolExecutor executor;

    /**
     * Sets the screen up once the activity exists. Static state is reset and captured first
     * because the UI setup, listeners and tasks that follow read thisActivity, context, executor
     * and the display metrics. The adapter starts empty and is replaced when onResume's
     * GetInboxMessages finishes its first load.
     */
    @SuppressLint("NewApi")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // No row has its options open on a fresh screen, and the cached own picture is dropped so
        // getProfilePictureRequest loads it again.
        inboxMenuOpenContextMenuPosition = -1;
        inboxMenuOpenContextMenuHolder = null;
        uUtilities.setMyProfilePicture(null);

        unreadMessages = new ArrayList<>();
        super.onCreate(savedInstanceState);

        getActivity().getWindowManager().getDefaultDisplay().getMetrics(Displaymetrics);

        // Nulling both lists makes the next GetInboxMessages take its first-load path and bind a
        // new adapter.
        inboxItems = null;
        allInboxItems = null;

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        ScreenSize = new Point();
        display.getSize(ScreenSize);

        thisActivity = getActivity();
        thisFragment= this;

        context = getActivity().getApplicationContext();
        executor = uUtilities.getPoolExecutor();

        // The toolbar must be assigned before inicialiseUIComponents, which finds the toolbar
        // buttons inside it.
        toolbar = (Toolbar) getView().findViewById(R.id.inbox_toolbar);

        toolbar.setContentInsetsAbsolute(0, 0);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

        // This adapter is not attached to the list here; it gives notifyDataSetChanged calls from
        // tasks that finish early a non-null target.
        messagelistadapter = new ListOfMessagesAdapter(context, new ArrayList<InboxItemWithView>());

        inicialiseUIComponents();
        putListenersToUIComponents();

        String username = shp.getString("username","error");
        String password = username; // Sets password to userName.
        isGettingInbox = false;

        Log.d("in inbox", "in inbox 179");
        // Without a connection nothing is fetched and the spinner is hidden; onResume repeats the
        // same check on each return.
        if (!uUtilities.isInternetAvailable()) {
            Toast.makeText(thisActivity, "Please check your internet connection", Toast.LENGTH_SHORT).show();
            loading.setVisibility(View.GONE);
        } else {
            // Online setup: fetch the own picture, reset the BW registration state, fetch contacts
            // if none are cached, then set up BW calling for paid plans.
            new InboxFragment.getProfilePictureRequest().executeOnExecutor(executor);
            uCallUtilities.setbWRegState(Constants.RegistrationState.NOT_REGISTERED);

            // The contact list is fetched only when uUtilities holds none yet.
            if(uUtilities.getContactList() == null) {
                new uAsyncTasks.GetListOfContacts().executeOnExecutor(executor);
            }

            // A plan name containing "Free", or a missing one, which defaults to "Free", skips BW
            // setup entirely; makeBWCall applies the same test before calling.
            if (!shp.getString("PlanName","Free").contains("Free")) {
                if (SaveManager.getUser(thisActivity) == null) {  // If there is no cached BW user, creates a new one.
                    // Runs on AsyncTask's default serial executor rather than the shared pool,
                    // with username and password as the two params.
                    createBWUserAsync.execute(username, password);
                } else {  // If the BW user already exists, uses the cached data.
                    // A cached user is reused directly: state set to REGISTERED, user installed on
                    // uCallUtilities, account registered, then bandwidth info refreshed on the
                    // pool; a failure to start that refresh is only logged.
                    uCallUtilities.setbWRegState(Constants.RegistrationState.REGISTERED);
                    uCallUtilities.setBwUser(SaveManager.getUser(thisActivity));
                    uCallUtilities.registerBwAccount(context, thisActivity);

                    try {
                        new uAsyncTasks.UpdateUserBandwidthInfo().executeOnExecutor(executor, new String[]{});
                    } catch (Exception e) {
                        Log.e(TAG, "Error ---> " + e.getMessage(), e);
                    }
                }
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Refreshes on each return to the screen; with no connection it only warns and hides the
     * spinner.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!uUtilities.isInternetAvailable()) {
            Toast.makeText(thisActivity, "Please check your internet connection", Toast.LENGTH_SHORT).show();
            loading.setVisibility(View.GONE);
        } else {
            // Closing then connecting the existing BW account restarts its connection on each
            // resume, since onPause may have closed it; makeCallInfo does the same before each
            // call.
            if (uCallUtilities.getbWAccount() != null) {
                uCallUtilities.getbWAccount().close();
                uCallUtilities.getbWAccount().connect();
            }

            // Shows the cached picture at once; getProfilePictureRequest sets it again when its
            // own download completes.
            if (uUtilities.getMyProfilePicture() != null) {
                profilePicture.setImageBitmap(uUtilities.getCroppedBitmap(uUtilities.getMyProfilePicture(), 200));
            }
            // Both results come back on the UI thread: the inbox rebuilds the list, and the usage
            // task updates minutesRemaining and minutesTotal.
            new GetInboxMessages().executeOnExecutor(executor);
            new getUsageInfo().executeOnExecutor(executor);

        }

    }

    /**
     * Closes the BW account when another app comes to the front, and closes the drawer one second
     * after pausing.
     */
    @Override
    public void onPause() {
        super.onPause();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Reads only the top running task; the list can be empty, which is checked before use.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

        if(!taskInfo.isEmpty()) {
            ComponentName topActivity = taskInfo.get(0).topActivity;

            // The account is closed only when the top activity belongs to another package, so
            // moving to this app's own chat or call screens keeps it open; an error while closing
            // is swallowed.
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                try {
                    uCallUtilities.getbWAccount().close();
                } catch (Exception e) {
                }
            }
        }

        // The Handler is created on the thread running onPause, the main thread, so the drawer is
        // closed there 1000 ms later.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            drawerlayout.closeDrawers();
            }
        }, 1000);
    }

    /**
     * Looks up every view the fragment uses and applies the stored profile values; needs toolbar
     * assigned, since the toolbar buttons are found inside it.
     */
    private void inicialiseUIComponents() {
        listOfMessages = (ListView) getView().findViewById(R.id.list_of_inbox_items);

        searchEditorText = (EditText) getView().findViewById(R.id.inbox_search_contactsET);
        searchButton = (ImageView) getView().findViewById(R.id.inbox_image_search_icon);
        drawerlayout = (DrawerLayout) getView().findViewById(R.id.inbox_DrawerLayout);

        toolbarComposeMessageBtn = (RelativeLayout) toolbar.findViewById(R.id.compose_toolbar_btn);
        toolbarCallBtn = (RelativeLayout) toolbar.findViewById(R.id.call_toolbar_btn);
        toolbarInviteBtn = (RelativeLayout) toolbar.findViewById(R.id.invite_toolbar_btn);
        toolbarMenuBtn = (RelativeLayout) toolbar.findViewById(R.id.menu_toolbar_btn);

        toolbarMenuArrowIV = (ImageView) toolbar.findViewById(R.id.menu_arrow_toolbar_icon);
        toolbarUsernameTV = (TextView) toolbar.findViewById(R.id.inbox_username_toolbar_TV);
        relative1 = (RelativeLayout) getView().findViewById(R.id.relative1);
        // Shifts relative1 right by toolbar_menu_button_move_dim from its current translation.
        relative1.setTranslationX(relative1.getTranslationX()
                + getResources().getDimension(R.dimen.toolbar_menu_button_move_dim));
        toolbarUsernameTV.setText(shp.getString("username", ""));


        profilePicture = (ImageView) getView().findViewById(R.id.profile_photo);
        // Decoded once per screen setup and reused by every group row the adapter draws.
        groupBitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.social_icon);

        // Checks whether my profile picture has been set in the data model.
        if (uUtilities.getMyProfilePicture() != null) {
            profilePicture.setImageBitmap(uUtilities.getCroppedBitmap(uUtilities.getMyProfilePicture(), 200));
        }

        profilePictureBorder = (RelativeLayout) getView().findViewById(R.id.userMenuFoto);

        // Colours the own-picture border by the saved status; any other status, including a
        // missing one, keeps the layout's own background.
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
        userMenuProfileBtn = (RelativeLayout) getView().findViewById(R.id.profileMenuBtn);
        userMenuNameTV = (TextView) getView().findViewById(R.id.userMenuNameTV);
        userMenuStatusTV = (TextView) getView().findViewById(R.id.userMenuStatusTV);

        inboxMenuBtn = (RelativeLayout) getView().findViewById(R.id.inboxMenuBtn);
        dialerMenuBtn = (RelativeLayout) getView().findViewById(R.id.dialerMenuBtn);
        contactsBtn = (RelativeLayout) getView().findViewById(R.id.contactsMenuBtn);
        composeBtn = (RelativeLayout) getView().findViewById(R.id.composeMenuBtn);
        MyAccountBtn = (RelativeLayout) getView().findViewById(R.id.myAccount);
        settingsBtn = (RelativeLayout) getView().findViewById(R.id.settingsMenuBtn);
        faqsBtn = (RelativeLayout) getView().findViewById(R.id.faqsMenuBtn);
        deleteinboxMenuitem = (RelativeLayout) drawerlayout.findViewById(R.id.deleteMenuBtn);
        inviteFriendsBtn = (RelativeLayout) getView().findViewById(R.id.inviteMenuBtn);
        // The drawer header shows first and last name joined by a space, and the status text, or
        // "Error" when none is saved.
        userMenuNameTV.setText(shp.getString("first_name", "") + " " + shp.getString("last_name", ""));
        userMenuStatusTV.setText(shp.getString("status_name", "Error"));

        loading = (ProgressBar) getView().findViewById(R.id.loading);

        // Semi-transparent grey dividers, two pixels high, between rows.
        listOfMessages.setDivider(new ColorDrawable(0x99919191));
        listOfMessages.setDividerHeight(2);
    }

    /**
     * Wires listeners after inicialiseUIComponents has found the views; the base class wires its
     * own listeners first.
     */
    @Override
    protected void putListenersToUIComponents() {
        super.putListenersToUIComponents();

        // Filters on every text change, reading the field's current text rather than the callback
        // arguments.
        searchEditorText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showFilteredContacts(searchEditorText.getText().toString());
            }
        });

        // Closes the drawer and opens the system chooser with a plain-text invitation and a
        // subject holding the user's first and last name.
        toolbarInviteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerlayout.closeDrawers();

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = "I'd like to invite you to use 'ClearApp'. Here is the link: " + "http://app.example/invite/" + System.getProperty("line.separator") + System.getProperty("line.separator") + "Have a nice day!";
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "New invitation from " + shp.getString("first_name", "") + " " + shp.getString("last_name", "") + "!");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share via"));


            }
        });

        // The compose and call buttons start their activities from the application context.
        toolbarComposeMessageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ComposeMessageActivity.class);
                startActivity(intent);
            }
        });

        toolbarCallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, DialerActivity.class);
                startActivity(intent);
            }
        });


        // Choosing the inbox entry while on the inbox only closes the drawer.
        inboxMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                drawerlayout.closeDrawers();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard of the focused view, if there is one, before running the
                // same filter as the text watcher.
                View view = thisActivity.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) InboxFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                showFilteredContacts(searchEditorText.getText().toString());

            }
        });

    }

    /**
     * Rebuilds inboxItems from allInboxItems for a keyword and binds a new adapter scrolled to the
     * top.
     */
    private void showFilteredContacts(String Keyword) {
        // A blank or whitespace keyword, such as "  ", restores the full list, sorted; if
        // allInboxItems is null, the sort returns an empty list and that is bound.
        if (Keyword.trim().equalsIgnoreCase("")) {
            inboxItems = allInboxItems;
            inboxItems = SortListOfMessageView(inboxItems);
            messagelistadapter = new ListOfMessagesAdapter(context, inboxItems);
            listOfMessages.setAdapter(messagelistadapter);
            listOfMessages.setSelection(0);
        } else {
            // A non-blank keyword with no loaded items leaves the current list and adapter as they
            // are.
            if (allInboxItems != null && allInboxItems.size() > 0) {
                List<InboxItemWithView> filtItems = new ArrayList<>();
                for (InboxItemWithView item : allInboxItems) {
                    // Case-insensitive substring match on the item's user name, on its
                    // participants only for type 2 rows, and on the message's receiver and sender
                    // names; for example "ann" matches a row whose sender is "Joanna".
                    if (item.getUserName().toLowerCase().contains(Keyword.toLowerCase())

                            ||

                            (item.getConversationType() == 2 ? item.getParticipants().toLowerCase().contains(Keyword.toLowerCase()) : false)

                            ||

                            item.getMessage().getReceiverUserName().toLowerCase().contains(Keyword.toLowerCase())

                            ||

                            item.getMessage().getSenderUserName().toLowerCase().contains(Keyword.toLowerCase())  ) {
                        filtItems.add(item);

                    }
                }

                // Matches are sorted the same way as the full list and become inboxItems before
                // the new adapter reads them.
                filtItems = SortListOfMessageView(filtItems);
                inboxItems = filtItems;
                messagelistadapter = new ListOfMessagesAdapter(context, filtItems);
                listOfMessages.setAdapter(messagelistadapter);
                listOfMessages.setSelection(0);
            }

        }

    }


    /**
     * isActive follows this fragment's started state, set here and cleared in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        isActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
    }

    /**
     * Downloads the user's own picture preview and installs it in uUtilities and on the drawer
     * image.
     */
    private class getProfilePictureRequest extends AsyncTask<Void, Void, String> {
        ClearRestAPI api;
        byte[] bytesReceived = null;
        String currentUser;

        @Override
        protected void onPreExecute() {
            api = new ClearRestAPI();
            // The username is read on the UI thread before the background request uses it.
            currentUser = shp.getString("username", "");
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // An IOException leaves bytesReceived null, which onPostExecute treats as no
                // picture.
                bytesReceived = api.downloadFile("/users/" + currentUser + "/picture/preview", null, null);

            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // Three outcomes: no bytes gives the user_logo_male default; bytes that do not decode
            // give user1 and a toast; otherwise the decoded picture is kept. Each ends cropped to
            // size 200 on the drawer image.
            if (bytesReceived != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                uUtilities.setMyProfilePicture(BitmapFactory.decodeByteArray(bytesReceived, 0, bytesReceived.length, options));
                // Drops the byte array once it has been decoded.
                bytesReceived = null;
                if (uUtilities.getMyProfilePicture() == null) {
                    uUtilities.setMyProfilePicture(BitmapFactory.decodeResource(context.getResources(), R.drawable.user1));

                    // getActivity() here needs the fragment still attached when the task finishes.
                    Toast.makeText(getActivity().getApplicationContext(), "Something went wrong while loading the profile photo.", Toast.LENGTH_SHORT).show();
                }
            } else {
                uUtilities.setMyProfilePicture(BitmapFactory.decodeResource(context.getResources(), R.drawable.user_logo_male));
            }
            profilePicture.setImageBitmap(uUtilities.getCroppedBitmap(uUtilities.getMyProfilePicture(), 200));
            super.onPostExecute(result);
        }
    }

    /**
     * Cleared by onActivityCreated and by GetInboxMessages before and after each request.
     */
    public static boolean isGettingInbox = false;

    /**
     * Forwards a VoIP call state to CallActivity on the UI thread: a helper thread posts the
     * update through thisActivity, so thisActivity must be set.
     */
    public static void notifyVoipCallStateChange(final pjsip_inv_state state)
    {
        Thread thread = new Thread()
        {
            @Override
            public void run() {

                // The lock is the helper thread object, local to this call.
                synchronized(this)
                {
                    thisActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Checked when the post runs on the UI thread, so a call cleared
                            // before then gets no state update.
                            if(uCallUtilities.getVoipCall() != null)
                                CallActivity.updateCallState(null, state);
                        }
                    });
                }
            }
        };
        thread.start();
    }

    /**
     * Answers an incoming VoIP call only when no call is active, then opens CallActivity; another
     * incoming call while one exists is ignored. The caller lookup below does its network I/O on
     * the calling thread.
     */
    public static void acceptVoipCall(OnIncomingCallParam prm)
    {
        if(uCallUtilities.getVoipCall() == null)
        {
            // Wraps the incoming call id on the VoIP account and stores it so later state changes
            // and the call screen find it.
            ClearCall call = new ClearCall(uCallUtilities.getVoipAccount(), prm.getCallId());

            uCallUtilities.setVoipCall(call);
            // Tells CallActivity this side is the callee.
            CallActivity.amICaller = false;
            HashMap<String, String> data = new HashMap<String, String>();

            try
            {
                String from = call.getInfo().getRemoteUri();
                Log.e("TAG CALL FROM", from);
                // Takes the text between the first ':' and the first '@': "sip:42@realm" gives
                // "42". A URI with no ':' before the '@' throws before UserToCall is set, so the
                // catch below opens nothing.
                guser = from.split("@")[0].split(":")[1];
                Log.e("user", guser);

                data.put("UserToCall", guser);

                List<Contact> contacts = uUtilities.getContactList();

                // A null contact list is treated as empty; the first contact with a user name
                // whose user id, as text, equals the caller id supplies ContactId.
                for(Contact contact : contacts != null ? contacts : new ArrayList<Contact>())
                {
                    if(contact.getContactUserName()!=null)
                    {
                        if(String.valueOf(contact.getUserId()).equals(guser))
                        {
                            data.put("ContactId", String.valueOf(contact.getId()));
                            break;
                        }
                    }
                }

                // Synchronous GET for the caller id; the response body, with its lines joined
                // without separators, replaces the id under UserToCall.
                URL url = new URL(ClearRestAPI.APIBaseUrl + "/users/id/" + guser);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "application/json");
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                String res = response.toString();
                data.put("UserToCall", res);

                Log.e("contact id from res]onse", res);

                //send the call to activity and open the screen
                uUtilities.sendToActivity(data, context, thisActivity, CallActivity.class);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                // the name lookup failed: the call screen still opens, with the caller's user id
                if (data.containsKey("UserToCall"))
                    uUtilities.sendToActivity(data, context, thisActivity, CallActivity.class);
            }
        }
    }

    /**
     * Puts incoming unseen items first and everything else after, keeping input order within each
     * group; items this user sent count as old even when unseen. Example: [A sent by me unseen, B
     * from another unseen, C from another seen] becomes [B, A, C]. Null input gives an empty list,
     * and the result is a new list each time.
     */
    public static List<InboxItemWithView> SortListOfMessageView(List<InboxItemWithView> currentList) {
        List<InboxItemWithView> NewInboxList = new ArrayList<>();
        List<InboxItemWithView> OldInboxList = new ArrayList<>();
        List<InboxItemWithView>SortedList = new ArrayList<>();


        String UserName = shp.getString("username", "");

        if (currentList != null) {
                for (int i = 0; i < currentList.size(); i++) {
                    if (currentList.get(i).getMessage().getSenderUserName().equals(UserName)) {
                        OldInboxList.add(currentList.get(i));
                    } else if (!currentList.get(i).getMessage().isSeen()) {
                        NewInboxList.add(currentList.get(i));
                    } else {
                        OldInboxList.add(currentList.get(i));
                    }

                }
        }

        SortedList.addAll(NewInboxList);
        SortedList.addAll(OldInboxList);
        return SortedList;
    }

    /**
     * Draws inbox rows with swipe-revealed options for calling, messaging and deleting. Counts and
     * row data come from the static inboxItems, not from listInbox, so inboxItems must hold the
     * rows to show before the adapter is set or notified.
     */
    public static class ListOfMessagesAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;
        Context context;
        List<View> listOfMessagesViewItems;
        List<InboxItemWithView> listInbox;

        public ListOfMessagesAdapter(Context inboxContext, List<InboxItemWithView> inboxItemsList) {
            context = inboxContext;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            listOfMessagesViewItems = new ArrayList<>();
            listInbox = inboxItemsList;
        }


        /**
         * Reads inboxItems, so the adapter must only be attached once that list has been assigned.
         */
        @Override
        public int getCount() {
            return inboxItems.size();

        }

        /**
         * getView reads inboxItems by position directly, so these return fixed values.
         */
        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        /**
         * Binds one row: border by type and status, thumbnail, listeners for the picture, call,
         * delete and message controls, texts by conversation type, unread badge, seen styling and
         * options position. Listeners capture this position, so they act on whatever item sits
         * there when they fire.
         */
        @Override
        public View getView(int position, View vi, ViewGroup arg2) {

            final InboxViewHolder holder;


            // Inflates a new row and caches its views in an InboxViewHolder tag; recycled rows
            // reuse it, so every view state set below must be set on every bind.
            if (vi == null) {
                holder = new InboxViewHolder();
                vi = inflater.inflate(R.layout.inbox_list_item, null);
                holder.senderNameTV = (TextView) vi.findViewById(R.id.senderNameTV);

                holder.optionsContainer = (LinearLayout) vi.findViewById(R.id.inbox_item_optionsContainer);
                holder.deleteBtn = (RelativeLayout) vi.findViewById(R.id.user_message_chat_item_options_cancel_container);
                holder.messageBtn = (RelativeLayout) vi.findViewById(R.id.user_message_chat_item_options_delete_container);
                holder.callBtn = (RelativeLayout) vi.findViewById(R.id.user_message_chat_item_options_call_container);
                holder.userMessageType = (TextView) vi.findViewById(R.id.typeOfInboxTV);
                holder.inboxMessageValue = (TextView) vi.findViewById(R.id.inbox_messages_value);
                holder.userMessageTimeSend = (TextView) vi.findViewById(R.id.SendTimeTV);
                holder.profilePicture = (ImageView) vi.findViewById(R.id.profile_photo);
                holder.DragOptions = (ImageView) vi.findViewById(R.id.DragOptions);
                holder.profilePictureBorder = (RelativeLayout) vi.findViewById(R.id.participant_Image);
                holder.typeOfInbox =(ImageView) vi.findViewById(R.id.typeOfInboxIV);

                // Sets the default profile picture for users who don't have the picture set in their client data.
                holder.defaultProfileImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.user_logo_male);
                vi.setTag(holder);
            } else {
                holder = (InboxViewHolder) vi.getTag();
            }

            // Types 4 and 5 get the unknown-contact border; other types take the border by status
            // name, and an unmatched status keeps the recycled row's previous border.
            if(inboxItems.get(position).getConversationType() == 4 || inboxItems.get(position).getConversationType() == 5) // if its a sms from an unknown contact the user
                holder.profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_unknown);

            else {
                switch (inboxItems.get(position).getStatusName()) {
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
            //assign the contact thumbnail
            Bitmap tempBitmap = null;
            // Uses the thumbnail cached under the row's user name when present and non-null,
            // otherwise the holder's default picture; an exception here is logged and leaves the
            // image null.
            try {
                if (uUtilities.getInboxThumbnails().containsKey(inboxItems.get(position).getUserName())
                        && uUtilities.getInboxThumbnails().get(inboxItems.get(position).getUserName()).getThumbnail() != null) {
                    tempBitmap = uUtilities.getInboxThumbnails().get(inboxItems.get(position).getUserName()).getThumbnail();

                } else {
                    tempBitmap = holder.defaultProfileImage;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            holder.profilePicture.setImageBitmap(tempBitmap);

            // Group rows (type 2) show the group icon and hide the call button; other rows show
            // their cropped picture and the call button.
            if (inboxItems.get(position).getConversationType() == 2) {

                tempBitmap = uUtilities.getCroppedBitmap(groupBitmap, 200);
                holder.callBtn.setVisibility(View.GONE);
            } else {
                tempBitmap = uUtilities.getCroppedBitmap(tempBitmap, 200);
                holder.callBtn.setVisibility(View.VISIBLE);
            }

            holder.profilePicture.setImageBitmap(tempBitmap);

            // Gives the item references to this row's views so code holding the item can update
            // the row in place.
            inboxItems.get(position).UserImg = holder.profilePicture;

            inboxItems.get(position).lastMessageTime = holder.userMessageTimeSend; //set active TextView
            inboxItems.get(position).lastMessage = holder.userMessageType;

            // Ids captured for the picture tap; contactId -1 or 1 opens the popup filled from the
            // row's names instead of by id.
            final long contactID = inboxItems.get(position).getContactId();
            final long userID = inboxItems.get(position).getUserId();

            // Every gesture on the picture is handled as a tap.
            holder.profilePictureBorder.setOnTouchListener(new OnSwipeTouchListener(context) {

                @Override
                public void onSwipeRight() {
                    onTap();
                }

                @Override
                public void onSwipeLeft() {
                    onTap();
                }

                @Override
                public void onTap() {
                    // Closes the options menu of this item if it is open.
                    if (inboxItems.get(position).OptionsMenuOpen) {
                        inboxItems.get(position).OptionsMenuOpen = false;
                        // Closed positions come from the screen width minus
                        // drag_options_max_openX: the handle sits left of that by its width plus
                        // drag_options_margin, the options container just right of the handle.
                        int MaxMove = (int) thisActivity.getResources().getDimension(R.dimen.drag_options_max_openX);
                        int beginingpos = Displaymetrics.widthPixels - MaxMove;
                        int drag_options_margin = (int) thisActivity.getResources().getDimension(R.dimen.drag_options_margin);
                        inboxItems.get(position).OptionsMenuOpen = false;
                        Log.e("Clear", "onSwipeRight");
                        holder.DragOptions.setVisibility(View.GONE);
                        holder.DragOptions.animate().x(beginingpos - holder.DragOptions.getWidth() - drag_options_margin);
                        holder.optionsContainer.animate().x(holder.DragOptions.getWidth() + beginingpos);
                    }

                    // The popup opens only for non-group rows and only while no row has its
                    // options open.
                    if(inboxItems.get(position).getConversationType() != 2 && inboxMenuOpenContextMenuPosition == -1) {//User clicked the profile picture of an item and we are not in a groupchat
                        Log.e("in ", contactID + "    in group");

                        // Known contacts are identified to ProfilePicturePopupActivity by id
                        // alone; the popup's contact is passed through its static field, not the
                        // intent.
                        if(contactID != -1 && contactID != 1)
                        {
                            Intent intent = new Intent(context, ProfilePicturePopupActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ProfilePicturePopupActivity.currentContact = new Contact();
                            Log.e("contact id", contactID + "   null");
                            ProfilePicturePopupActivity.currentContact.setId(contactID);
                            thisActivity.startActivity(intent);
                        }
                        else {
                            Log.e("in if", contactID + "in group if");
                            Intent intent = new Intent(context, ProfilePicturePopupActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ProfilePicturePopupActivity.currentContact= new Contact();
                            ProfilePicturePopupActivity.currentContact.setId(-1);
                            ProfilePicturePopupActivity.currentContact.setUserId(userID);
                            // Without a contact id, non-SMS rows copy the item's user name; for
                            // types 4 and 5 the first matching rule sets the number: a receiver
                            // that differs from the item name, a fixed value for an empty name,
                            // the receiver when this user sent, else the sender.
                            if(inboxItems.get(position).getConversationType() != 5 && inboxItems.get(position).getConversationType() != 4)
                            {
                                ProfilePicturePopupActivity.currentContact.setCustomUserName(inboxItems.get(position).getUserName());
                                ProfilePicturePopupActivity.currentContact.setUserName(inboxItems.get(position).getUserName());
                                ProfilePicturePopupActivity.currentContact.setContactUserName(inboxItems.get(position).getUserName());
                            }
                            else if(!inboxItems.get(position).getUserName().equals(inboxItems.get(position).getMessage().getReceiverUserName()))
                            {
                                ProfilePicturePopupActivity.currentContact.setCustomUserName(inboxItems.get(position).getUserName());
                                ProfilePicturePopupActivity.currentContact.setPhoneNumber(inboxItems.get(position).getMessage().getReceiverUserName());
                            }
                            else if(inboxItems.get(position).getUserName().equals(""))
                            {
                                ProfilePicturePopupActivity.currentContact.setPhoneNumber("123456789");
                            }
                            else if (uUtilities.getUsername().equals(inboxItems.get(position).getMessage().getSenderUserName()))
                            {
                                ProfilePicturePopupActivity.currentContact.setPhoneNumber(inboxItems.get(position).getMessage().getReceiverUserName());
                                ProfilePicturePopupActivity.currentContact.setUserName(inboxItems.get(position).getMessage().getReceiverUserName());
                            }
                            else
                            {
                                ProfilePicturePopupActivity.currentContact.setPhoneNumber(inboxItems.get(position).getMessage().getSenderUserName());
                                ProfilePicturePopupActivity.currentContact.setUserName(inboxItems.get(position).getMessage().getSenderUserName());
                            }
                            thisActivity.startActivity(intent);
                        }

                    }
                }

            });

            holder.profilePictureBorder.requestFocusFromTouch();

            // Call control: a tap places a BW number call for types 4 and 5, or a VoIP call for
            // other non-group rows with a user id, closing the options first; a right swipe only
            // closes them. Offline, it only shows a toast.
            holder.callBtn.setOnTouchListener(new OnSwipeTouchListener(context) {
                final int pos = position;
                PointF DownPT = new PointF(); // Record Mouse Position When Pressed Down
                PointF StartPT = new PointF();
                final int MaxMove = (int) thisActivity.getResources().getDimension(R.dimen.drag_options_max_openX);
                int beginingpos = Displaymetrics.widthPixels - MaxMove;
                boolean open = inboxItems.get(position).OptionsMenuOpen;
                int drag_options_margin = (int) thisActivity.getResources().getDimension(R.dimen.drag_options_margin);

                @Override
                public void onSwipeRight() {
                    inboxItems.get(position).OptionsMenuOpen = false;
                    Log.e("Clear", "onSwipeRight");
                    holder.DragOptions.animate().x(beginingpos - holder.DragOptions.getWidth());
                    holder.optionsContainer.animate().x(holder.DragOptions.getWidth() + beginingpos);
                }

                @Override
                public void onTap() {
                    //manage the onTouch of the Call button and goto the CallActivity

                    if (!uUtilities.isInternetAvailable()) {
                        Toast.makeText(thisActivity, "Please check your internet connection", Toast.LENGTH_SHORT).show();
                    } else {

                        holder.callBtn.setBackgroundResource(R.drawable.chat_options_center_selected_item);
                        if (inboxItems.get(pos).getConversationType() != 2) {

                            // For types 4 and 5 the number dialled is the message's other side:
                            // the sender when this user received it, otherwise the receiver.
                            if(inboxItems.get(pos).getConversationType() == 5 ||inboxItems.get(pos).getConversationType() == 4)
                            {

                                inboxItems.get(pos).OptionsMenuOpen = false;
                                holder.DragOptions.animate().x(Displaymetrics.widthPixels - thisActivity.getResources().getDimension(R.dimen.drag_icon_width));
                                holder.optionsContainer.animate().x(Displaymetrics.widthPixels);
                                holder.messageBtn.setBackgroundResource(R.drawable.inbox_options_item_background_selector);

                                if(inboxItems.get(pos).getMessage().getReceiverUserName().equals(uUtilities.getUsername()))
                                {
                                    makeBWCall(inboxItems.get(pos).getMessage().getSenderUserName(), inboxItems.get(pos).getUserName(), thisActivity);
                                }
                                else
                                {
                                    makeBWCall(inboxItems.get(pos).getMessage().getReceiverUserName(), inboxItems.get(pos).getUserName(), thisActivity);
                                }

                            }
                            else if(inboxItems.get(pos).getUserId() != -1) {

                                // Reached only for rows whose user id is not -1; the VoIP call
                                // gets the contact id, user id and name, the ids as text.
                                holder.messageBtn.setBackgroundResource(R.drawable.inbox_options_item_background_selector);
                                inboxItems.get(pos).OptionsMenuOpen = false;
                                holder.DragOptions.animate().x(Displaymetrics.widthPixels - thisActivity.getResources().getDimension(R.dimen.drag_icon_width));
                                holder.optionsContainer.animate().x(Displaymetrics.widthPixels);
                                uCallUtilities.makeVoipCall(Long.toString(inboxItems.get(pos).getContactId()),Long.toString(inboxItems.get(pos).getUserId()), inboxItems.get(pos).getUserName(), context, thisActivity);

                            }

                        }
                        // The highlight set before the call is reset here, so it lasts only while
                        // the handler runs.
                        holder.callBtn.setBackgroundResource(R.drawable.inbox_options_item_background_selector);
                    }
                }
            });

            // Delete: offline it only warns; otherwise it closes the options, starts the server
            // delete, then drops the row locally. The one-to-one task reloads the inbox whatever
            // the response, the group task only on success.
            holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                final int pos = position;

                @Override
                public void onClick(View arg0) {

                    if(!uUtilities.isInternetAvailable())
                    {
                        Toast.makeText(thisActivity, "Please check your internet connection", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        inboxItems.get(pos).OptionsMenuOpen = false;
                        holder.DragOptions.animate().x(Displaymetrics.widthPixels - thisActivity.getResources().getDimension(R.dimen.drag_icon_width));
                        holder.optionsContainer.animate().x(Displaymetrics.widthPixels);

                        // Group rows (type 2) are deleted by group id; every other type deletes
                        // the conversation by user name.
                        if (inboxItems.get(pos).getConversationType() == 1||inboxItems.get(pos).getConversationType() == 3)
                        {
                        new deleteConversation().executeOnExecutor(executor,inboxItems.get(pos).getUserName());
                    }else if(inboxItems.get(pos).getConversationType() == 2)
                    {
                            new deleteGroupChatConversation().executeOnExecutor(executor,inboxItems.get(pos).getGroupId());
                    }else
                    {
                            new deleteConversation().executeOnExecutor(executor,inboxItems.get(pos).getUserName());
                        }
                        //also delete line from list.
                        inboxItems.remove(position);
                        // The row is removed from inboxItems at its bind-time position before the
                        // server answers, and the list is redrawn.
                        messagelistadapter.notifyDataSetChanged();
                    }
                }
            });

            // set listener for messages button
            holder.messageBtn.setOnTouchListener(new OnSwipeTouchListener(context) {
                // Message control: opens ChatActivity for this row after clearing its unread
                // badge; the extras depend on the conversation type. A right swipe closes the
                // options.
                final int pos = position;
                PointF DownPT = new PointF(); // Record Mouse Position When Pressed Down
                PointF StartPT = new PointF();
                final int MaxMove = (int) thisActivity.getResources().getDimension(R.dimen.drag_options_max_openX);
                int beginingpos = Displaymetrics.widthPixels - MaxMove;
                boolean open = inboxItems.get(position).OptionsMenuOpen;
                int drag_options_margin = (int) thisActivity.getResources().getDimension(R.dimen.drag_options_margin);


                @Override
                public void onSwipeRight() {
                    inboxItems.get(position).OptionsMenuOpen = false;
                    Log.e("Clear", "onSwipeRight");
                    holder.DragOptions.animate().x(beginingpos - holder.DragOptions.getWidth());
                    holder.optionsContainer.animate().x(holder.DragOptions.getWidth() + beginingpos);
                }

                @Override
                public void onTap() {

                    if(!uUtilities.isInternetAvailable())
                    {
                        Toast.makeText(thisActivity, "Please check your internet connection", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Log.d("Contact ID",""+inboxItems.get(position).getContactId());
                        holder.messageBtn.setBackgroundResource(R.drawable.chat_options_center_selected_item);
                        inboxItems.get(pos).OptionsMenuOpen = false;
                        holder.DragOptions.animate().x(Displaymetrics.widthPixels - thisActivity.getResources().getDimension(R.dimen.drag_icon_width));
                        holder.optionsContainer.animate().x(Displaymetrics.widthPixels);
                        holder.inboxMessageValue.setVisibility(View.GONE);
                        // Zeroing the count keeps the badge hidden when the row is bound again.
                        inboxItems.get(pos).NrOfUnreadMessages = 0;
                        Intent intent = new Intent(context, ChatActivity.class);


                        // Types 1 and 3 open a chat with the user name and contact id, type 2 a
                        // group chat by id, and types 4 and 5 an SMS chat flagged by isSms both in
                        // the intent and on ChatFragment; other types get no participant extras.
                        if (inboxItems.get(position).getConversationType() == 1
                                || inboxItems.get(position).getConversationType() == 3) {
                            intent.putExtra("participant", inboxItems.get(position).getUserName());
                            intent.putExtra("contactId", inboxItems.get(position).getContactId());
                            intent.putExtra("groupChatId", -1);
                            ChatFragment.isSms = false;
                        } else if (inboxItems.get(position).getConversationType() == 2) {
                            intent.putExtra("participant", "");
                            intent.putExtra("groupChatId", inboxItems.get(position).getGroupId());
                            ChatFragment.isSms = false;
                        } else if(inboxItems.get(position).getConversationType() == 4 ||inboxItems.get(position).getConversationType() == 5)
                        {
                            // The SMS party is the other side of the last message: the receiver
                            // when this user sent it, the sender otherwise.
                            String communicatedParticipant = "";
                            if (uUtilities.getUsername().equals(inboxItems.get(position).getMessage().getSenderUserName()))
                            {
                                communicatedParticipant = inboxItems.get(position).getMessage().getReceiverUserName();
                            }
                            else
                            {
                                communicatedParticipant = inboxItems.get(position).getMessage().getSenderUserName();
                            }

                            // The shown name prefers non-blank participants, then the item's user
                            // name unless it is this user's own, then the SMS party.
                            if (inboxItems.get(position).getParticipants() != null && !inboxItems.get(position).getParticipants().replaceAll("\\s","").isEmpty())
                            {
                                intent.putExtra("shownParticipant", inboxItems.get(position).getParticipants());
                            }
                            else if(!uUtilities.getUsername().equals(inboxItems.get(position).getUserName()))
                            {
                                intent.putExtra("shownParticipant", inboxItems.get(position).getUserName());
                            }
                            else
                            {
                                intent.putExtra("shownParticipant", communicatedParticipant);
                            }
                            intent.putExtra("participant", communicatedParticipant);
                            intent.putExtra("contactId", -1);
                            intent.putExtra("groupChatId", -1);
                            intent.putExtra("isSms", true);
                            ChatFragment.isSms = true;
                        }
                        holder.messageBtn.setBackgroundResource(R.drawable.inbox_options_item_background_selector);
                        thisActivity.startActivity(intent);

                    }
                }
            });

            // Texts and type icon by conversation type; types 1 and 2 show the sender content cut
            // by truncateString to 20 with the inbox_message icon, or the item content with the
            // inbox_video icon when the related file id is not 0.
            Bitmap typeOfInboxBitmap;
            if (inboxItems.get(position).getConversationType() == 1) {
                //Set sender name
                holder.senderNameTV.setText(inboxItems.get(position).getUserName());

                // Sets the information at the item in the list of messages. (Other than profile picture.)
                if (inboxItems.get(position).getMessage().getRelatedFileId() == 0) {
                    holder.userMessageType.setText(uUtilities.truncateString(inboxItems.get(position).getMessage().getSenderContent(),20,true));
                    typeOfInboxBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.inbox_message);
                } else {
                    holder.userMessageType.setText(uUtilities.truncateString(inboxItems.get(position).getInboxItemContent(),20,true));
                    typeOfInboxBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.inbox_video);
                }

                holder.typeOfInbox.setImageBitmap(typeOfInboxBitmap);
            } else if (inboxItems.get(position).getConversationType() == 2) {
                // Group rows drop the status border and are named by their participants.
                holder.profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_noborder);
                holder.senderNameTV.setText(inboxItems.get(position).getParticipants());
                if (inboxItems.get(position).getMessage().getRelatedFileId() == 0) {
                    holder.userMessageType.setText(uUtilities.truncateString(inboxItems.get(position).getMessage().getSenderContent(),20,true));
                    typeOfInboxBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.inbox_message);
                } else {
                    holder.userMessageType.setText(uUtilities.truncateString(inboxItems.get(position).getInboxItemContent(),20,true));
                    typeOfInboxBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.inbox_video);
                }

            } else if (inboxItems.get(position).getConversationType() == 3) {
                // Call rows (type 3) read the content as a duration in seconds: 3725 gives hours
                // 1, minutes 2, seconds 5 and "(01:02:05)"; 125 gives "(02:05)" since a zero hour
                // is left out. Non-numeric content leaves the duration empty.
                String hms = "";
                try {
                    long totalSeconds = Long.parseLong(inboxItems.get(position).getInboxItemContent());
                    long hours = totalSeconds / 3600;
                    long minutes = (totalSeconds % 3600) / 60;
                    long seconds = totalSeconds % 60;

                    String hourz = hours < 10 ? "0" + hours : "" + hours;
                    String minutez = minutes < 10 ? "0" + minutes : "" + minutes;
                    String secondz = seconds < 10 ? "0" + seconds : "" + seconds;
                    hms="(";
                    if (!hourz.equalsIgnoreCase("00")) {
                        hms += hourz + ":";
                    }
                    hms += minutez + ":" + secondz + ")";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Outgoing when this user is the sender; when this user is the receiver the text
                // is the sender content with the missed-call icon. If neither name matches, the
                // recycled row keeps its previous text and icon.
                if (inboxItems.get(position).getMessage().getSenderUserName().equalsIgnoreCase(uUtilities.getUsername())) {
                    holder.userMessageType.setText(" outgoing call "+ hms);
                    holder.senderNameTV.setText(inboxItems.get(position).getUserName());
                    typeOfInboxBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.inbox_send_call);
                    holder.typeOfInbox.setImageBitmap(typeOfInboxBitmap);
                } else if (inboxItems.get(position).getMessage().getReceiverUserName().equalsIgnoreCase(uUtilities.getUsername())) {
                    holder.userMessageType.setText(inboxItems.get(position).getMessage().getSenderContent()+" "+ hms);
                    holder.senderNameTV.setText(inboxItems.get(position).getUserName());
                    typeOfInboxBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.inbox_missed_call);
                    holder.typeOfInbox.setImageBitmap(typeOfInboxBitmap);
                }

            } else if( inboxItems.get(position).getConversationType() == 5)
            {
                //Set sender name
                String hms = "";
                // Type 5 uses the same duration format and direction test, but names the row with
                // the other side's number passed through parsePhoneNumber.
                try {
                    long totalSeconds = Long.parseLong(inboxItems.get(position).getInboxItemContent());
                    long hours = totalSeconds / 3600;
                    long minutes = (totalSeconds % 3600) / 60;
                    long seconds = totalSeconds % 60;

                    String hourz = hours < 10 ? "0" + hours : "" + hours;
                    String minutez = minutes < 10 ? "0" + minutes : "" + minutes;
                    String secondz = seconds < 10 ? "0" + seconds : "" + seconds;
                    hms="(";
                    if (!hourz.equalsIgnoreCase("00")) {
                        hms += hourz + ":";
                    }
                    hms += minutez + ":" + secondz + ")";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String phone_number = "";
                if (inboxItems.get(position).getMessage().getSenderUserName().equalsIgnoreCase(uUtilities.getUsername())) {
                    holder.userMessageType.setText(" outgoing call "+ hms);
                    phone_number = inboxItems.get(position).getMessage().getReceiverUserName();
                    typeOfInboxBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.inbox_send_call);
                    holder.typeOfInbox.setImageBitmap(typeOfInboxBitmap);
                } else if (inboxItems.get(position).getMessage().getReceiverUserName().equalsIgnoreCase(uUtilities.getUsername())) {
                    holder.userMessageType.setText(inboxItems.get(position).getMessage().getSenderContent()+" "+ hms);
                    phone_number = inboxItems.get(position).getMessage().getSenderUserName();
                    typeOfInboxBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.inbox_missed_call);
                    holder.typeOfInbox.setImageBitmap(typeOfInboxBitmap);
                }
                String parsed_phone_number = uUtilities.parsePhoneNumber(phone_number);
                holder.senderNameTV.setText(parsed_phone_number);

            } else if (inboxItems.get(position).getConversationType() == 4) {
                //Set sender name
                if(inboxItems.get(position).getParticipants() != null && !inboxItems.get(position).getParticipants().replaceAll("\\s","").isEmpty())
                {
                    holder.senderNameTV.setText(inboxItems.get(position).getParticipants());
                }
                else {
                    // Without participants, type 4 rows show the other side's number, parsed; the
                    // preview is the sender content cut to 20 either way.
                    String phone_number = "";
                    if(uUtilities.getUsername().equals(inboxItems.get(position).getMessage().getSenderUserName()))
                    {
                        phone_number = inboxItems.get(position).getMessage().getReceiverUserName();
                    }
                    else
                    {
                        phone_number = inboxItems.get(position).getMessage().getSenderUserName();
                    }

                    String parsed_phone_number = uUtilities.parsePhoneNumber(phone_number);
                    holder.senderNameTV.setText(parsed_phone_number);
                }
                holder.userMessageType.setText(uUtilities.truncateString(inboxItems.get(position).getMessage().getSenderContent(),20,true));
                typeOfInboxBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.inbox_message);
                holder.typeOfInbox.setImageBitmap(typeOfInboxBitmap);

            }

            // Shows the number of unread messages, if there are any.
            if (inboxItems.get(position).NrOfUnreadMessages > 0) {
                // The badge shows a count above 0 and is hidden otherwise; the item keeps the
                // badge view so GetUnreadMessages can update it directly.
                holder.inboxMessageValue.setText(inboxItems.get(position).NrOfUnreadMessages + "");
                holder.inboxMessageValue.setVisibility(View.VISIBLE);
            } else
                holder.inboxMessageValue.setVisibility(View.GONE);

            //Send Num of Messages reference to active holder
            inboxItems.get(position).NrOfUnreadMessageText = holder.inboxMessageValue;

            // Stored only on the first bind of the item, while NrOfUnreadMessageText above follows
            // the current row view.
            if (inboxItems.get(position).getUnreadMessage() == null) {
                inboxItems.get(position).setUnreadMessage(holder.inboxMessageValue);
            }

            // User time last sent
            holder.userMessageTimeSend.setText(uUtilities.formatDate(inboxItems.get(position).getMessage().getSecondsPassed()));


            // Bold font and the new-item background mark an unseen message whose receiver is not
            // the item's own name; the typeface is loaded from assets on each bind.
            if (!inboxItems.get(position).getMessage().isSeen() && !inboxItems.get(position).getMessage().getReceiverUserName().equals(inboxItems.get(position).getUserName())) {
                vi.setBackgroundResource(R.drawable.new_inbox_item_background);
                holder.senderNameTV.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Quicksand-Bold.otf"));
            } else {
                vi.setBackgroundResource(R.drawable.inbox_item_background);
                holder.senderNameTV.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Quicksand-Regular.otf"));

            }
            // Restores the options position from the item's flag, since recycled rows may have
            // been moved: closed puts the handle at the right edge and the container just off
            // screen, open puts the handle at 0 and the container beside it.
            if (!inboxItems.get(position).OptionsMenuOpen) {
                holder.DragOptions.setX(ScreenSize.x - holder.DragOptions.getWidth());
                holder.optionsContainer.setX(Displaymetrics.widthPixels);
            } else {
                holder.DragOptions.setX(0);
                holder.optionsContainer.setX(holder.DragOptions.getWidth());
            }
            holder.DragOptions.setVisibility(View.VISIBLE);
            holder.optionsContainer.setVisibility(View.VISIBLE);


            // Row gestures: a left swipe opens this row's options after closing any other open
            // row, a right swipe closes them, and a tap closes an open row or, if none is open,
            // opens the conversation.
            vi.setOnTouchListener(new OnSwipeTouchListener(context) {

                PointF DownPT = new PointF(); // Record Mouse Position When Pressed Down
                PointF StartPT = new PointF();
                final int MaxMove = (int) thisActivity.getResources().getDimension(R.dimen.drag_options_max_openX);
                int beginingpos = Displaymetrics.widthPixels - MaxMove;
                boolean open = inboxItems.get(position).OptionsMenuOpen;
                int drag_options_margin = (int) thisActivity.getResources().getDimension(R.dimen.drag_options_margin);

                @Override
                public void onSwipeLeft() {
                    // The previously open row is closed through its stored holder; an exception
                    // there, such as a position no longer in the list, is ignored and the record
                    // is cleared anyway.
                    if (inboxMenuOpenContextMenuPosition != -1) {
                        try {
                            inboxItems.get(inboxMenuOpenContextMenuPosition).OptionsMenuOpen = false;
                            Log.e("Clear", "onSwipeRight");
                            inboxMenuOpenContextMenuHolder.DragOptions.setVisibility(View.GONE);

                            //The Direction here is inverted becouse we want to MOVE,
                            inboxMenuOpenContextMenuHolder.DragOptions.animate()
                                    .x(beginingpos - holder.DragOptions.getWidth() - drag_options_margin);

                            inboxMenuOpenContextMenuHolder.optionsContainer.animate()
                                    .x(holder.DragOptions.getWidth() + beginingpos);
                        } catch (Exception ex) {
                        }

                        inboxMenuOpenContextMenuPosition = -1;
                        inboxMenuOpenContextMenuHolder = null;

                    }

                    // Records this row as the single open one; the handle moves to
                    // drag_options_max_openX and the options follow at the handle's width.
                    inboxItems.get(position).OptionsMenuOpen = true;
                    Log.e("Clear", "onSwipeLeft");
                    inboxMenuOpenContextMenuPosition = position;
                    inboxMenuOpenContextMenuHolder = holder;
                    holder.DragOptions.setVisibility(View.VISIBLE);
                    //The Direction here is inverted becouse we want to MOVE,
                    holder.DragOptions.animate().x(MaxMove);
                    holder.optionsContainer.animate()
                            .x(holder.DragOptions.getWidth());

                }

                @Override
                public void onSwipeRight() {
                    inboxItems.get(position).OptionsMenuOpen = false;
                    Log.e("Clear", "onSwipeRight");
                    inboxMenuOpenContextMenuPosition = -1;
                    inboxMenuOpenContextMenuHolder = null;
                    holder.DragOptions.setVisibility(View.GONE);

                    //The Direction here is inverted becouse we want to MOVE,
                    holder.DragOptions.animate().x(beginingpos - holder.DragOptions.getWidth() - drag_options_margin);
                    holder.optionsContainer.animate().x(holder.DragOptions.getWidth() + beginingpos);
                }

                public void onTap() {

                    // The stored position is checked against the list size because deletes and
                    // refreshes can shrink the list after it was recorded.
                    if (inboxMenuOpenContextMenuPosition != -1 && inboxItems.size() > inboxMenuOpenContextMenuPosition) {
                        inboxItems.get(inboxMenuOpenContextMenuPosition).OptionsMenuOpen = false;
                        Log.e("Clear", "onSwipeRight");
                        inboxMenuOpenContextMenuHolder.DragOptions.setVisibility(View.GONE);

                        //The Direction here is inverted becouse we want to MOVE,
                        inboxMenuOpenContextMenuHolder.DragOptions.animate()
                                .x(beginingpos - holder.DragOptions.getWidth() - drag_options_margin);
                        inboxMenuOpenContextMenuHolder.optionsContainer.animate()
                                .x(holder.DragOptions.getWidth() + beginingpos);

                        inboxMenuOpenContextMenuPosition = -1;
                        inboxMenuOpenContextMenuHolder = null;
                    } else {
                        // With no row open, a tap opens the conversation with the same extras as
                        // the message control, but without its internet check or highlight.
                        Toast.makeText(context, "Going to the conversation...", Toast.LENGTH_SHORT).show();

                        int pos = position;
                        holder.inboxMessageValue.setVisibility(View.GONE);
                        inboxItems.get(pos).NrOfUnreadMessages = 0;
                        Intent intent = new Intent(context, ChatActivity.class);
                        if (inboxItems.get(position).getConversationType() == 1
                                || inboxItems.get(position).getConversationType() == 3) {
                            intent.putExtra("participant", inboxItems.get(position).getUserName());
                            intent.putExtra("contactId", inboxItems.get(position).getContactId());
                            intent.putExtra("groupChatId", -1);
                            ChatFragment.isSms = false;
                        } else if (inboxItems.get(position).getConversationType() == 2) {
                            intent.putExtra("participant", "");
                            intent.putExtra("groupChatId", inboxItems.get(position).getGroupId());
                            ChatFragment.isSms = false;
                        } else if(inboxItems.get(position).getConversationType() == 4 ||inboxItems.get(position).getConversationType() == 5)
                        {
                            String communicatedParticipant = "";
                            if (uUtilities.getUsername().equals(inboxItems.get(position).getMessage().getSenderUserName()))
                            {
                                communicatedParticipant = inboxItems.get(position).getMessage().getReceiverUserName();
                            }
                            else
                            {
                                communicatedParticipant = inboxItems.get(position).getMessage().getSenderUserName();
                            }

                            if (inboxItems.get(position).getParticipants() != null && !inboxItems.get(position).getParticipants().replaceAll("\\s","").isEmpty())
                            {
                                intent.putExtra("shownParticipant", inboxItems.get(position).getParticipants());
                            }
                            else if(!uUtilities.getUsername().equals(inboxItems.get(position).getUserName()))
                            {
                                intent.putExtra("shownParticipant", inboxItems.get(position).getUserName());
                            }
                            else
                            {
                                intent.putExtra("shownParticipant", communicatedParticipant);
                            }
                            intent.putExtra("participant", communicatedParticipant);
                            intent.putExtra("contactId", -1);
                            intent.putExtra("groupChatId", -1);
                            intent.putExtra("isSms", true);
                            ChatFragment.isSms = true;
                        }
                        thisActivity.startActivity(intent);
                    }
                }
            });
            return vi;
        }

    }

    /**
     * Fetches the user's inbox and, on the UI thread, rebuilds allInboxItems and inboxItems, then
     * queues thumbnail and unread-count requests per item. A first load (allInboxItems null) binds
     * a new adapter; later loads refill the same list and notify the current adapter.
     */
    public static class GetInboxMessages extends AsyncTask<Void, Void, String> {
        ClearRestAPI api;
        ClearHttpResponse clearHttpResponse;
        private boolean TaskAlreadyRunning = false;

        @Override
        protected void onPreExecute() {
            TaskAlreadyRunning =false;
            isGettingInbox = false;
            if (!isGettingInbox) {

                api = new ClearRestAPI();
                TaskAlreadyRunning = false;
            } else {
                TaskAlreadyRunning = true;
            }
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            if(!TaskAlreadyRunning) {
                // GET /messages/{username}, parsed as GetInboxResponse.
                clearHttpResponse = api.get("/messages/" + shp.getString("username", ""), null, GetInboxResponse.class);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (!TaskAlreadyRunning) {

                // Only error code 0 with HTTP 200 changes the list; otherwise the current rows
                // stay, and the spinner is still hidden below.
                if (clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode() == 200) {
                    final List<Inbox> tempInboxItems;

                    tempInboxItems = ((GetInboxResponse) clearHttpResponse.getContent()).getInbox();
                    String UserName = shp.getString("username", "");

                    // Refresh path: allInboxItems is cleared and refilled in place, and inboxItems
                    // gets its sorted copy before the bound adapter is notified. This path
                    // requests a thumbnail for every item, cached or not.
                    if (allInboxItems != null) {
                        allInboxItems.clear();
                        for (int i = 0; i < tempInboxItems.size(); i++) {
                            // Decrypt message content
                            Inbox inbox = tempInboxItems.get(i);

                            // Type 1 and 2 previews go through decryptMessageWithChatId with the
                            // conversation or group chat type and the chat id; a non-null result
                            // replaces both receiver and sender content, and null keeps the
                            // content as received.
                            if(inbox.getConversationType() == 1) {
                                long id = inbox.getMessage().getChatId();
                                String content = inbox.getMessage().getReceiverContent();
                                String decryptedContent = SecurityHelper.decryptMessageWithChatId(SecurityHelper.CHAT_TYPE_CONVERSATION, id, content);

                                if(decryptedContent != null) {
                                    inbox.getMessage().setReceiverContent(decryptedContent);
                                    inbox.getMessage().setSenderContent(decryptedContent);
                                }
                            }
                            else if(inbox.getConversationType() == 2) {
                                long id = inbox.getMessage().getChatId();
                                String content = inbox.getMessage().getReceiverContent();
                                String decryptedContent = SecurityHelper.decryptMessageWithChatId(SecurityHelper.CHAT_TYPE_GROUP, id, content);

                                if(decryptedContent != null) {
                                    inbox.getMessage().setReceiverContent(decryptedContent);
                                    inbox.getMessage().setSenderContent(decryptedContent);
                                }
                            }

                            //check if the inbox item is an admin message
                            if(inbox.isAdminMessage() && inbox.getMessage().getReceiverUserName().equalsIgnoreCase(UserName))
                            {
                                // Admin messages addressed to this user are left out of the inbox.
                                continue;
                            }

                            InboxItemWithView newInboxItem = new InboxItemWithView(inbox);
                            new getContactThumbnailRequest(newInboxItem).executeOnExecutor(executor);
                            allInboxItems.add(newInboxItem);
                        }
                        //if sender userName equals my userName and message is not seen
                        for (int i = 0; i < allInboxItems.size(); i++) {
                            // Unread counts are fetched only for items whose last message this
                            // user sent and which are still unseen.
                            if (allInboxItems.get(i).getMessage().getSenderUserName().equals(UserName)
                                    && !allInboxItems.get(i).getMessage().isSeen()) {
                                new GetUnreadMessages(allInboxItems.get(i)).executeOnExecutor(executor);
                            }

                        }

                        inboxItems = allInboxItems;
                        inboxItems = SortListOfMessageView(inboxItems);
                        messagelistadapter.notifyDataSetChanged();
                    }

                    // First-load path; it cannot follow the refresh path in the same run, which
                    // leaves allInboxItems non-null. A null inbox in the response leaves
                    // allInboxItems null for the next run.
                    if (allInboxItems == null && tempInboxItems != null) {
                        allInboxItems = new ArrayList<>();

                        for (int i = 0; i < tempInboxItems.size(); i++) {
                            // Decrypt message content
                            Inbox inbox = tempInboxItems.get(i);

                            if(inbox.getConversationType() == 1) {
                                long id = inbox.getMessage().getChatId();
                                String content = inbox.getMessage().getReceiverContent();
                                String decryptedContent = SecurityHelper.decryptMessageWithChatId(SecurityHelper.CHAT_TYPE_CONVERSATION, id, content);

                                if(decryptedContent != null) {
                                    inbox.getMessage().setReceiverContent(decryptedContent);
                                    inbox.getMessage().setSenderContent(decryptedContent);
                                }
                            }
                            else if(inbox.getConversationType() == 2) {
                                long id = inbox.getMessage().getChatId();
                                String content = inbox.getMessage().getReceiverContent();
                                String decryptedContent = SecurityHelper.decryptMessageWithChatId(SecurityHelper.CHAT_TYPE_GROUP, id, content);

                                if(decryptedContent != null) {
                                    inbox.getMessage().setReceiverContent(decryptedContent);
                                    inbox.getMessage().setSenderContent(decryptedContent);
                                }
                            }

                            //check if the inbox item is an admin message
                            if (inbox.isAdminMessage() && inbox.getMessage().getReceiverUserName().equalsIgnoreCase(UserName)) {
                                continue;
                            }

                            InboxItemWithView newInboxItem = new InboxItemWithView(tempInboxItems.get(i));

                            // Here thumbnails are fetched only for user names with no cached
                            // entry; an entry holding a null thumbnail counts as cached.
                            if (!uUtilities.getInboxThumbnails().containsKey(tempInboxItems.get(i).getUserName()))
                                new getContactThumbnailRequest(newInboxItem).executeOnExecutor(executor);

                            allInboxItems.add(newInboxItem);
                        }

                        //if sender userName equals my userName and message is not seen
                        for (int i = 0; i < allInboxItems.size(); i++) {
                            if (allInboxItems.get(i).getMessage().getSenderUserName().equals(UserName)&& !allInboxItems.get(i).getMessage().isSeen()) {
                                new GetUnreadMessages(allInboxItems.get(i)).executeOnExecutor(executor);
                            }

                        }



                        inboxItems = allInboxItems;
                        inboxItems = SortListOfMessageView(inboxItems);
                        // A new adapter is bound and scrolled to the top, as showFilteredContacts
                        // does.
                        messagelistadapter = new ListOfMessagesAdapter(context, inboxItems);
                        listOfMessages.setAdapter(messagelistadapter);
                        listOfMessages.setSelection(0);
                    }
                    super.onPostExecute(result);

                }
                // Hides the spinner after a response, successful or not, and clears
                // isGettingInbox.
                loading.setVisibility(View.GONE);
                isGettingInbox = false;
            }
            else
            {
                Log.e("Clear","GettingInbox Already running");
            }
        }
    }

    /**
     * Downloads one contact's picture preview and caches it in uUtilities under the item's user
     * name, then redraws the list; a failed download or decode caches a null thumbnail, which rows
     * replace with the default picture.
     */
    private static class getContactThumbnailRequest extends AsyncTask<Integer, Void, String> {

        ClearRestAPI api;
        byte[] bytesReceived = null;
        Bitmap bitmap;
        InboxItemWithView inboxToAttach;
        String currentUser;

        public getContactThumbnailRequest(InboxItemWithView newInboxItem) {
            inboxToAttach = newInboxItem;
        }

        @Override
        protected void onPreExecute() {
            api = new ClearRestAPI();
            currentUser = shp.getString("username", "");
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            try {
                // The path uses the current username and the item's contact id; an IOException
                // leaves bytesReceived null.
                bytesReceived = api.downloadFile("/users/" + currentUser + "/contacts/" + inboxToAttach.getContactId() + "/picture/preview", null, null);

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
            } else
                bitmap = null;

            ContactThumbnail tempContactThumbnail = new ContactThumbnail();
            tempContactThumbnail.setContactId(inboxToAttach.getContactId());
            tempContactThumbnail.setThumbnail(bitmap);
            uUtilities.addInboxThumbnail(inboxToAttach.getUserName(),tempContactThumbnail);
            // Redraws all rows so the new thumbnail shows; needs messagelistadapter to exist.
            messagelistadapter.notifyDataSetChanged();
            super.onPostExecute(result);
        }
    }

    /*
     * Fetches the number of unread messages of an inbox item.
     */
    public static class GetUnreadMessages extends AsyncTask<UnreadMessages, Void, UnreadMessages> {

        ClearRestAPI api;
        ClearHttpResponse clearHttpResponse;
        InboxItemWithView inboxToAttach;
        /**
         * Count from the last response; starts at 0.
         */
        int numberOfUnreadMessages = 0;


        public GetUnreadMessages(InboxItemWithView item) {
            inboxToAttach = item;
        }


        @Override
        protected void onPreExecute() {
            api = new ClearRestAPI();

            super.onPreExecute();
        }

        @Override
        protected UnreadMessages doInBackground(UnreadMessages... params) {

            // Group id -1 marks a one-to-one item, queried by the username pair; other items use
            // the group endpoint for this user.
            if (inboxToAttach.getGroupId() == -1) {
                clearHttpResponse = api.get("/messages/unread?first=" + shp.getString("username", "") + "&second=" + inboxToAttach.getUserName(), null, UnreadMessagesResponse.class);

            } else {
                clearHttpResponse = api.get("/groups/" + inboxToAttach.getGroupId() + "/messages/" + shp.getString("username", "") + "/unread", null, GetUnreadGroupMessages.class);
            }

            return null;
        }

        @Override
        protected void onPostExecute(UnreadMessages result) {

            // The count is stored on the item on any success, but the badge and list are touched
            // only for counts above 0, so a result of 0 leaves a shown badge as it was.
            if (clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode() == 200) {
                try {

                    if (inboxToAttach.getGroupId() == -1) {
                        numberOfUnreadMessages = ((UnreadMessagesResponse) clearHttpResponse.getContent()).getUnreadMessages();
                    } else {
                        // The group response's count is cast to int.
                        numberOfUnreadMessages = (int) ((GetUnreadGroupMessages) clearHttpResponse.getContent()).getUnreadMessages();
                    }

                    inboxToAttach.NrOfUnreadMessages = numberOfUnreadMessages;

                    if (numberOfUnreadMessages > 0) {

                        // An item with a bound badge has it updated directly; the list is redrawn
                        // either way so getView rebuilds the badge from NrOfUnreadMessages.
                        if (inboxToAttach.NrOfUnreadMessageText != null) {
                            inboxToAttach.NrOfUnreadMessageText.setText(numberOfUnreadMessages + "");
                            inboxToAttach.NrOfUnreadMessageText.setVisibility(View.VISIBLE);
                            messagelistadapter.notifyDataSetChanged();

                        } else messagelistadapter.notifyDataSetChanged();
                    }

                } catch (Exception e) {
                    Log.e("Clear debug", e.getMessage());
                }
            } else {
                // Failed requests are only logged; the item's count stays as it was.
                Log.e("Clear debug", "response code=" + clearHttpResponse.getResponseCode() + " , error code=" + clearHttpResponse.getErrorCode());
            }

            super.onPostExecute(null);
        }
    }

    /**
     * Sends DTMF digits on the current BW call; with no call it does nothing.
     */
    public static void dialDTMF(String digits) {

        if (uCallUtilities.getbWCall() != null) {

            uCallUtilities.getbWCall().dialDTMF(digits);
        }
    }

    /**
     * Places a BW call to a phone number for paid plans and opens CallActivity, registering the BW
     * account first when the phone is not initialised.
     */
    public static void makeBWCall(String phone, String username, Context context1)
    {
        if (shp.getString("PlanName","Free").contains("Free")) { // Does not allow a call if the user has the free plan.
        uUtilities.showPlanAlertDialog(thisActivity);
        }
        else {
            CallActivity.amICaller = true;
            // Digits get a leading 1 unless already present, then a '+': "5551234567" becomes
            // "+15551234567", and "15551234567" becomes the same. charAt(0) needs the cleaned
            // number to be non-empty.
            String tn = NumberUtils.removeExtraCharacters(phone);
            if (tn.charAt(0) != '1') {
                tn = "1" + tn;
            }
            tn = "+" + tn;

            // The realm from SaveManager is the host part of the remote URI in makeCallInfo.
            String realm = SaveManager.getRealm(context);

            CallActivity.amICaller = true;

            // When the given name is this user's own, the phone number is shown on the call screen
            // instead.
            if (username.equals(uUtilities.getUsername()))
                username = phone;

            // Both paths end in makeCallInfo; the uninitialised path calls registerBwAccount
            // first.
            if (uCallUtilities.getbWPhone().isInitialized()) {
                makeCallInfo(tn, realm, phone, username);
            } else {
                uCallUtilities.registerBwAccount(context, thisActivity);
                makeCallInfo(tn, realm, phone, username);
            }
        }
    }

    /**
     * Restarts the BW account connection, creates and starts a call to tn@realm, routes audio to
     * the earpiece and opens CallActivity with a toast of the name; with no BW account it shows
     * the plan alert instead.
     */
    private static void makeCallInfo(String tn, String realm, String phone, String username) {

        Log.d(TAG, "makeCallInfo ---> "+tn+" "+realm+" "+phone+" "+username);

        if (uCallUtilities.getbWAccount() != null) {
            uCallUtilities.getbWAccount().close();
            uCallUtilities.getbWAccount().connect();
            uCallUtilities.setbWRegState(Constants.RegistrationState.REGISTERED);
            uCallUtilities.setbWCall(new BWCall(uCallUtilities.getbWAccount()));
            // The hosting activity must implement BWCallDelegate, or this cast throws
            // ClassCastException.
            uCallUtilities.getbWCall().setDelegate((BWCallDelegate) thisFragment.getActivity());

            // Example: tn "+15551234567" gives the remote URI "+15551234567@" followed by the
            // realm.
            uCallUtilities.getbWCall().setRemoteUri(tn + "@" + realm);
            uCallUtilities.getbWCall().makeCall();
            uCallUtilities.getbWPhone().setAudioOutputRoute(context, BWOutputRoute.EARPIECE);

            // The call screen gets the display name under both UserToCall and ContactId.
            HashMap<String, String> data = new HashMap<>();
            data.put("UserToCall", username);
            data.put("ContactId", username);


            uUtilities.sendToActivity(data, context, thisActivity, CallActivity.class);
            Toast.makeText(thisActivity,username,Toast.LENGTH_SHORT).show();
        } else {
            uUtilities.showPlanAlertDialog(thisActivity); // Shows the plan alert when there is no BW account.
        }
    }

    public static Constants.RegistrationState getRegistrationState() {
        return uCallUtilities.getbWRegState();
    }


    /**
     * Redraws the inbox from outside the fragment; needs onActivityCreated to have created the
     * adapter.
     */
    public static void notifyListChange() {
        messagelistadapter.notifyDataSetChanged();
    }


    /**
     * Fetches plan usage for the user and stores minutes left and total in the static fields.
     */
    class getUsageInfo extends AsyncTask<Void, Void, Void> {

        ClearRestAPI api;
        ClearHttpResponse response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            api = new ClearRestAPI();
        }

        @Override
        protected Void doInBackground(Void... arg0) {


            response = api.get("/plans/" + shp.getString("username", "") + "/plan/usage", null, GetPlanUsageResponse.class);


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);


                // Only HTTP 200 without a client error code, and then a plan error code of 0,
                // update the minutes.
                if (response.getErrorCode() == 0 && response.getResponseCode() == 200) {
                    GetPlanUsageResponse planResponse = (GetPlanUsageResponse) response.getContent();

                    switch (planResponse.getErrorCode()) {
                        case 0://Has remaining minutes.
                            minutesRemaining = planResponse.getMinutesLeft();
                            minutesTotal = planResponse.getTotalMinutes();

                            break;
                    }

                }

        }
    }

    /**
     * Deletes the one-to-one conversation between this user and the given user name, then reloads
     * the inbox whatever the response.
     */
    public static class deleteConversation extends AsyncTask<String, String, String> {
        ClearRestAPI restApi;
        ClearHttpResponse httpResponse;

        @Override
        protected void onPreExecute() {
            restApi = new ClearRestAPI();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... param) {
            httpResponse = restApi.delete("/messages/conversation?first=" + shp.getString("username","") + "&second=" + param[0], null, DeleteInboxResponse.class);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            new GetInboxMessages().executeOnExecutor(executor);
            super.onPostExecute(result);
        }

    }

    /**
     * Sends a DELETE for the given group id and this user name; on success it reloads the inbox,
     * and error codes 1 to 4 each show a toast. Other codes and failed requests show nothing.
     */
    public static class deleteGroupChatConversation extends AsyncTask<Long, String, String>
    {
        ClearRestAPI restApi;
        ClearHttpResponse httpResponse;
        DeleteGroupResponse deletedGroup;

        @Override
        protected void onPreExecute() {
            restApi  = new ClearRestAPI();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Long... param) {
            httpResponse = restApi.delete("/groups/" + param[0] + "/" + shp.getString("username", ""), null, DeleteGroupResponse.class);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (httpResponse.getErrorCode() == 0 && httpResponse.getResponseCode() == 200) {

                deletedGroup = (DeleteGroupResponse) httpResponse.getContent();

                switch (deletedGroup.getErrorCode()) {
                    case 0: // Success
                        new GetInboxMessages().executeOnExecutor(executor);
                        Toast.makeText(context, "The group chat was deleted successfully.", Toast.LENGTH_SHORT).show();
                        break;

                    case 1:
                        Toast.makeText(context, "You cannot delete the group chat because you are not the group admin.", Toast.LENGTH_SHORT).show();
                        break;

                    case 2:
                        Toast.makeText(context, "The group chat was not deleted successfully because there occured an error while deleting all the files of the group.", Toast.LENGTH_SHORT).show();
                        break;

                    case 3:
                        Toast.makeText(context, "An error occured while deleting the group chat. Please try again.", Toast.LENGTH_SHORT).show();
                        break;

                    case 4:
                        Toast.makeText(context, "An error occured while deleting the group chat. Please try again.", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
            super.onPostExecute(result);
        }
    }

}
