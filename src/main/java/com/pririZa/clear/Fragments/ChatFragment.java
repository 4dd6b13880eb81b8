/*
 * Runs a one-to-one or group chat screen. It loads pages of messages from the REST API on a shared
 * thread pool, decrypts them with an AES key stored locally for the conversation or group, and
 * turns them into MessageView rows that ChatListAdapter draws with the newest message at the
 * bottom. Text and file messages are sent encrypted with the same key. Almost all state is static
 * and shared by the fragment, its AsyncTasks and both adapters: the message lists, the adapter,
 * the key, groupChatId (−1 for a one-to-one chat) and the loading flags that stop a second load of
 * the same kind from starting while one runs. onActivityCreated must run before anything else,
 * because it resets that state, reads the launching intent, finds the views and creates the
 * adapter. An attachment picked in onActivityResult waits in uploadedMedia until the send button
 * posts it, and file previews are queued in filesToDownload and fetched by DownloadFile.
 */
package com.pririZa.clear.Fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarobex.jolt.R;
import com.pririZa.clear.AbstractClasses.uFragment;
import com.pririZa.clear.HelperClasses.DownloadableFile;
import com.pririZa.clear.HelperClasses.MessageView;
import com.pririZa.clear.HelperClasses.SecurityHelper;
import com.pririZa.clear.HelperClasses.UserImagePhoto;
import com.pririZa.clear.activities.AddContactToGroupActivity;
import com.pririZa.clear.activities.AudioRecorderActivity;
import com.pririZa.clear.activities.ComposeMessageActivity;
import com.pririZa.clear.activities.PopupActivity;
import com.pririZa.clear.activities.ProfileActivity;
import com.pririZa.clear.activities.ProfilePicturePopupActivity;
import com.pririZa.clear.customEventHandlers.OnSwipeTouchListener;
import com.pririZa.clear.database.entity.SecurityKey;
import com.pririZa.clear.encryption.AesUtils;
import com.pririZa.clear.uUtilities.uCallUtilities;
import com.pririZa.clear.uUtilities.uFileUtilities;
import com.pririZa.clear.uUtilities.uUtilities;
import com.pririZa.clear.viewHolders.ChatViewHolder;
import com.pririZa.clear.viewHolders.GroupChatViewHolder;
import com.pririZa.clear.service.SyncKeysService;
import com.google.gson.Gson;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;
import net.galvilin.clear.AndroidRestClient.ClearRestAPI;
import net.galvilin.clear.AndroidRestClient.Models.Contact;
import net.galvilin.clear.AndroidRestClient.Models.ConversationItem;
import net.galvilin.clear.AndroidRestClient.Models.DeleteMessageResponse;
import net.galvilin.clear.AndroidRestClient.Models.GetConversationResponse;
import net.galvilin.clear.AndroidRestClient.Models.GetGroupConversationResponse;
import net.galvilin.clear.AndroidRestClient.Models.GetParticipantsResponse;
import net.galvilin.clear.AndroidRestClient.Models.GetPlanUsageResponse;
import net.galvilin.clear.AndroidRestClient.Models.GroupMessage;
import net.galvilin.clear.AndroidRestClient.Models.GroupParticipant;
import net.galvilin.clear.AndroidRestClient.Models.Media;
import net.galvilin.clear.AndroidRestClient.Models.NewGroupMessage;
import net.galvilin.clear.AndroidRestClient.Models.RemoveParticipantResponse;
import net.galvilin.clear.AndroidRestClient.Models.SendMessage;
import net.galvilin.clear.AndroidRestClient.Models.SendMessageResponse;
import net.galvilin.clear.AndroidRestClient.Models.SendMessageToGroupResponse;

@SuppressLint("UseSparseArrays")
public class ChatFragment extends uFragment {
    /**
     * −1 selects the one-to-one code paths everywhere. Any other value is the group id that is put
     * into every "/groups/{id}" URL. onActivityCreated reads it from the launching intent's
     * "groupChatId" extra.
     */
    public static long groupChatId = -1;
    /**
     * newConversation is set by getMessages when the server reports conversation id 0, and it
     * tells the send tasks to generate and upload a key. isSms routes sending and calling to the
     * SMS paths and disables timer, add and attach. newMessage forces onResume to reload.
     */
    public static boolean newMessage, newConversation, isSms = false, isActive;
    /**
     * The participant's contact id from the last conversation response, or −1 until one arrives.
     * It is passed to profile screens and to VoIP calls.
     */
    public static long contactId = -1;
    /**
     * The string "-1" means "unknown". getMessages fills it in from the response and onPause
     * resets it, so a VoIP call from the toolbar only starts after a conversation load has
     * completed since the last resume.
     */
    public static String userId = "-1", participant;
    public static String shownParticipant;
    /**
     * Rows shown by ChatListAdapter, newest at index 0: sends insert at index 0, and older pages
     * are appended at the end. The adapter reverses positions, so index 0 is drawn as the last
     * row.
     */
    public static List<MessageView> listOfMessageViews;
    public static EditText textMessage;
    /**
     * Full bytes of a downloaded video or audio file, handed to PopupActivity through this static
     * field just before that activity is started.
     */
    public static byte[] selectedFile;
    public static int lastViewedItem;
    static Context context;
    static IBinder binder;
    /**
     * Key for the conversation or group that is open. Loads reset it to null before looking it up,
     * so a previous chat's key is never reused, and with null the texts are shown exactly as
     * received.
     */
    private static AesUtils.AesKey aesKey;
    /**
     * Guard shared by getMessages and getGroupMessages: a task that finds it set skips its request
     * and every UI step.
     */
    static boolean isLoadingMessages;
    static boolean isLoadingNewMessages;
    /**
     * Guard for the "older page" tasks. Each of them sets it in onPreExecute and clears it in
     * onPostExecute.
     */
    static boolean isLoadingNextTopMessages;
    /**
     * Plan usage counters that getUsageInfo fills in for SMS chats.
     */
    static int messagesRemaining;
    static int messagesTotal;
    static ListView list_of_participants, chatList;
    static ImageView optionOpener;
    /**
     * Page of the conversation last requested. The full loads reset it to 1, and getNextMessages
     * or getNextGroupMessages add 1 before each request.
     */
    static int pageNumber;
    /**
     * Preview and full downloads queued for file messages. Each entry keeps a reference to its
     * MessageView, so a finished download can update that row.
     */
    static List<DownloadableFile> filesToDownload;
    private static String TAG = "ChatFragment";
    /**
     * Self-destruct time in seconds picked in the timer dialog, or −1 for none. It is sent as
     * deleteAfterSeconds and reset to −1 after every send, whether the send worked or not.
     */
    private static long timerSet = -1;
    private static String SendMessageAction = "com.pririZa.clear.NEW_MESSAGE_ARRIVED";
    private static ThreadPoolExecutor executor;
    /**
     * Cropped profile pictures by username, filled in by getProfilePictureRequest. The adapter
     * matches them to senders ignoring case.
     */
    private static List<UserImagePhoto> chatUserPhotos;
    private static ChatListAdapter chatlistadapter;
    private static List<ConversationItem> listOFMessage;
    private static List<GroupMessage> listOfGroupMessage;
    private static List<GroupParticipant> listOfParticipants;
    private static ProgressBar loading_messages_top;
    /**
     * The one message menu currently open. Opening another menu hides this one first, and tapping
     * a row closes it.
     */
    private static LinearLayout openedMenu, mediaContainer;
    private static Activity thisActivity;
    /**
     * True while an attachment is pending. The send button then posts the file instead of text,
     * and the attach button does nothing.
     */
    private static boolean hasUploadFiles;
    RelativeLayout addUserBtn;
    MessageReceivedBroadcastReceiver smsreceiver;
    Toolbar toolbar;
    RelativeLayout toolbarBackBtn;
    public int nr_of_users_chatting;
    private TextView participantNameTV;
    private ImageView participantstatusTV;
    private RelativeLayout callToolbarBtn;
    private RelativeLayout sendMessage, attachButton, btnSetTimer;
    /**
     * The attachment built in onActivityResult and consumed by the send button's file branch.
     */
    private Media uploadedMedia;

    /**
     * Copies a file in 1024-byte chunks until read returns −1. Any failure is only logged, so
     * callers cannot tell whether the copy completed.
     */
    public static void copyFile(String inputFile, String outputfile) {
        try {
            InputStream in = new FileInputStream(inputFile);
            OutputStream out = new FileOutputStream(outputfile);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            Log.e("tag", e.getMessage());
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
    }

    /**
     * Clears the pending attachment preview and flag. uploadedMedia keeps its value, but the send
     * button ignores it once hasUploadFiles is false.
     */
    public static void removeAttachments() {
        mediaContainer.removeAllViews();
        mediaContainer.setVisibility(View.GONE);
        hasUploadFiles = false;
    }

    /**
     * Refreshes the side menu labels from shared preferences and re-registers the receiver that
     * onPause unregisters. Then, for a one-to-one chat, it reloads under the conditions below. For
     * a group chat it loads participants and messages only while no group message is held yet.
     */
    @Override
    public void onResume() {
        Log.e("ONResume", "");
        super.onResume();
        userMenuNameTV.setText(shp.getString("first_name", "") + " " + shp.getString("last_name", ""));
        userMenuStatusTV.setText(shp.getString("status_name", "Error"));
        isActive = true;
        // The receiver has to be registered again on every resume, because onPause unregisters it
        // whenever it exists.
        getActivity().registerReceiver(smsreceiver, new IntentFilter());
        if (groupChatId == -1) {
            // Reloads when nothing is loaded yet, the newMessage flag is set, or onPause cleared
            // the userId that the reload fills in again.
            if (listOFMessage.size() == 0 || newMessage || userId.equals("-1")) {
                loading_messages_top.setVisibility(View.VISIBLE);
                loading_messages_top.animate().alpha(1f);
                // Shows the formatted name from the intent in the title while the load runs. With
                // an empty name, the raw participant set by inicialiseUIComponents stays.
                if (!shownParticipant.isEmpty()) {
                    participantNameTV.setText(shownParticipant);
                }
                new getMessages().executeOnExecutor(executor);

            }
            // SMS chats cannot set a timer, add people or attach files. The plan usage counters
            // are fetched so that messagesRemaining and messagesTotal are known.
            if (isSms) {
                btnSetTimer.setEnabled(false);
                addUserBtn.setEnabled(false);
                attachButton.setEnabled(false);
                new getUsageInfo().executeOnExecutor(executor);
            }
        } else {
            if (listOfGroupMessage.size() == 0) {
                new GetListOfParticipants().executeOnExecutor(executor);
                new getGroupMessages().executeOnExecutor(executor);
            }

        }

    }

    /**
     * Creates the static lists and a fresh adapter only when they have never been created in this
     * process. clearStaticData empties the lists but never nulls them, so on later starts the
     * existing lists and adapter are kept.
     */
    @Override
    public void onStart() {
        Log.e("ONStart", "");
        super.onStart();
        isActive = true;
        if (groupChatId == -1) {
            if (listOFMessage == null) {
                listOFMessage = new ArrayList<ConversationItem>();
                listOfMessageViews = new ArrayList<MessageView>();
                chatlistadapter = new ChatListAdapter(context);
                chatList.setAdapter(chatlistadapter);
            }
        } else {
            if (listOfGroupMessage == null) {
                listOfGroupMessage = new ArrayList<GroupMessage>();
                listOfMessageViews = new ArrayList<MessageView>();
                chatlistadapter = new ChatListAdapter(context);
                chatList.setAdapter(chatlistadapter);

            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Resets the scroll position that the scroll listener keeps in lastViewedItem.
        lastViewedItem = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    /**
     * Sets the chat up. The static state is reset first, so nothing from a previously opened chat
     * leaks in. Then the intent is read for the group id and participant, any pending SMS is sent,
     * the views are found, and the listeners and adapter are installed. Views found in
     * inicialiseUIComponents must exist before putListenersToUIComponents attaches listeners to
     * them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        openedMenu = null;
        clearStaticData();
        lastViewedItem = 0;
        groupChatId = -1;
        participant = "";
        shownParticipant = "";
        // All network tasks of this screen run on this shared pool, so a full load, older-page
        // loads, downloads and sends can overlap. Only the flags above stop two loads of the same
        // kind from running together.
        executor = uUtilities.getPoolExecutor();
        if (filesToDownload == null) {
            filesToDownload = new ArrayList<DownloadableFile>();
        }

        try {
            // A missing "groupChatId" extra gives −1, a one-to-one chat. A missing "participant"
            // leaves participant null, and the catch only logs failures.
            groupChatId = getActivity().getIntent().getLongExtra("groupChatId", -1);
            participant = getActivity().getIntent().getStringExtra("participant");
            if (getActivity().getIntent().getStringExtra("shownParticipant") != null) {
                shownParticipant = getActivity().getIntent().getStringExtra("shownParticipant");
                // Adds phone punctuation to a bare number for display, e.g. "1234567890" becomes
                // "(123) 456-7890". A name (a contact's) is shown as it is.
                if (shownParticipant.matches("\\d{10}"))
                    shownParticipant = "(" + shownParticipant.substring(0, 3) + ") " + shownParticipant.substring(3, 6) + "-" + shownParticipant.substring(6);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When opened with a "sendSms" extra, the "content" extra is sent at once as an SMS to the
        // participant, before any view is set up.
        if (getActivity().getIntent().hasExtra("sendSms")) {
            String smsContent = getActivity().getIntent().getStringExtra("content");
            new ComposeMessageActivity.sendSms().executeOnExecutor(executor, uUtilities.getUsername(), participant, smsContent);
        }
        isLoadingNextTopMessages = false;
        isLoadingMessages = false;
        isLoadingNewMessages = false;
        // The application context is kept statically, so the static tasks can make toasts,
        // adapters and progress bars after this fragment's activity is gone.
        context = getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.google.android.c2dm.intent.RECEIVE");
        pageNumber = 1;
        thisActivity = getActivity();
        // Starts with no pending attachment, so the first send press sends text.
        hasUploadFiles = false;
        sendMessage = (RelativeLayout) getView().findViewById(R.id.singe_chat_send_message_containerBtn);
        btnSetTimer = (RelativeLayout) getView().findViewById(R.id.single_chat_timer_Btn);
        textMessage = (EditText) getView().findViewById(R.id.single_chat_text_Field);
        // Picks what the send button does. A pending attachment wins over text; otherwise text is
        // sent only if it is not blank after trimming, e.g. "   " sends nothing. The text goes as
        // an SMS, a one-to-one message or a group message, by isSms and groupChatId.
        sendMessage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {


                if (!hasUploadFiles) {
                    if (textMessage.getText().toString().trim().length() != 0) {
                        if (isSms) {
                            // SMS text is sent directly and the field is cleared here, because no
                            // placeholder row or encryption is involved on this path.
                            new ComposeMessageActivity.sendSms().executeOnExecutor(executor, uUtilities.getUsername(), participant, textMessage.getText().toString());
                            textMessage.setText("");
                        } else if (groupChatId == -1) {
                            new SendMessageAsync().executeOnExecutor(executor, "");
                        } else {
                            new SendMessageToGroupChat().executeOnExecutor(executor, groupChatId);
                        }

                    }
                } else {
                    if (groupChatId == -1) {
                        // The media is passed twice: the constructor uses it for the placeholder
                        // row, and doInBackground uploads the copy passed as the argument.
                        new sendFileMessage(uploadedMedia).executeOnExecutor(executor, uploadedMedia);
                    } else {
                        new sendFileMessageToGroupChat(uploadedMedia, groupChatId).executeOnExecutor(executor);
                    }
                }
            }
        });

        // The timer button only opens the dialog. The dialog's "Set & Send" then presses the send
        // button itself.
        btnSetTimer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                timerDialogView();
            }
        });

        // Starts a new photo cache for this chat, which the getProfilePictureRequest tasks started
        // in inicialiseUIComponents fill in.
        chatUserPhotos = new ArrayList<UserImagePhoto>();
        smsreceiver = new MessageReceivedBroadcastReceiver();
        getActivity().registerReceiver(smsreceiver, new IntentFilter());
        final Handler handler = new Handler();
        // Broadcasts SendMessageAction once, 4000 ms after the view is set up.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SendMessageAction);
                context.sendBroadcast(intent);

            }
        }, 4000);
        toolbar = (Toolbar) getView().findViewById(R.id.single_chat_toolbar);
        // Removes the toolbar's default start and end insets, so the custom toolbar layout spans
        // its full width.
        toolbar.setContentInsetsAbsolute(0, 0);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        inicialiseUIComponents();
        putListenersToUIComponents();
        // A fresh adapter over the just-cleared static list. The loads started later replace or
        // fill that list and notify this adapter.
        chatlistadapter = new ChatListAdapter(getActivity().getApplicationContext());
        chatList.setAdapter(chatlistadapter);
    }

    /**
     * Unregisters the receiver and forgets userId. The "-1" makes the next onResume reload the
     * conversation and blocks toolbar VoIP calls until that reload finishes.
     */
    @Override
    public void onPause() {
        if (smsreceiver != null) {
            getActivity().unregisterReceiver(smsreceiver);
            userId = "-1";
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        clearStaticData();
        super.onDestroy();
    }

    /**
     * Empties the shared lists in place rather than replacing them, so an adapter that still holds
     * them sees the empty state after the notify. It also resets the page to 1 and marks the chat
     * inactive.
     */
    public void clearStaticData() {
        if (listOfGroupMessage != null)
            listOfGroupMessage.clear();
        if (listOfMessageViews != null)
            listOfMessageViews.clear();
        if (chatlistadapter != null)
            chatlistadapter.notifyDataSetChanged();
        if (listOFMessage != null)
            listOFMessage.clear();
        if (filesToDownload != null)
            filesToDownload.clear();

        isActive = false;
        pageNumber = 1;
    }

    /**
     * Finds the views, shows the user's own picture with a border coloured by status, and prepares
     * the participant data. A group fetches its participants from the server. A one-to-one chat
     * builds two local entries, the user (id −1) and the other party (id −2), only to fetch both
     * profile pictures for the message rows.
     */
    private void inicialiseUIComponents() {
        loading_messages_top = (ProgressBar) getView().findViewById(R.id.next_top_messages_loading);
        chatList = (ListView) getView().findViewById(R.id.single_chat_list);
        list_of_participants = (ListView) getView().findViewById(R.id.List_of_users_cantainer);
        callToolbarBtn = (RelativeLayout) toolbar.findViewById(R.id.call_toolbar_btn);
        listOfParticipants = new ArrayList<GroupParticipant>();
        profilePicture = (ImageView) getView().findViewById(R.id.profile_photo);
        profilePictureBorder = (RelativeLayout) getView().findViewById(R.id.userMenuFoto);
        relative1 = (RelativeLayout) getView().findViewById(R.id.relative1);
        if (uUtilities.getMyProfilePicture() != null) {
            Bitmap bitmap = uUtilities.getCroppedBitmap(uUtilities.getMyProfilePicture(), 200);
            profilePicture.setImageBitmap(bitmap);
            profilePictureBorder = (RelativeLayout) getView().findViewById(R.id.userMenuFoto);
            // Only "Available", "Away" and "Busy" pick a border drawable. Any other status leaves
            // the layout's default background.
            switch (shp.getString("status_name", "")) {
                case "Available":
                    profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_available);
                    break;
                case "Away":
                    profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_away);
                    break;
                case "Busy":
                    profilePictureBorder.setBackgroundResource(R.drawable.profile_picture_rounded_busy);
            }
        }
        // groupChatId was read from the intent before this method runs, so the branch matches the
        // chat type that was opened.
        if (groupChatId != -1) {
            new GetListOfParticipants().executeOnExecutor(executor);
        } else {
            GroupParticipant tempGroupParticipant = new GroupParticipant();
            tempGroupParticipant.setId(-1);
            tempGroupParticipant.setGroupId(-1);
            tempGroupParticipant.setUserName(shp.getString("username", "error"));
            tempGroupParticipant.setFirstName(shp.getString("first_name", "error"));
            tempGroupParticipant.setLastName(shp.getString("last_name", "error"));
            tempGroupParticipant.setAddedBy(shp.getString("username", "error"));
            listOfParticipants.add(tempGroupParticipant);

            tempGroupParticipant = new GroupParticipant();
            tempGroupParticipant.setId(-2);
            tempGroupParticipant.setGroupId(-1);
            tempGroupParticipant.setUserName(participant);
            tempGroupParticipant.setFirstName(participant);
            tempGroupParticipant.setLastName(participant);
            tempGroupParticipant.setAddedBy(shp.getString("username", "error"));
            listOfParticipants.add(tempGroupParticipant);

            // Starts one picture download for each of the two entries. Each result is added to
            // chatUserPhotos under that username in "inbox" mode.
            for (GroupParticipant temp : listOfParticipants) {
                new getProfilePictureRequest().executeOnExecutor(executor, temp.getUserName(), "inbox");
            }
        }

        chatList.setSmoothScrollbarEnabled(true);

        participantNameTV = (TextView) getView().findViewById(R.id.single_chat_participant);
        participantstatusTV = (ImageView) getView().findViewById(R.id.single_chat_participant_status);
        // A group shows a fixed title until GetListOfParticipants replaces it with the member
        // count, and it hides the single-user status icon.
        if (groupChatId != -1) {
            participantNameTV.setText("Group Chat");
            participantstatusTV.setVisibility(View.GONE);
        } else {
            participantNameTV.setText(participant);
            participantstatusTV.setVisibility(View.VISIBLE);
        }


        attachButton = (RelativeLayout) getView().findViewById(R.id.single_chat_attach_Btn);
        mediaContainer = (LinearLayout) getView().findViewById(R.id.mediaContainer);


        drawerlayout = (DrawerLayout) getView().findViewById(R.id.DrawerLayout);
        toolbarMenuBtn = (RelativeLayout) toolbar.findViewById(R.id.single_chat_menu_toolbar_btn);
        toolbarBackBtn = (RelativeLayout) toolbar.findViewById(R.id.single_chat_toolbar_back_btn);
        addUserBtn = (RelativeLayout) toolbar.findViewById(R.id.add_toolbar_btn);
        toolbarMenuArrowIV = (ImageView) toolbar.findViewById(R.id.single_chat_menu_arrow_toolbar_icon);
        // Shifts the menu button sideways by a dimension resource from its layout position.
        toolbarMenuBtn.setTranslationX(toolbarMenuBtn.getTranslationX() + getResources().getDimension(R.dimen.toolbar_menu_button_move_dim));
        userMenuProfileBtn = (RelativeLayout) getView().findViewById(R.id.profileMenuBtn);
        userMenuNameTV = (TextView) getView().findViewById(R.id.userMenuNameTV);
        userMenuStatusTV = (TextView) getView().findViewById(R.id.userMenuStatusTV);
        inboxMenuBtn = (RelativeLayout) getView().findViewById(R.id.inboxMenuBtn);
        MyAccountBtn = (RelativeLayout) getView().findViewById(R.id.myAccount);
        dialerMenuBtn = (RelativeLayout) getView().findViewById(R.id.dialerMenuBtn);
        contactsBtn = (RelativeLayout) getView().findViewById(R.id.contactsMenuBtn);
        composeBtn = (RelativeLayout) getView().findViewById(R.id.composeMenuBtn);
        settingsBtn = (RelativeLayout) getView().findViewById(R.id.settingsMenuBtn);
        faqsBtn = (RelativeLayout) getView().findViewById(R.id.faqsMenuBtn);
        deleteinboxMenuitem = (RelativeLayout) getView().findViewById(R.id.deleteMenuBtn);
        inviteFriendsBtn = (RelativeLayout) getView().findViewById(R.id.inviteMenuBtn);

        userMenuNameTV.setText(shp.getString("first_name", "") + " " + shp.getString("last_name", ""));
        userMenuStatusTV.setText(shp.getString("status_name", "Error"));

    }

    /**
     * Wires the toolbar, title, attach, scroll, add-user and call actions. The title and call
     * behave differently in groups and one-to-one chats, and the branch is chosen once, from
     * groupChatId at setup time.
     */
    @Override
    protected void putListenersToUIComponents() {
        super.putListenersToUIComponents();
        toolbarBackBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        if (groupChatId != -1) {
            // Toggles the participant drop-down. When it is hidden or above its rest position, it
            // is placed at −2 × its height and slid down to 0, e.g. for a height of 300 px it
            // starts at −600. Otherwise it is slid back up to −2 × its height.
            participantNameTV.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (list_of_participants.getVisibility() == View.GONE || list_of_participants.getTranslationY() < 0) {
                        list_of_participants.setVisibility(View.GONE);
                        list_of_participants.setTranslationY(list_of_participants.getHeight() * -2);
                        list_of_participants.setVisibility(View.VISIBLE);
                        list_of_participants.animate().translationY(0);
                    } else {
                        list_of_participants.animate().translationY(list_of_participants.getHeight() * -2);

                    }
                }
            });
        } else {
            // Opens the participant's profile, passing the title with its phone punctuation
            // removed as "userNo", e.g. "(123) 456-7890" becomes "1234567890". ProfileActivity
            // gets the contact id through a static Contact set just before the start.
            participantNameTV.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(context, ProfileActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        String userNo = participantNameTV.getText().toString();
                        userNo = userNo.replace("(", "");
                        userNo = userNo.replace(")", "");
                        userNo = userNo.replace("-", "");
                        userNo = userNo.replace(" ", "");
                        intent.putExtra("userNo", userNo);
                        ProfileActivity.currentContact = new Contact();
                        ProfileActivity.currentContact.setId(contactId);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, "Cannot open the profile. Invalid input.", Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }
        // Ignored while an attachment is pending, so only one attachment can wait at a time.
        attachButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasUploadFiles)
                    attachDialogView();
            }
        });

        // Loads an older page when the user scrolls up to the top. The trigger is movement toward
        // the start (the previous first row is greater than the current one) that reaches row 0.
        // No load may be running, and more than 9 rows must be shown, so a short conversation
        // never asks for page 2.
        chatList.setOnScrollListener(new OnScrollListener() {
            private int lastVisibleItem = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastViewedItem = firstVisibleItem;
                if (lastVisibleItem > firstVisibleItem && firstVisibleItem == 0) {
                    if (isLoadingNextTopMessages == false && isLoadingMessages == false) {
                        // While the page loads, the list is pushed down and padded by the
                        // spinner's width plus padding10dp to make room for the spinner. The
                        // finishing task undoes both.
                        if (totalItemCount > 9) {
                            loading_messages_top.setAlpha(0);
                            loading_messages_top.setVisibility(View.VISIBLE);
                            chatList.animate().translationY(
                                    loading_messages_top.getWidth() +
                                            (int) (getResources().getDimension(R.dimen.padding10dp))
                            ).setDuration(100);
                            loading_messages_top.animate().alpha(1f);
                            chatList.setPadding(0, 0, 0,
                                    loading_messages_top.getWidth() +
                                            (int) (getResources().getDimension(R.dimen.padding10dp))
                            );
                            if (groupChatId == -1)
                                new getNextMessages().executeOnExecutor(executor);
                            else
                                new getNextGroupMessages().executeOnExecutor(executor);
                        }

                    }
                }
                // Remembered for the next callback, so the direction test above compares
                // consecutive scroll positions.
                lastVisibleItem = firstVisibleItem;
            }
        });
        // Hides the participant drop-down and opens the contact picker with request code 10, which
        // onActivityResult answers by reloading the participants. The group id is handed over
        // through a static field, not the intent.
        addUserBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                list_of_participants.setVisibility(View.GONE);
                Intent intent = new Intent(getActivity().getApplicationContext(), AddContactToGroupActivity.class);
                intent.putExtra("participant", participant);
                AddContactToGroupActivity.groupChatId = groupChatId;
                startActivityForResult(intent, 10);
            }
        });
        // Only one-to-one chats place calls from the toolbar. SMS chats use makeBWCall with the
        // raw and the shown number, and app users need userId from a completed getMessages; with
        // neither, a press does nothing.
        callToolbarBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (groupChatId == -1) {
                    if (isSms) {
                        InboxFragment.makeBWCall(participant, shownParticipant, getActivity());
                    } else if (!userId.equals("-1")) {
                        Log.e("USer ID", userId + "  " + contactId);
                        uCallUtilities.makeVoipCall(String.valueOf(contactId), userId, participant, context, thisActivity);
                    }
                }
            }
        });


    }

    /**
     * Opens a file chooser with request code 6384. If no activity can handle it, the press
     * silently does nothing.
     */
    private void showChooser() {
        // Use the GET_CONTENT intent from the utility class
        Intent target = FileUtils.createGetContentIntent();
        // Create the chooser Intent
        Intent intent = Intent.createChooser(
                target, getString(R.string.chooser_title));
        try {
            startActivityForResult(intent, 6384);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Turns a finished pick or capture into a pending attachment. Codes 1, 2 and 3 are the photo,
     * video and audio captures, 6384 is the file chooser, and 10 is the add-contact screen. Each
     * attachment case builds a Media with name, path, MIME type and file, shows a 300 px wide
     * thumbnail in mediaContainer, and sets hasUploadFiles. A swipe either way on that thumbnail
     * later discards the attachment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        File file;
        String path, filename, filetype;
        Uri uriFromPath;
        ImageView mediaView = null;
        Bitmap thumbnail = null;
        switch (requestCode) {
            case 1:
                // Reads the temp file whose URI takePhoto passed as EXTRA_OUTPUT; a cancelled
                // camera leaves nothing to attach.
                if (resultCode != Activity.RESULT_OK) break;
                file = uFileUtilities.getTempFile(getActivity().getApplicationContext(), "image.jpg");
                filetype = "image/jpg";
                filename = "image.jpg";
                path = file.getPath();
                uploadedMedia = new Media();
                uploadedMedia.setName(filename);
                uploadedMedia.setPath(path);
                uploadedMedia.setExtension(filetype);
                uploadedMedia.setFile(file);
                try {
                    // The captured photo is scaled by getResizedBitmap with 500. If reading it
                    // fails, the thumbnail stays null and the attachment is still added.
                    thumbnail = uUtilities.getResizedBitmap(MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), Uri.fromFile(file)), 500);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                uploadedMedia.setThumbnail(thumbnail);
                mediaView = new ImageView(context);
                mediaView.setImageBitmap(thumbnail);
                // 200 + 100 gives a 300 px wide preview that fills the container's height. Every
                // attachment type uses this size.
                mediaView.setLayoutParams(new LayoutParams(200 + 100, LayoutParams.MATCH_PARENT));
                mediaContainer.addView(mediaView);
                mediaContainer.setVisibility(View.VISIBLE);
                hasUploadFiles = true;
                break;
            case 2:
                // Reads the temp file that takeVideo passed as EXTRA_OUTPUT; the thumbnail is a
                // frame taken from it. A cancelled camera leaves nothing to attach.
                if (resultCode != Activity.RESULT_OK) break;
                file = uFileUtilities.getTempFile(getActivity().getApplicationContext(), "video.mp4");
                filetype = "video/mp4";
                filename = "video.mp4";
                path = file.getPath();
                uploadedMedia = new Media();
                uploadedMedia.setName(filename);
                uploadedMedia.setPath(path);
                uploadedMedia.setExtension(filetype);
                uploadedMedia.setFile(file);
                // The video preview is a MINI_KIND frame taken from the recorded file.
                thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
                uploadedMedia.setThumbnail(thumbnail);
                mediaView = new ImageView(context);
                mediaView.setImageBitmap(thumbnail);
                mediaView.setLayoutParams(new LayoutParams(200 + 100, LayoutParams.MATCH_PARENT));
                mediaContainer.addView(mediaView);
                mediaContainer.setVisibility(View.VISIBLE);
                hasUploadFiles = true;
                break;
            case 3:
                // The recording is read from the fixed temp file "audio.aac", the path
                // registerAudio gave the recorder, and it gets the play-triangle drawable as its
                // picture.
                file = uFileUtilities.getTempFile(getActivity().getApplicationContext(), "audio.aac");
                path = file.getPath();
                if (resultCode == Activity.RESULT_OK) {
                    uriFromPath = data.getData();
                    try {
                        filetype = "audio/aac";
                        filename = "audio.aac";
                        uploadedMedia = new Media();
                        uploadedMedia.setName(filename);
                        uploadedMedia.setPath(path);
                        uploadedMedia.setExtension(filetype);
                        uploadedMedia.setFile(file);
                        thumbnail = BitmapFactory.decodeResource(context.getResources(), R.drawable.play_video_triangle);
                        uploadedMedia.setThumbnail(thumbnail);
                        mediaView = new ImageView(context);
                        mediaView.setImageBitmap(thumbnail);
                        mediaView.setLayoutParams(new LayoutParams(200 + 100, LayoutParams.MATCH_PARENT));
                        mediaContainer.addView(mediaView);
                        mediaContainer.setVisibility(View.VISIBLE);
                        hasUploadFiles = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;


            case 10:
                Log.e(TAG, "added contact in group ");
                if (resultCode == Activity.RESULT_OK) {
                    // Reloads the participants on AsyncTask's default serial executor rather than
                    // the shared pool, and only when the picker reported success.
                    new GetListOfParticipants().execute();
                }
                break;
            case 6384: // file chooser
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        InputStream inputStream = null;
                        OutputStream outputStream = null;
                        uriFromPath = data.getData();
                        try {
                            file = null;
                            // FileUtils gives no path for content that is not a plain file. The
                            // display name is then queried, and the bytes are copied into a new
                            // temp file removed at exit. The name is split on dots, e.g.
                            // "report.pdf" gives prefix "report" and suffix "pdf". Any exception
                            // in this block ends in the empty catch below and leaves nothing
                            // attached.
                            path = FileUtils.getPath(getActivity(), uriFromPath);
                            if (path == null) {
                                Cursor returnCursor =
                                        getActivity().getContentResolver().query(uriFromPath, null, null, null, null);
                                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                returnCursor.moveToFirst();
                                filetype = getActivity().getContentResolver().getType(uriFromPath);
                                filename = returnCursor.getString(nameIndex);
                                String[] filenameExt = filename.split("\\.");
                                file = File.createTempFile(filenameExt[0], filenameExt[1]);
                                file.deleteOnExit();

                                inputStream = getActivity().getContentResolver().openInputStream(uriFromPath);
                                outputStream = new FileOutputStream(file);
                                int read = 0;
                                byte[] bytes = new byte[1024];
                                while ((read = inputStream.read(bytes)) != -1) {
                                    outputStream.write(bytes, 0, read);
                                }
                            } else {
                                // A real path is used in place. filetype ends as the MIME type
                                // resolved from the URI, which the type switch below reads.
                                file = new File(path);
                                filetype = FileUtils.getExtension(path);
                                filetype = FileUtils.getMimeType(context, uriFromPath);
                                filename = file.getName();
                            }

                            uploadedMedia = new Media();
                            uploadedMedia.setName(filename);
                            uploadedMedia.setPath(path);
                            uploadedMedia.setExtension(filetype);
                            uploadedMedia.setFile(file);
                            // Chooses the picture by the MIME type's first part, e.g. "image/png"
                            // gives "image". Images are scaled with 500, from the content URI or
                            // from the file's own thumbnail or decoded file. Videos use FileUtils'
                            // thumbnail or a frame, audio gets the play triangle, and
                            // "application" gets the document icon. Any other type leaves the
                            // thumbnail null.
                            switch (filetype.split("/")[0]) {
                                case "image":
                                    if (path == null) {
                                        thumbnail = uUtilities.getResizedBitmap(MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uriFromPath), 500);
                                    } else {
                                        thumbnail = FileUtils.getThumbnail(getActivity().getApplicationContext(), uriFromPath);
                                        if (thumbnail == null) {
                                            thumbnail = uUtilities.getResizedBitmap(BitmapFactory.decodeFile(path), 500);
                                        } else {
                                            thumbnail = uUtilities.getResizedBitmap(thumbnail, 500);
                                        }
                                    }
                                    break;
                                case "video":
                                    thumbnail = FileUtils.getThumbnail(getActivity().getApplicationContext(), uriFromPath);
                                    if (thumbnail == null) {
                                        thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
                                    }
                                    break;
                                case "audio":
                                    thumbnail = BitmapFactory.decodeResource(context.getResources(), R.drawable.play_video_triangle);
                                    break;
                                case "application":
                                    thumbnail = BitmapFactory.decodeResource(context.getResources(), R.drawable.doc);
                            }
                            uploadedMedia.setThumbnail(thumbnail);
                            mediaView = new ImageView(context);
                            mediaView.setImageBitmap(thumbnail);
                            mediaView.setLayoutParams(new LayoutParams(200 + 100, LayoutParams.MATCH_PARENT));
                            mediaContainer.addView(mediaView);
                            mediaContainer.setVisibility(View.VISIBLE);
                            hasUploadFiles = true;
                        } catch (Exception e) {

                        } finally {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                break;
        }
        // Any attachment shown above gets a swipe handler. Either direction fades it out and drops
        // the pending attachment, so the send button goes back to sending text.
        if (mediaView != null) {
            final ImageView finalMediaView = mediaView;
            mediaView.setOnTouchListener(new OnSwipeTouchListener(context) {
                public void onSwipeRight() {
                    finalMediaView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
                    removeAttachments();
                }

                public void onSwipeLeft() {
                    finalMediaView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
                    removeAttachments();
                }

            });
        }


    }

    /**
     * Reloads the chat only if some row still holds an upload progress bar, which the file send
     * tasks create for their placeholder row and hide but keep when done. The spinner at the top
     * is shown, then the one-to-one or group load runs.
     */
    public void refreshMessageView() {
        boolean refreshConversation = false;
        for (int i = 0; i < listOfMessageViews.size(); i++) {
            if (listOfMessageViews.get(i).getMessageProgressBarWithProgress() != null) {
                refreshConversation = true;
                loading_messages_top.setVisibility(View.VISIBLE);
                loading_messages_top.setAlpha(1f);
                break;
            }
        }
        if (refreshConversation && groupChatId == -1) {
            new getMessages().executeOnExecutor(executor);
        } else if (refreshConversation && groupChatId != -1) {
            new getGroupMessages().executeOnExecutor(executor);
        }
    }

    /**
     * Only queues the download. checkForDownloadingNewFiles starts it, and the row passed as
     * container is the one the result updates.
     */
    public static void addFileToDownload(long relatedFileId, String fileName, String mode, MessageView container) {
        DownloadableFile downloadableFile = new DownloadableFile();
        downloadableFile.setMsgID(relatedFileId);
        downloadableFile.setFileName(fileName);
        downloadableFile.setMode(mode);
        downloadableFile.setContainer(container);
        filesToDownload.add(downloadableFile);
    }

    /**
     * Starts a DownloadFile for each queued entry that has neither preview nor full bytes yet, or
     * only empty arrays for both. Entries that already have a preview are skipped. An entry whose
     * download is still running has no bytes yet, so it is started again by the next call.
     */
    public static void checkForDownloadingNewFiles() {
        int pos;
        for (pos = 0; pos < filesToDownload.size(); pos++) {
            if (filesToDownload.get(pos).getPreviewFileBytes() == null && filesToDownload.get(pos).getFullFileBytes() == null) {
                new DownloadFile(filesToDownload.get(pos)).executeOnExecutor(executor);
            } else if (filesToDownload.get(pos).getPreviewFileBytes().length == 0 && filesToDownload.get(pos).getFullFileBytes().length == 0) {
                new DownloadFile(filesToDownload.get(pos)).executeOnExecutor(executor);
            }
        }
    }

    /**
     * Converts server items into rows. The text is decrypted with aesKey when one is loaded, and
     * the same text goes into sender and receiver content. Both downloaded flags start false, so
     * the adapter shows a spinner until DownloadFile delivers the preview. The related file and
     * its id are set only for items that carry a file.
     */
    private static List<MessageView> customCastMessage(List<ConversationItem> list) {
        MessageView messageView;
        List<MessageView> newList = new ArrayList<MessageView>();
        for (int i = 0; i < list.size(); i++) {
            messageView = new MessageView();
            messageView.setId(list.get(i).getId());
            messageView.setSenderUserName(list.get(i).getSender());
            messageView.setReceiverUserName(list.get(i).getReceiver());
            String content = list.get(i).getSenderContent();
            if (aesKey != null) {
                content = aesKey.decrypt(content);
            }
            messageView.setSenderContent(content);
            messageView.setReceiverContent(content);
            messageView.setReceiverDeleted(list.get(i).isReceiverDeleted());
            messageView.setSeen(list.get(i).isSeen());
            messageView.setSecondsPassed(list.get(i).getSecondsPassed());
            messageView.setSecondsRemaining(list.get(i).getSecondsRemaining());
            messageView.setNewMessage(false);
            messageView.setView(null);
            messageView.setDownloadedPreviewMedia(false);
            messageView.setDownloadedFullMedia(false);
            if (list.get(i).getRelatedFile() != null) {
                messageView.setRelatedFile(list.get(i).getRelatedFile());
                messageView.setRelatedFileId(list.get(i).getRelatedFile().getId());
            }
            newList.add(messageView);
        }
        return newList;
    }

    /**
     * Group variant of the conversion. The related file id is copied for every message, and the
     * sender's user and contact ids are kept for calls and profile taps from the row menu. Group
     * messages carry no seen flag.
     */
    private static List<MessageView> customCastGroupMessage(List<GroupMessage> list) {
        MessageView messageView;
        List<MessageView> newList = new ArrayList<MessageView>();
        for (int i = 0; i < list.size(); i++) {
            messageView = new MessageView();
            messageView.setId(list.get(i).getId());
            messageView.setSenderUserName(list.get(i).getSenderUserName());
            String content = list.get(i).getContent();
            if (aesKey != null) {
                content = aesKey.decrypt(content);
            }
            messageView.setReceiverContent(content);
            messageView.setSenderContent(content);
            messageView.setUserId(list.get(i).getUserId());
            messageView.setContactId(list.get(i).getContactId());
            messageView.setRelatedFileId(list.get(i).getRelatedFileId());
            messageView.setRelatedFile(list.get(i).getRelatedFile());
            messageView.setSecondsPassed(list.get(i).getSecondsPassed());
            messageView.setSecondsRemaining(list.get(i).getSecondsRemaining());
            messageView.setView(null);
            messageView.setNewMessage(false);
            messageView.setDownloadedFullMedia(false);
            messageView.setDownloadedPreviewMedia(false);
            newList.add(messageView);
        }
        return newList;
    }

    /**
     * The four choices map to 30, 60, 120 and 300 seconds, and a choice is stored as soon as it is
     * tapped. "Set & Send" presses the send button, so the message takes the same path as a normal
     * send and the send task reads timerSet. An unchosen timer or blank text only shows a toast,
     * and Cancel clears the choice.
     */
    private void timerDialogView() {
        final String[] items = {"30 sec", "1 min", "2 min", "5 min"};
        // create dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Set Timer");
        // add a list
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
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
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (timerSet != -1) {
                    if (textMessage.getText().toString().trim().length() != 0) {
                        sendMessage.performClick();
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), "Cannot send empty message.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    timerSet = -1;
                    Toast.makeText(getActivity().getApplicationContext(), "You cannot set an empty timer.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                timerSet = -1;
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The four choices open the file chooser (6384), photo capture (1), video capture (2) or the
     * audio recorder (3). onActivityResult handles each request code.
     */
    private void attachDialogView() {
        final String[] items = {"Media", "Take Picture", "Record Video", "Record Audio"};
        // create dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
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
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The camera writes to the fixed temp file "image.jpg", and case 1 of onActivityResult reads
     * that same file back. Each new photo replaces the previous one.
     */
    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(uFileUtilities.getTempFile(getActivity().getApplicationContext(), "image.jpg")));
        startActivityForResult(intent, 1);
    }

    /**
     * Same arrangement as the photo: the recording goes to the fixed temp file "video.mp4", which
     * case 2 reads back.
     */
    private void takeVideo() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(uFileUtilities.getTempFile(getActivity().getApplicationContext(), "video.mp4")));
        startActivityForResult(intent, 2);
    }

    /**
     * Opens the app's recorder only if it resolves. The target is passed as a plain path string
     * under EXTRA_OUTPUT, and case 3 reads the same temp file afterwards.
     */
    private void registerAudio() {
        Log.e(TAG, "registerAudio");
        Intent intent = new Intent(context, AudioRecorderActivity.class);
        if (isAvailable(context, intent)) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(uFileUtilities.getTempFile(getActivity().getApplicationContext(), "audio.aac")).getPath());
            startActivityForResult(intent, 3);
        } else {
            Toast.makeText(context, "There is no app to record audio on this device.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when at least one activity matches the intent with MATCH_DEFAULT_ONLY.
     */
    public static boolean isAvailable(Context ctx, Intent intent) {
        final PackageManager mgr = ctx.getPackageManager();
        List<ResolveInfo> list = mgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public static class MessageReceivedBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(SendMessageAction)) {

            }
        }
    }

    /**
     * Fetches the user's plan usage for SMS chats. The counters are stored only when the HTTP
     * call, the response code 200 and the plan response's own error code 0 all succeed; anything
     * else keeps the old values.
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
            response = api.get("/plans/" + uUtilities.getUsername() + "/plan/usage", null, GetPlanUsageResponse.class);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (response.getErrorCode() == 0 && response.getResponseCode() == 200) {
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
     * Syncs the chat keys now (SyncKeysService.syncKeys) for a group send made before the group's key
     * has reached this phone (a group message carries no key of its own); returns the group's key.
     */
    private static AesUtils.AesKey syncedGroupKey() {
        SyncKeysService.syncKeys(uUtilities.getUsername());
        SecurityKey key = SecurityHelper.findSecurityKeyByGroupId(groupChatId);
        // Wraps the stored key string in a new AesKey. If the sync brought no key for this group,
        // null is returned.
        return key == null ? null : new AesUtils().new AesKey(key.getKey());
    }

    /**
     * Sends a group text. onPreExecute inserts a local placeholder row (id −1) at index 0, which
     * the reversed adapter shows at the bottom, rebuilds the adapter and clears the field. The
     * background step encrypts with the group key and posts. A success reloads the group messages,
     * which replace the placeholder, and server error codes 1 to 8 become toasts.
     */
    private class SendMessageToGroupChat extends AsyncTask<Long, Void, Long> {
        ClearRestAPI api;
        SendMessageToGroupResponse responseMessage;
        NewGroupMessage messagetobesend;
        ClearHttpResponse clearHttpResponse;
        String msg;

        protected void onPreExecute() {
            super.onPreExecute();
            msg = textMessage.getText().toString();
            MessageView newMessage = new MessageView();
            newMessage.setId(-1);
            newMessage.setSenderUserName(uUtilities.getUsername());
            newMessage.setReceiverUserName(participant);
            newMessage.setSenderContent(msg);
            newMessage.setReceiverContent(msg);
            listOfMessageViews.add(0, newMessage);
            chatlistadapter = new ChatListAdapter(context);
            chatList.setAdapter(chatlistadapter);
            chatlistadapter.notifyDataSetChanged();
            // Scrolls to the last row, the newest message, so the placeholder is visible.
            chatList.setSelection(chatList.getCount() - 1);
            textMessage.setText("");
            api = new ClearRestAPI();
        }

        @Override
        protected Long doInBackground(Long... groupChatId) {
            // Group messages are encrypted with the group key loaded by getGroupMessages. No key
            // is generated on this path: one that has not reached this phone yet is synced first.
            if (aesKey == null) aesKey = syncedGroupKey();
            String encryptedMsg = aesKey.encrypt(msg);
            messagetobesend = new NewGroupMessage();
            messagetobesend.setSenderUserName(uUtilities.getUsername());
            messagetobesend.setContent(encryptedMsg);
            messagetobesend.setDeleteAfterSeconds(timerSet);

            // With every file argument null, postMessageWithFile posts the text message alone,
            // with no file or thumbnail.
            clearHttpResponse = api.postMessageWithFile("/groups/" + groupChatId[0] + "/messages", messagetobesend,
                    null, null, null, null, null);
            return groupChatId[0];
        }

        @Override
        protected void onPostExecute(Long result) {
            // The transport must succeed (error code 0, HTTP 200) before the group response's own
            // error code is read. A transport failure shows nothing and leaves the placeholder
            // until the next reload.
            if (clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode() == 200) {
                responseMessage = (SendMessageToGroupResponse) clearHttpResponse.getContent();
                switch (responseMessage.getErrorCode()) {
                    case 0:
                        new getGroupMessages().executeOnExecutor(executor);
                        break;
                    case 1:
                        Toast.makeText(getActivity().getApplicationContext(), "There was an error while sending the message. You are not part of this group.",
                                Toast.LENGTH_LONG).show();
                        break;
                    case 2:

                        Toast.makeText(getActivity().getApplicationContext(), "There was an error while sending the message. The file name is invalid.",
                                Toast.LENGTH_LONG).show();
                        break;
                    case 3:

                        Toast.makeText(getActivity().getApplicationContext(), "There was an error while sending the message. The file name is invalid.",
                                Toast.LENGTH_LONG).show();
                        break;
                    case 4:

                        Toast.makeText(getActivity().getApplicationContext(), "There was an error while sending the message. The thumbnail name is invalid.",
                                Toast.LENGTH_LONG).show();
                        break;
                    case 5:

                        Toast.makeText(getActivity().getApplicationContext(), "There was an error while sending the message. The thumbnail name is invalid.",
                                Toast.LENGTH_LONG).show();
                        break;
                    case 6:

                        Toast.makeText(getActivity().getApplicationContext(), "There was an error while sending the message. The thumbnail is not an image type.",
                                Toast.LENGTH_LONG).show();
                        break;
                    case 7:

                        Toast.makeText(getActivity().getApplicationContext(), "There was an error while sending the message. The file cannot be saved.",
                                Toast.LENGTH_LONG).show();
                        break;
                    case 8:
                        Toast.makeText(getActivity().getApplicationContext(),
                                "There was an error while sending the message. Please try again.",
                                Toast.LENGTH_LONG).show();
                }
            }
            // Resets the timer whatever the outcome, so the next message is not sent with this
            // one's self-destruct time.
            timerSet = -1;
            super.onPostExecute(result);
        }
    }

    /**
     * Sends a group message with the pending attachment. The constructor runs when the task is
     * created from the click, reads the text before onPreExecute clears it, and builds a
     * placeholder row with the local thumbnail, the file-type overlay and a blue horizontal
     * progress bar that is handed to the upload call. When the upload ends the bar is hidden, and
     * a success makes refreshMessageView reload the group.
     */
    public class sendFileMessageToGroupChat extends AsyncTask<Void, String, String> {
        ClearRestAPI api;
        public Media media;
        NewGroupMessage messagetobesend;
        ClearHttpResponse clearHttpResponse;
        String msg;
        MessageView newMessage;

        public sendFileMessageToGroupChat(Media medias, long groupChatId) {
            media = medias;
            msg = textMessage.getText().toString();
            newMessage = new MessageView();

            messagetobesend = new NewGroupMessage();
            messagetobesend.setSenderUserName(uUtilities.getUsername());
            // The plaintext set here is replaced by the encrypted text in doInBackground, before
            // anything is posted.
            messagetobesend.setContent(msg);
            messagetobesend.setDeleteAfterSeconds(timerSet);

            newMessage.setId(-1);
            newMessage.setNewMessage(true);
            newMessage.setView(null);
            newMessage.setSenderUserName(uUtilities.getUsername());
            newMessage.setReceiverUserName(participant);
            newMessage.setSenderContent(msg);
            newMessage.setReceiverContent(msg);
            newMessage.setThumbnailBitmap(uUtilities.getResizedBitmap(media.getThumbnail(), 500));
            newMessage.setOverThumbnailBitmap(uFileUtilities.getFileTypeThumbnail(media.getFile(), context));
            newMessage.setDownloadedPreviewMedia(true);
            newMessage.setMessageProgressBarWithProgress(new ProgressBar(getActivity().getApplicationContext(), null, android.R.attr.progressBarStyleHorizontal));
            newMessage.getMessageProgressBarWithProgress().getProgressDrawable().setColorFilter(Color.BLUE, android.graphics.PorterDuff.Mode.SRC_IN);
            RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            progressParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            newMessage.getMessageProgressBarWithProgress().setLayoutParams(progressParams);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Inserts the placeholder at index 0 and clears the pending attachment. From here on
            // the send button sends text again.
            listOfMessageViews.add(0, newMessage);
            chatlistadapter = new ChatListAdapter(context);
            chatList.setAdapter(chatlistadapter);
            chatlistadapter.notifyDataSetChanged();
            chatList.setSelection(chatList.getMaxScrollAmount());
            textMessage.setText("");
            removeAttachments();
            api = new ClearRestAPI();
        }

        @SuppressWarnings("deprecation")
        @Override
        protected String doInBackground(Void... params) {
            // Same key rule as a group text: a missing key is synced, never generated.
            if (aesKey == null) aesKey = syncedGroupKey();
            String encryptedMsg = aesKey.encrypt(msg);
            messagetobesend.setContent(encryptedMsg);
            // The thumbnail is scaled with 500 and uploaded as bytes next to the file, together
            // with the name and MIME type.
            byte[] thumbnail = uUtilities.convertBitmapToByteArray(uUtilities.getResizedBitmap(media.getThumbnail(), 500));
            clearHttpResponse = api.postMessageWithFile("/groups/" + groupChatId + "/messages", messagetobesend,
                    media.getFile(), thumbnail, media.getName(), media.getExtension(), newMessage.getMessageProgressBarWithProgress());

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (newMessage != null && newMessage.getMessageProgressBarWithProgress() != null) {
                newMessage.getMessageProgressBarWithProgress().setVisibility(View.GONE);
            }
            if (clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode() == 200) {
                refreshMessageView();
            }
            timerSet = -1;
        }
    }

    /**
     * Loads the next older page of a one-to-one chat. If another older-page load is running, every
     * phase does nothing. Otherwise the page number goes up before the request, e.g. from 1 to 2
     * after the first load. On success the older rows are appended at the end of the list and
     * their previews queued. Whatever the result, the list's offset and padding and the spinner
     * are reset and the guard cleared.
     */
    private class getNextMessages extends AsyncTask<Void, Void, String> {

        ClearRestAPI api;
        ClearHttpResponse clearHttpResponse;
        boolean another_thread_is_running;

        @Override
        protected void onPreExecute() {
            another_thread_is_running = false;
            if (!isLoadingNextTopMessages) {
                isLoadingNextTopMessages = true;
                pageNumber++;
                api = new ClearRestAPI();
            } else {
                another_thread_is_running = true;
            }

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            if (!another_thread_is_running)
                clearHttpResponse = api.get("/messages/conversation?first=" + uUtilities.getUsername()
                                + "&second=" + participant + "&page=" + pageNumber,
                        null, GetConversationResponse.class);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (!another_thread_is_running) {
                if (clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode() == 200) {
                    List<ConversationItem> nextListOfMessages = new ArrayList<ConversationItem>();
                    GetConversationResponse response = (GetConversationResponse) clearHttpResponse.getContent();
                    // Each page also refreshes contactId from the response.
                    contactId = response.getContactId();
                    nextListOfMessages.addAll(response.getItems());
                    if (nextListOfMessages.size() > 0) {
                        List<MessageView> NextListOfMessageView = customCastMessage(nextListOfMessages);
                        if (NextListOfMessageView != null) {
                            if (NextListOfMessageView.size() > 0) {
                                listOfMessageViews.addAll(NextListOfMessageView);
                                // Walks only the rows just appended. With 20 rows held and 10
                                // added, that is indexes 20 to 29.
                                for (int pos = listOfMessageViews.size() - NextListOfMessageView.size(); pos < listOfMessageViews.size(); pos++) {
                                    if (listOfMessageViews.get(pos).getRelatedFileId() != 0) {
                                        addFileToDownload(listOfMessageViews.get(pos).getRelatedFileId(),
                                                listOfMessageViews.get(pos).getRelatedFile().getName(), "preview", listOfMessageViews.get(pos));
                                    }
                                }
                                checkForDownloadingNewFiles();
                                chatlistadapter.notifyDataSetChanged();
                                // The appended rows are drawn above the old ones, so selecting
                                // position n, where n is the number added, keeps in view the row
                                // that was at the top before the load, e.g. 10 new rows gives
                                // position 10.
                                chatList.setSelection(nextListOfMessages.size());
                            }
                        }
                    }
                    super.onPostExecute(result);
                }
                chatList.setPadding(0, 0, 0, 0);
                chatList.animate().translationY(
                        0f
                );
                loading_messages_top.animate().alpha(0f);
                isLoadingNextTopMessages = false;
            }
        }
    }

    /**
     * Group variant of the older-page load. It uses the same guard, page counter and spinner
     * handling, but reads the group messages URL and converts with customCastGroupMessage.
     */
    private class getNextGroupMessages extends AsyncTask<Void, Void, String> {

        ClearRestAPI api;
        ClearHttpResponse clearHttpResponse;
        boolean another_thread_is_running;

        @Override
        protected void onPreExecute() {
            another_thread_is_running = false;
            if (!isLoadingNextTopMessages) {
                isLoadingNextTopMessages = true;
                pageNumber++;
                api = new ClearRestAPI();
            } else {
                another_thread_is_running = true;
            }

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            if (!another_thread_is_running)
                clearHttpResponse = api.get("/groups/" + groupChatId + "/messages/" + uUtilities.getUsername() + "?page=" + pageNumber, null, GetGroupConversationResponse.class);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (!another_thread_is_running) {
                if (clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode() == 200) {
                    List<GroupMessage> nextListOfGroupMessages = new ArrayList<GroupMessage>();
                    GetGroupConversationResponse response = (GetGroupConversationResponse) clearHttpResponse.getContent();
                    nextListOfGroupMessages.addAll(response.getMessages());
                    if (nextListOfGroupMessages.size() > 0) {
                        List<MessageView> NextListOfMessageView = customCastGroupMessage(nextListOfGroupMessages);
                        if (NextListOfMessageView != null) {
                            if (NextListOfMessageView.size() > 0) {
                                listOfMessageViews.addAll(NextListOfMessageView);
                                for (int pos = listOfMessageViews.size() - NextListOfMessageView.size(); pos < listOfMessageViews.size(); pos++) {
                                    if (listOfMessageViews.get(pos).getRelatedFileId() != 0) {
                                        addFileToDownload(listOfMessageViews.get(pos).getRelatedFileId(),
                                                listOfMessageViews.get(pos).getRelatedFile().getName(), "preview", listOfMessageViews.get(pos));
                                    }
                                }
                                checkForDownloadingNewFiles();
                                chatlistadapter.notifyDataSetChanged();
                                chatList.setSelection(nextListOfGroupMessages.size());
                            }
                        }
                    }
                    super.onPostExecute(result);
                }
                chatList.setPadding(0, 0, 0, 0);
                chatList.animate().translationY(
                        0f
                );
                loading_messages_top.animate().alpha(0f);
                isLoadingNextTopMessages = false;
            }
        }
    }

    /**
     * Loads the first page of a one-to-one chat and replaces every row. onPreExecute resets the
     * page to 1, so the request normally adds "&seen=true". The response sets the conversation's
     * key, contactId and userId. Hidden items are filtered out, the rows are rebuilt, and previews
     * are reused or queued. If anything in that processing throws, the lists are reset and another
     * load is started at once, for as long as it keeps failing.
     */
    public static class getMessages extends AsyncTask<Void, Void, String> {

        ClearRestAPI api;
        ClearHttpResponse clearHttpResponse;
        boolean another_thread_is_running;

        @Override
        protected void onPreExecute() {
            another_thread_is_running = false;
            if (!isLoadingMessages) {
                isLoadingMessages = true;
                api = new ClearRestAPI();
                pageNumber = 1;
            } else {
                another_thread_is_running = true;
            }

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            if (!another_thread_is_running) {
                if (pageNumber == 1) {
                    clearHttpResponse = api.get("/messages/conversation?first=" + uUtilities.getUsername()
                                    + "&second=" + participant + "&page=" + pageNumber + "&seen=true",
                            null, GetConversationResponse.class);
                } else {
                    clearHttpResponse = api.get("/messages/conversation?first=" + uUtilities.getUsername()
                                    + "&second=" + participant + "&page=" + pageNumber,
                            null, GetConversationResponse.class);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e("response", result + "null");
            if (!another_thread_is_running) {
                if (clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode() == 200) {

                    try {
                        GetConversationResponse response = (GetConversationResponse) clearHttpResponse.getContent();
                        // A conversation id of 0 means no conversation exists yet. The next send
                        // then generates a key and stores it under the id returned by the server.
                        newConversation = response.getConversationId() == 0;
                        aesKey = null;
                        if (!newConversation) {
                            long convId = response.getConversationId();
                            // Otherwise the key stored locally for this conversation id is loaded.
                            // If none is stored, aesKey stays null and the texts show as received.
                            SecurityKey key = SecurityHelper.findSecurityKeyByConversationId(convId);
                            if (key != null) {
                                Log.d(TAG, " >>>> key found for conv id = " + convId);
                                aesKey = (new AesUtils()).new AesKey(key.getKey());
                            }
                        }
                        contactId = response.getContactId();
                        userId = String.valueOf(response.getUserId());
                        listOFMessage = response.getItems();
                        if (listOFMessage != null) {
                            // Keeps an item only if the user sent it or the receiver has not
                            // deleted it, and its item type is not 2. Otherwise it is removed
                            // without advancing i. Example: [mine, theirs receiver-deleted, mine
                            // of type 2] keeps only the first item, since removing the second
                            // moves the third to index 1, where it is removed too.
                            for (int i = 0, j = listOFMessage.size(); i < j; ) {
                                if (listOFMessage.get(i).getSender().equals(uUtilities.getUsername()) || listOFMessage.get(i).isReceiverDeleted() != true) {
                                    if (listOFMessage.get(i).getItemType() != 2) {
                                        i++;
                                        continue;
                                    }
                                }
                                listOFMessage.remove(i);
                                j = listOFMessage.size();
                            }
                            // The static list is replaced, not refilled. The adapter reads the
                            // static field on every call, so a notify is enough to show the new
                            // list.
                            listOfMessageViews = customCastMessage(listOFMessage);
                            chatList.setSelection(Math.abs(chatList.getMaxScrollAmount()));
                            chatlistadapter.notifyDataSetChanged();
                            for (int pos = 0; pos < listOfMessageViews.size(); pos++) {
                                boolean exists = false;
                                if (listOfMessageViews.get(pos).getRelatedFileId() != 0) {
                                    // Reuses a preview already fetched for the same related file
                                    // id instead of queueing another download. Only messages with
                                    // no match (or whose preview has not arrived yet) are added below.
                                    for (DownloadableFile downloadableFile : filesToDownload) {
                                        if (downloadableFile.getContainer().getRelatedFileId() == listOfMessageViews.get(pos).getRelatedFileId() && downloadableFile.getPreviewFileBytes() != null) {
                                            listOfMessageViews.get(pos).setDownloadedPreviewMedia(true);
                                            listOfMessageViews.get(pos).setDownloadedFile(downloadableFile);
                                            listOfMessageViews.get(pos).setThumbnailBitmap(BitmapFactory.decodeByteArray(downloadableFile.getPreviewFileBytes(), 0, downloadableFile.getPreviewFileBytes().length));
                                            exists = true;
                                            break;
                                        }
                                    }
                                    if (!exists)
                                        addFileToDownload(listOfMessageViews.get(pos).getRelatedFileId(),
                                                listOfMessageViews.get(pos).getRelatedFile().getName(), "preview", listOfMessageViews.get(pos));
                                }
                            }
                            checkForDownloadingNewFiles();
                        }
                    } catch (Exception e) {
                        // The lists are replaced with empty ones and a fresh adapter is installed,
                        // so the rows that failed are not shown while the retry runs.
                        listOFMessage = new ArrayList<ConversationItem>();
                        listOfMessageViews = new ArrayList<MessageView>();
                        isLoadingMessages = false; // this load is over: the retry below runs
                        new getMessages().executeOnExecutor(executor);
                        chatlistadapter = new ChatListAdapter(context);
                        chatList.setAdapter(chatlistadapter);
                        e.printStackTrace();
                        Log.e("Clear Chat", "Exception on getMessages e = " + e.toString());
                    }
                }
                // Cleared after any outcome, including a failed HTTP call, so the next load can
                // run.
                isLoadingMessages = false;
                loading_messages_top.animate().alpha(0f);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Loads the first page of a group chat. Unlike the one-to-one load, it throws away the
     * download queue and all fetched previews and queues every file message again. The group key
     * is loaded, each message with time left is scheduled for removal, and the adapter is rebuilt.
     * A processing failure resets the lists and starts another load at once.
     */
    public static class getGroupMessages extends AsyncTask<Void, Void, String> {

        ClearRestAPI api;
        boolean another_thread_is_running;
        ClearHttpResponse clearHttpResponse;


        @Override
        protected void onPreExecute() {
            another_thread_is_running = false;
            if (!isLoadingMessages) {
                isLoadingMessages = true;
                api = new ClearRestAPI();
                pageNumber = 1;
            } else {
                another_thread_is_running = true;
            }

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            if (!another_thread_is_running) {
                if (pageNumber == 1) {
                    clearHttpResponse = api.get("/groups/" + groupChatId + "/messages/" + uUtilities.getUsername() + "?page=" + pageNumber + "&seen=true", null, GetGroupConversationResponse.class);
                } else {
                    clearHttpResponse = api.get("/groups/" + groupChatId + "/messages/" + uUtilities.getUsername() + "?page=" + pageNumber, null, GetGroupConversationResponse.class);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (!another_thread_is_running) {
                if (clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode() == 200) {
                    try {
                        // A new queue rather than a cleared one. Running DownloadFile tasks keep
                        // their own entries and still update their rows.
                        filesToDownload = new ArrayList<DownloadableFile>();
                        listOfGroupMessage = ((GetGroupConversationResponse) clearHttpResponse.getContent()).getMessages();

                        // key used for decrypting the group messages
                        SecurityKey key = SecurityHelper.findSecurityKeyByGroupId(groupChatId);
                        aesKey = null;
                        if (key != null) {
                            aesKey = (new AesUtils()).new AesKey(key.getKey());
                        }

                        for (int i = 0, j = listOfGroupMessage.size(); i < j; i++) {
                            // Each group message with time left is scheduled for removal after
                            // secondsRemaining × 1000 ms, e.g. 30 s gives 30000 ms. The message
                            // itself is captured, so an earlier removal or a reload can't shift it.
                            if (listOfGroupMessage.get(i).getSecondsRemaining() > 0) {
                                final GroupMessage messageToBeDeleted = listOfGroupMessage.get(i);
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        // The runnable reads the static list when it fires. After
                                        // a reload that list holds new objects, so remove finds
                                        // nothing and returns false, and the rows are left alone.
                                        if (listOfGroupMessage.remove(messageToBeDeleted)) {
                                            listOfMessageViews = customCastGroupMessage(listOfGroupMessage);
                                            chatlistadapter.notifyDataSetChanged();
                                        }
                                    }
                                }, listOfGroupMessage.get(i).getSecondsRemaining() * 1000);
                            }
                        }

                        listOfMessageViews = customCastGroupMessage(listOfGroupMessage);
                        chatlistadapter = new ChatListAdapter(context);
                        chatList.setAdapter(chatlistadapter);
                        chatList.setSelection(Math.abs(chatList.getMaxScrollAmount()));
                        for (int pos = 0; pos < listOfMessageViews.size(); pos++) {
                            if (listOfMessageViews.get(pos).getRelatedFileId() != 0) {
                                // Group previews are queued with an empty file name, because
                                // DownloadFile gives each group download its own time-based name.
                                addFileToDownload(listOfMessageViews.get(pos).getRelatedFileId(),
                                        "", "preview", listOfMessageViews.get(pos));
                            }
                        }
                        checkForDownloadingNewFiles();

                    } catch (Exception e) {
                        listOfGroupMessage = new ArrayList<GroupMessage>();
                        listOfMessageViews = new ArrayList<MessageView>();
                        isLoadingMessages = false; // this load is over: the retry below runs
                        new getGroupMessages().executeOnExecutor(executor);
                        chatlistadapter = new ChatListAdapter(context);
                        chatList.setAdapter(chatlistadapter);
                        chatlistadapter.notifyDataSetChanged();
                    }
                }
                isLoadingMessages = false;
                loading_messages_top.animate().alpha(0f);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Fetches the group's participants and shows them in the drop-down. A profile picture is
     * requested for every participant, the user included, and the user is then removed from the
     * list. The title becomes "you and N others", e.g. 4 participants including the user give "you
     * and 3 others". A missing body or a non-zero error code shows "This group has no
     * participants."
     */
    private class GetListOfParticipants extends AsyncTask<String, Void, String> {
        ClearHttpResponse clearHttpResponse;
        ClearRestAPI api;
        GetParticipantsResponse groupParticipants;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            api = new ClearRestAPI();
        }

        @Override
        protected String doInBackground(String... params) {
            clearHttpResponse = api.get("/groups/" + groupChatId + "/" + uUtilities.getUsername() + "/participants", null, GetParticipantsResponse.class);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode() == 200) {
                groupParticipants = (GetParticipantsResponse) clearHttpResponse.getContent();
                Log.e("GROUP Participants", new Gson().toJson(clearHttpResponse.getContent()));
                if (groupParticipants != null) {
                    if (groupParticipants.getErrorCode() == 0) {
                        // Replaces the list built earlier, including the two local entries of a
                        // one-to-one setup, with the server's list.
                        listOfParticipants = groupParticipants.getParticipants(); // list of all participants
                        for (int i = 0; i < listOfParticipants.size(); i++) {
                            new getProfilePictureRequest().executeOnExecutor(executor, listOfParticipants.get(i).getUserName(), "inbox");
                            // The current user is removed from the participant list, so the count
                            // shown covers the others only. The loop goes on with the next one.
                            if (listOfParticipants.get(i).getUserName().equals(uUtilities.getUsername())) {
                                listOfParticipants.remove(i);
                                // Removing the user shifts the next participant into index i, and
                                // the decrement makes the loop check that index again.
                                i--;
                            }
                        }
                        GroupParticipantsListAdapter groupParticipantsListAdapter = new GroupParticipantsListAdapter(context);
                        list_of_participants.setAdapter(groupParticipantsListAdapter);
                        participantNameTV.setText("you and " + listOfParticipants.size() + " others");
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), "This group has no participants.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), "This group has no participants.", Toast.LENGTH_LONG).show();
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Lists the group participants in reverse order, the last list entry first. For a member with
     * a username it shows first and last name. Otherwise it shows first and last name if either is
     * non-empty, else the phone number. Each row's delete icon asks the server to remove that
     * participant, and tapping a row with a contact id other than −1 opens that contact's profile.
     */
    public class GroupParticipantsListAdapter extends BaseAdapter {

        Context context;

        public GroupParticipantsListAdapter(Context cntx) {
            context = cntx;
            // Field initializers run before the constructor body, so the null initializer declared
            // further down does not overwrite the inflater set here.
            inflater = (LayoutInflater) cntx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return listOfParticipants.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private LayoutInflater inflater = null;

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View vi;
            GroupChatViewHolder holder = null;
            // getCount() − position, with 1 subtracted at each use. With 3 participants, position
            // 0 shows index 2 and position 2 shows index 0.
            int reversedPosition = getCount() - position;

            if (convertView == null) {
                vi = inflater.inflate(R.layout.chat_users_list_item, null);
                holder = new GroupChatViewHolder();
                holder.userName = (TextView) vi.findViewById(R.id.UserName);
                holder.deleteButton = (ImageView) vi.findViewById(R.id.delete_button);
                vi.setTag(holder);
            } else {
                vi = convertView;
                holder = (GroupChatViewHolder) vi.getTag();
            }

            String participantName;
            if (!listOfParticipants.get(reversedPosition - 1).getUserName().equals("")) {

                holder.userName.setText(listOfParticipants.get(reversedPosition - 1).getFirstName() + " " + listOfParticipants.get(reversedPosition - 1).getLastName());

            } else {
                String firstName = listOfParticipants.get(reversedPosition - 1).getFirstName();
                String lastName = listOfParticipants.get(reversedPosition - 1).getLastName();
                String phoneNumber = listOfParticipants.get(reversedPosition - 1).getPhoneNumber();

                //show first and last name if they are not empty
                if ((firstName != null && !firstName.isEmpty()) || (lastName != null && !lastName.isEmpty())) {
                    participantName = firstName + " " + lastName;
                } else {
                    participantName = phoneNumber;
                }
                holder.userName.setText(participantName);

            }
            holder.deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    new removeParticipantFromGroup().executeOnExecutor(executor, listOfParticipants.get(reversedPosition - 1).getId());
                }
            });
            vi.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (listOfParticipants.get(reversedPosition - 1).getContactId() != -1) {
                        Intent intent = new Intent(context, ProfileActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ProfileActivity.currentContact = new Contact();
                        ProfileActivity.currentContact.setId(listOfParticipants.get(reversedPosition - 1).getContactId());
                        context.startActivity(intent);
                    }
                }
            });
            return vi;
        }
    }

    /**
     * Draws listOfMessageViews in reverse, so index 0, the newest message, is the last row. There
     * are two view types, the user's own messages and everyone else's, so recycled rows always
     * have the matching layout. A single shared holder field is rebound on each getView, and each
     * listener captures the data index as a final copy. Rows show name, text, time, an optional
     * media preview with spinner or progress bar, a self-destruct countdown and a menu for delete,
     * message and call.
     */
    public static class ChatListAdapter extends BaseAdapter {

        Context context;
        int sizeofmessages;
        String username;
        ChatViewHolder holder;
        final int CurrentUserMessage = 0;
        final int ParticipantUserMessage = 1;

        public ChatListAdapter(Context cntx) {
            context = cntx;
            inflater = (LayoutInflater) cntx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (listOfMessageViews == null)
                listOfMessageViews = new ArrayList<MessageView>();
            // A snapshot of the list size when the adapter is built. The count the list view uses
            // comes from getCount.
            sizeofmessages = listOfMessageViews.size();
            username = uUtilities.getUsername();
        }

        @Override
        public int getCount() {
            return listOfMessageViews.size();
        }

        @Override
        public int getItemViewType(int position) {
            int viewType;
            // The view type must come from the same reversed index that getView draws, or a
            // recycled row could get the wrong layout.
            if (IsSentByCurrentUser(reversePosition(position))) {
                viewType = CurrentUserMessage;
            } else {
                viewType = ParticipantUserMessage;
            }

            return viewType;
        }

        boolean IsSentByCurrentUser(int position) {

            return listOfMessageViews.get(position).getSenderUserName().equals(username);
        }

        @Override
        public int getViewTypeCount() {
            // Two types: CurrentUserMessage (0) and ParticipantUserMessage (1).
            return 2;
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
         * Maps a list view position to a data index, e.g. with 5 rows position 0 gives index 4 and
         * position 4 gives index 0.
         */
        int reversePosition(int pos, int Count) {
            return Count - 1 - pos;
        }

        int reversePosition(int pos) {
            return getCount() - 1 - pos;
        }

        private LayoutInflater inflater = null;

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            View vi = null;

            if (listOfMessageViews.size() > 0) {

                final int reversedPosition = reversePosition(pos);

                if (convertView == null) {
                    int type = getItemViewType(pos);

                    if (type == CurrentUserMessage) {
                        vi = inflater.inflate(R.layout.user_message_chat_item, null);
                    } else {
                        vi = inflater.inflate(R.layout.participant_message_chat_item, null);
                    }

                    holder = new ChatViewHolder();
                    holder.SenderPhoto = (ImageView) vi.findViewById(R.id.users_chat_item_Image);
                    holder.media = (RelativeLayout) vi.findViewById(R.id.msg_media);
                    holder.optionOpener = (RelativeLayout) vi.findViewById(R.id.threeDotsContainer);
                    holder.msg_thumbnail = (ImageView) vi.findViewById(R.id.msg_thumbnail);
                    holder.msg_overthumbnail = (ImageView) vi.findViewById(R.id.msg_overthumbnail);
                    holder.MsgProgressBar_NoProgress = (ProgressBar) vi.findViewById(R.id.msg_progressbar);
                    holder.messageMenu = (LinearLayout) vi.findViewById(R.id.edit_components_container);
                    holder.cancelMenuBtn = (RelativeLayout) vi.findViewById(R.id.user_message_chat_item_options_cancel_container);
                    holder.deleteMenuBtn = (RelativeLayout) vi.findViewById(R.id.user_message_chat_item_options_delete_container);
                    holder.messageMenuBtn = (RelativeLayout) vi.findViewById(R.id.user_message_chat_item_options_message_container);
                    holder.callMenuBtn = (RelativeLayout) vi.findViewById(R.id.user_message_chat_item_options_call_container);
                    holder.userFirstNameLastName = (TextView) vi.findViewById(R.id.chat_item_sender_name);
                    holder.userMessagecontent = (TextView) vi.findViewById(R.id.chat_item_content);
                    holder.userMessageTimeSend = (TextView) vi.findViewById(R.id.chat_item_send_time);
                    holder.chatItemTimer = (TextView) vi.findViewById(R.id.chat_item_timer);
                    vi.setTag(holder);
                } else {
                    vi = convertView;
                    holder = (ChatViewHolder) vi.getTag();
                }
                // Drops the listeners a recycled row still has from the message it showed before,
                // and closes its menu. The tags record which data index the row now shows.
                holder.cancelMenuBtn.setOnClickListener(null);
                if (holder.messageMenuBtn != null) {
                    holder.messageMenuBtn.setOnClickListener(null);
                    if (groupChatId != -1) holder.messageMenuBtn.setVisibility(View.VISIBLE);
                }
                if (holder.callMenuBtn != null) holder.callMenuBtn.setOnClickListener(null);
                holder.optionOpener.setOnClickListener(null);
                holder.messageMenu.setVisibility(View.GONE);
                holder.messageMenu.setTag(reversedPosition);
                holder.optionOpener.setTag(reversedPosition);

                // Deletes the message under this row by its server id. Without internet it warns
                // but still tries. The one-to-one and group delete tasks both reload their
                // messages afterwards; the group one only when the server reports success.
                holder.deleteMenuBtn.setOnClickListener(new OnClickListener() {
                    final int pos = reversedPosition;

                    @Override
                    public void onClick(View arg0) {
                        if (!uUtilities.isInternetAvailable()) {
                            Toast.makeText(thisActivity, "Please check your internet connection", Toast.LENGTH_SHORT).show();
                        }
                        try {
                            if (groupChatId == -1)
                                new deleteMessageAsync().executeOnExecutor(
                                        executor, Long.toString(listOfMessageViews.get(pos).getId())
                                );
                            else
                                new deleteGroupMessageAsync().executeOnExecutor(executor, Long.toString(listOfMessageViews.get(pos).getId()));
                        } catch (Exception e) {
                            Log.e(TAG, "Error deleting message ", e);
                        }
                    }
                });

                // "Message" in a group menu switches the screen to a one-to-one chat with the
                // sender. It rewrites the activity's intent extras and recreates the activity, so
                // onActivityCreated reads the new extras.
                if (holder.messageMenuBtn != null && groupChatId != -1) {
                    holder.messageMenuBtn.setOnClickListener(new OnClickListener() {
                        final int pos = reversedPosition;

                        @Override
                        public void onClick(View arg0) {
                            try {
                                thisActivity.getIntent().putExtra("groupChatId", -1);
                                thisActivity.getIntent().putExtra("participant", listOfMessageViews.get(pos).getSenderUserName());
                                thisActivity.getIntent().putExtra("contactId", listOfMessageViews.get(pos).getContactId());
                                thisActivity.recreate();
                            } catch (Exception e) {

                            }
                        }
                    });
                }


                // Hides this row's menu and forgets the open-menu reference.
                holder.cancelMenuBtn.setOnClickListener(new OnClickListener() {
                    final LinearLayout MsgMenu = holder.messageMenu;

                    @Override
                    public void onClick(View view) {
                        if (openedMenu != null)
                            openedMenu = null;
                        MsgMenu.setVisibility(View.GONE);
                    }
                });

                // Others' pictures open a picture popup: for the chat's contactId if known, else
                // for the message's own contact id. Without either it asks the user to add the
                // sender as a contact first.
                if (!listOfMessageViews.get(reversedPosition).getSenderUserName().equals(uUtilities.getUsername())) {
                    holder.SenderPhoto.setOnClickListener(new OnClickListener() {
                        final int pos = reversedPosition;

                        @Override
                        public void onClick(View arg0) {
                            if (contactId != -1) {
                                Intent intent = new Intent(context, ProfilePicturePopupActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                ProfilePicturePopupActivity.currentContact = new Contact();
                                ProfilePicturePopupActivity.currentContact.setId(contactId);
                                context.startActivity(intent);
                            } else {
                                if (listOfMessageViews.get(pos).getContactId() != -1 && !listOfMessageViews.get(pos).getSenderUserName().equals(uUtilities.getUsername())) {
                                    Intent intent = new Intent(context, ProfilePicturePopupActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    ProfilePicturePopupActivity.currentContact = new Contact();
                                    ProfilePicturePopupActivity.currentContact.setId(listOfMessageViews.get(pos).getContactId());
                                    context.startActivity(intent);
                                } else {
                                    Toast.makeText(thisActivity, "Add as contact first!", Toast.LENGTH_SHORT).show();

                                }

                            }

                        }
                    });
                }
                if (holder.messageMenuBtn != null) {

                }
                if (holder.callMenuBtn != null) {
                    holder.callMenuBtn.setOnClickListener(new OnClickListener() {
                        final int pos = reversedPosition;

                        @Override
                        public void onClick(View view) {
                            // Calls in this order: SMS chats use makeBWCall; a known userId places
                            // a VoIP call with the chat's ids; otherwise the message's own ids are
                            // used. The other party is the sender, or the receiver when the user
                            // sent the message.
                            if (isSms)
                                InboxFragment.makeBWCall(participant, shownParticipant, ChatFragment.context);
                                // If we have the user id of the chat, this is a voice call
                            else if (!userId.equals("-1")) {
                                uCallUtilities.makeVoipCall(String.valueOf(contactId), userId, participant, context, thisActivity);
                            } else {
                                String user = listOfMessageViews.get(pos).getSenderUserName();
                                if (uUtilities.getUsername().equals(listOfMessageViews.get(pos).getSenderUserName()))
                                    user = listOfMessageViews.get(pos).getReceiverUserName();
                                // Otherwise we take the ids from the message
                                uCallUtilities.makeVoipCall(
                                        String.valueOf(listOfMessageViews.get(pos).getContactId()),
                                        String.valueOf(listOfMessageViews.get(pos).getUserId()),
                                        user,
                                        context,
                                        thisActivity
                                );
                            }
                        }
                    });
                }

                // Only one menu can be open: opening this one hides the previously opened menu
                // first.
                holder.optionOpener.setOnClickListener(new OnClickListener() {
                    final LinearLayout MsgMenu = holder.messageMenu;
                    final RelativeLayout deleteButton = holder.deleteMenuBtn;

                    @Override
                    public void onClick(View view) {
                        if (openedMenu != null) {
                            openedMenu.setVisibility(View.GONE);
                        }
                        MsgMenu.setVisibility(View.VISIBLE);
                        openedMenu = MsgMenu;
                    }
                });

                // Every cached photo is checked, so if a username appears twice the last match is
                // shown. With no match, the recycled view keeps the picture it showed before.
                for (UserImagePhoto temp : chatUserPhotos) {
                    if (temp.getUsername().equalsIgnoreCase(listOfMessageViews.get(reversedPosition).getSenderUserName())) {
                        holder.SenderPhoto.setImageBitmap(temp.getUserImagePhoto());
                    }
                }
                String senderUserName = listOfMessageViews.get(reversedPosition).getSenderUserName();
                // Messages from "sysadmin" show as "Admin" and lose the call action, and in groups
                // the message action too. Group rows show the sender's username. One-to-one rows
                // from the other party show the formatted name, or the raw participant when that
                // is empty.
                if (groupChatId != -1) {
                    if (senderUserName.equals("sysadmin")) {
                        holder.userFirstNameLastName.setText("Admin");
                        holder.callMenuBtn.setVisibility(View.GONE);
                        holder.messageMenuBtn.setVisibility(View.GONE);

                    } else {
                        holder.userFirstNameLastName.setText(listOfMessageViews.get(reversedPosition).getSenderUserName());
                    }
                } else {
                    if (senderUserName.equals("sysadmin")) {
                        holder.userFirstNameLastName.setText("Admin");
                        holder.callMenuBtn.setVisibility(View.GONE);

                    } else if (!senderUserName.equals(uUtilities.getUsername())) {
                        if (!shownParticipant.isEmpty()) {
                            holder.userFirstNameLastName.setText(shownParticipant);
                        } else {
                            holder.userFirstNameLastName.setText(participant);
                        }
                    } else {
                        holder.userFirstNameLastName.setText(listOfMessageViews.get(reversedPosition).getSenderUserName());
                    }
                }

                holder.userMessagecontent.setText(listOfMessageViews.get(reversedPosition).getSenderContent());
                try {
                    // The time label is formatted from secondsPassed, and if formatting throws,
                    // the label reads "enter time".
                    holder.userMessageTimeSend.setText(uUtilities.formatDate(listOfMessageViews.get(reversedPosition).getSecondsPassed()));
                } catch (Exception e) {
                    holder.userMessageTimeSend.setText("enter time");
                }
                // A tap on a plain row only closes an open menu. File rows replace this listener
                // below with one that also opens the media.
                vi.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        if (openedMenu != null) {
                            openedMenu.setVisibility(View.GONE);
                            openedMenu = null;
                        }

                    }
                });
                // Empties the media container and puts back only the holder's own three views, so
                // a progress bar that was added for another message leaves this recycled row.
                holder.media.setVisibility(View.GONE);
                holder.media.removeAllViews();
                holder.media.addView(holder.msg_thumbnail);
                holder.media.addView(holder.msg_overthumbnail);
                holder.media.addView(holder.MsgProgressBar_NoProgress);
                if (listOfMessageViews.size() > 0) {
                    if (listOfMessageViews.get(reversedPosition).getRelatedFileId() != 0) {
                        // there is a file or more to download
                        listOfMessageViews.get(reversedPosition).getRelatedFileId();
                        String fileType = listOfMessageViews.get(reversedPosition).getRelatedFile().getMimeType();
                        holder.msg_overthumbnail.setImageBitmap(uFileUtilities.getFileTypeThumbnail(fileType, context));
                        listOfMessageViews.get(reversedPosition).setOverThumbnailBitmap(uFileUtilities.getFileTypeThumbnail(fileType, context));
                        holder.msg_thumbnail.setAlpha(1);
                        // Three states. Before the preview arrives a spinner is shown. A
                        // downloaded preview of a new, locally sent message fades in to half
                        // opacity. Any other downloaded preview fades in fully. Audio hides the
                        // thumbnail and shows only the type overlay.
                        if (!listOfMessageViews.get(reversedPosition).isDownloadedPreviewMedia()) {
                            holder.MsgProgressBar_NoProgress.setVisibility(View.VISIBLE);
                            holder.msg_thumbnail.setVisibility(View.GONE);
                            holder.msg_overthumbnail.setVisibility(View.GONE);
                        } else if (listOfMessageViews.get(reversedPosition).isDownloadedPreviewMedia() && listOfMessageViews.get(reversedPosition).isNewMessage()) {
                            holder.msg_thumbnail.setImageBitmap(listOfMessageViews.get(reversedPosition).getThumbnailBitmap());
                            holder.msg_overthumbnail.setImageBitmap(listOfMessageViews.get(reversedPosition).getOverThumbnailBitmap());
                            holder.msg_overthumbnail.setVisibility(View.VISIBLE);
                            if (!uFileUtilities.getFileTypeFromMime(fileType).equals("audio")) {
                                holder.msg_thumbnail.setAlpha(0);
                                holder.msg_thumbnail.setVisibility(View.VISIBLE);
                                holder.msg_thumbnail.animate().alpha(0.5f).setDuration(500);
                            } else {
                                holder.msg_thumbnail.setVisibility(View.GONE);
                            }
                            holder.MsgProgressBar_NoProgress.setVisibility(View.GONE);
                        } else {
                            holder.msg_thumbnail.setImageBitmap(listOfMessageViews.get(reversedPosition).getThumbnailBitmap());
                            holder.msg_overthumbnail.setImageBitmap(listOfMessageViews.get(reversedPosition).getOverThumbnailBitmap());
                            holder.msg_overthumbnail.setVisibility(View.VISIBLE);
                            if (!uFileUtilities.getFileTypeFromMime(fileType).equals("audio")) {
                                holder.msg_thumbnail.setAlpha(0);
                                holder.msg_thumbnail.setVisibility(View.VISIBLE);
                                holder.msg_thumbnail.animate().alpha(1f).setDuration(500);
                            } else {
                                holder.msg_thumbnail.setVisibility(View.GONE);
                            }
                            holder.MsgProgressBar_NoProgress.setVisibility(View.GONE);
                        }
                        holder.media.setVisibility(View.VISIBLE);
                        // Only index 2 (the related file id) and index 3 (the mode) are read
                        // later, for a document's link.
                        final String[] selectedMessageParams = new String[5];
                        vi.setOnClickListener(new OnClickListener() {
                            final int currentpos = reversedPosition;

                            @Override
                            public void onClick(View arg0) {

                                // A tap first closes any open menu. Otherwise it acts only once
                                // the preview is there. An image opens in PopupActivity using the
                                // preview bitmap. Video and audio download the full file on the
                                // first tap and play the bytes, through selectedFile, on a later
                                // tap. A document opens by URL.
                                if (openedMenu != null) {
                                    openedMenu.setVisibility(View.GONE);
                                    openedMenu = null;
                                } else if (listOfMessageViews.get(currentpos).isDownloadedPreviewMedia()) {
                                    selectedMessageParams[0] = context.getFilesDir().getAbsolutePath();
                                    selectedMessageParams[1] = listOfMessageViews.get(currentpos).getRelatedFile().getOriginalName();
                                    selectedMessageParams[2] = String.valueOf(listOfMessageViews.get(currentpos).getRelatedFileId());
                                    selectedMessageParams[3] = "download";
                                    final String[] params = selectedMessageParams;
                                    switch (uFileUtilities.getFileTypeFromMime(fileType)) {
                                        case "image":
                                            Intent intent = new Intent(context, PopupActivity.class);
                                            intent.putExtra("MediaType", 1);
                                            PopupActivity.image = listOfMessageViews.get(currentpos).getThumbnailBitmap();
                                            thisActivity.startActivity(intent);
                                            break;
                                        case "video":
                                            // The full file is downloaded only if the row is not
                                            // marked as fully downloaded and its download entry
                                            // has no full bytes.
                                            if (!listOfMessageViews.get(currentpos).isDownloadedFullMedia() && listOfMessageViews.get(currentpos).getDownloadedFile().getFullFileBytes() == null) {
                                                new DownloadFile(listOfMessageViews.get(currentpos).getDownloadedFile(), "download").executeOnExecutor(executor);
                                            } else {
                                                selectedFile = listOfMessageViews.get(currentpos).getDownloadedFile().getFullFileBytes();
                                                intent = new Intent(context, PopupActivity.class);
                                                intent.putExtra("MediaType", 2);
                                                intent.putExtra("MediaLink", "");
                                                thisActivity.startActivity(intent);
                                            }
                                            break;
                                        case "audio":
                                            if (!listOfMessageViews.get(currentpos).isDownloadedFullMedia() && listOfMessageViews.get(currentpos).getDownloadedFile().getFullFileBytes() == null) {
                                                new DownloadFile(listOfMessageViews.get(currentpos).getDownloadedFile(), "download").executeOnExecutor(executor);
                                            } else {
                                                selectedFile = listOfMessageViews.get(currentpos).getDownloadedFile().getFullFileBytes();
                                                intent = new Intent(context, PopupActivity.class);
                                                intent.putExtra("MediaType", 3);
                                                intent.putExtra("MediaLink", "");
                                                thisActivity.startActivity(intent);
                                            }
                                            break;
                                        case "application":
                                            intent = new Intent(context, PopupActivity.class);
                                            intent.putExtra("MediaType", 4);
                                            // Documents are opened by link instead of bytes.
                                            // params[2] is the related file id and params[3] the
                                            // mode, e.g. "/messages/file/42/download" after the
                                            // base URL (under "/groups/{id}" in a group).
                                            intent.putExtra("MediaLink", ClearRestAPI.APIBaseUrl + (groupChatId == -1 ? "" : "/groups/" + groupChatId) + "/messages/file/" + params[2] + "/" + params[3]);
                                            thisActivity.startActivity(intent);
                                            break;
                                    }
                                }

                            }
                        });
                    } else {
                        holder.msg_overthumbnail.setVisibility(View.GONE);
                        holder.msg_thumbnail.setVisibility(View.GONE);
                        holder.media.setVisibility(View.GONE);
                    }
                }

                // A just-sent file row shows its local thumbnail at half opacity and carries the
                // upload progress bar in its media container. addView fails when the bar still has
                // another parent, and the empty catch ignores that and a null bar.
                if (listOfMessageViews.get(reversedPosition).isNewMessage() && listOfMessageViews.get(reversedPosition).isDownloadedPreviewMedia()) {
                    holder.msg_thumbnail.setImageBitmap(listOfMessageViews.get(reversedPosition).getThumbnailBitmap());
                    holder.msg_overthumbnail.setImageBitmap(listOfMessageViews.get(reversedPosition).getOverThumbnailBitmap());
                    holder.msg_overthumbnail.setVisibility(View.VISIBLE);
                    holder.msg_thumbnail.setAlpha(0);
                    holder.msg_overthumbnail.setVisibility(View.GONE);
                    holder.msg_thumbnail.setVisibility(View.VISIBLE);
                    holder.msg_thumbnail.animate().alpha(0.5f).setDuration(500);
                    holder.media.setVisibility(View.VISIBLE);
                    try {
                        if (listOfMessageViews.get(reversedPosition).getMessageProgressBarWithProgress().getParent() != holder.media) {
                            holder.media.addView(listOfMessageViews.get(reversedPosition).getMessageProgressBarWithProgress());
                        }
                    } catch (Exception e) {
                    }
                } else if (!listOfMessageViews.get(reversedPosition).isNewMessage() && listOfMessageViews.get(reversedPosition).isDownloadedPreviewMedia()) {
                    if (listOfMessageViews.get(reversedPosition).getMessageProgressBarWithProgress() != null) {
                        if (listOfMessageViews.get(reversedPosition).getMessageProgressBarWithProgress().getParent() == holder.media) {
                            holder.media.removeView(listOfMessageViews.get(reversedPosition).getMessageProgressBarWithProgress());
                        }
                    }

                }
                // A visible progress bar, from an upload or a full download still running, is
                // moved into whichever row view now shows the message, so it survives recycling.
                if (listOfMessageViews.get(reversedPosition).getMessageProgressBarWithProgress() != null && listOfMessageViews.get(reversedPosition).getMessageProgressBarWithProgress().getVisibility() == View.VISIBLE) {
                    try {
                        if (listOfMessageViews.get(reversedPosition).getMessageProgressBarWithProgress().getParent() != holder.media) {
                            holder.media.addView(listOfMessageViews.get(reversedPosition).getMessageProgressBarWithProgress());
                        }
                    } catch (Exception e) {
                    }
                }

                // Gives the message references to this row's views, so DownloadFile can update the
                // row directly when a preview arrives. With recycling, these refer to the views
                // most recently bound to the message.
                listOfMessageViews.get(reversedPosition).setMessageProgressBarWithoutProgress(holder.MsgProgressBar_NoProgress);
                listOfMessageViews.get(reversedPosition).setThumbnailHolder(holder.msg_thumbnail);
                listOfMessageViews.get(reversedPosition).setOverThumbnailHolder(holder.msg_overthumbnail);
                listOfMessageViews.get(reversedPosition).setMediaContainer(holder.media);
                // No time left hides the timer. In a one-to-one chat the countdown is shown only
                // once the message is seen, and hidden before that. In a group it runs whatever
                // the seen state.
                if (listOfMessageViews.get(reversedPosition).getSecondsRemaining() <= 0) {
                    holder.chatItemTimer.setVisibility(View.INVISIBLE);
                } else if (listOfMessageViews.get(reversedPosition).getSecondsRemaining() >= 0 && !listOfMessageViews.get(reversedPosition).isSeen() && groupChatId == -1) {
                    holder.chatItemTimer.setVisibility(View.INVISIBLE);
                } else if (listOfMessageViews.get(reversedPosition).getSecondsRemaining() >= 0 && listOfMessageViews.get(reversedPosition).isSeen() && groupChatId == -1) {
                    holder.chatItemTimer.setVisibility(View.VISIBLE);
                    final TextView tempChatItemTimer = holder.chatItemTimer;
                    final long tempSecondsRemaining = listOfMessageViews.get(reversedPosition).getSecondsRemaining();
                    final View timerItemView = vi;
                    // A countdown is started only while the label reads "1". The label is
                    // overwritten with the seconds right away, so binding the same view again does
                    // not start a second timer.
                    if (tempChatItemTimer.getText().toString().equalsIgnoreCase("1")) {
                        tempChatItemTimer.setText(Long.toString(tempSecondsRemaining));
                        new CountDownTimer(tempSecondsRemaining * 1000, 1000) {

                            public void onTick(long millisUntilFinished) {
                                // Over a minute the label shows whole minutes, with the division
                                // done in integers before rounding. For example, 150000 ms left
                                // gives 150 s, and 150 / 60 gives 2.
                                long timeToShow = millisUntilFinished / 1000;
                                if (timeToShow > 60)
                                    timeToShow = Math.round(timeToShow / 60);
                                tempChatItemTimer.setText(String.valueOf(timeToShow));
                            }

                            // When time runs out the row is hidden and the chat is reloaded, and
                            // the server's next list no longer includes the message.
                            public void onFinish() {
                                timerItemView.setVisibility(View.GONE);
                                if (groupChatId == -1)
                                    new getMessages().executeOnExecutor(executor);
                                else
                                    new getGroupMessages().executeOnExecutor(executor);
                            }
                        }.start();
                    }
                } else if (listOfMessageViews.get(reversedPosition).getSecondsRemaining() >= 0 && groupChatId != -1) {
                    holder.chatItemTimer.setVisibility(View.VISIBLE);
                    final TextView tempChatItemTimer = holder.chatItemTimer;
                    final long tempSecondsRemaining = listOfMessageViews.get(reversedPosition).getSecondsRemaining();
                    final View timerItemView = vi;
                    if (tempChatItemTimer.getText().toString().equalsIgnoreCase("1")) {
                        tempChatItemTimer.setText(Long.toString(tempSecondsRemaining));
                        new CountDownTimer(tempSecondsRemaining * 1000, 1000) {

                            public void onTick(long millisUntilFinished) {
                                // The group countdown always shows plain seconds, e.g. 90 for a
                                // minute and a half.
                                tempChatItemTimer.setText(Long.toString(millisUntilFinished / 1000));
                            }

                            public void onFinish() {
                                timerItemView.setVisibility(View.GONE);
                                if (groupChatId == -1)
                                    new getMessages().executeOnExecutor(executor);
                                else
                                    new getGroupMessages().executeOnExecutor(executor);
                            }
                        }.start();
                    }
                }


            }
            return vi;
        }

    }

    /**
     * Fetches a file message's preview or its full file. The mode comes from the queue entry or is
     * given explicitly. The "download" mode first attaches a blue progress bar to the row's media
     * container and shows a toast. The background step reads the one-to-one or group URL and, for
     * a preview, also decodes the thumbnail. onPostExecute marks the row fully downloaded, or
     * shows the preview with visibility set by the file type, then notifies the adapter.
     */
    public static class DownloadFile extends AsyncTask<String, String, String[]> {
        DownloadableFile fileToDownload;
        ClearRestAPI api;
        String DownloadMode, FileMime;
        Bitmap bitmap;

        public DownloadFile(DownloadableFile filetodownload) {
            fileToDownload = filetodownload;
            DownloadMode = filetodownload.getMode();
            // Reduces the related file's MIME type to its first part. The constructor fails for a
            // row that has no related file.
            FileMime = uFileUtilities.getFileTypeFromMime(fileToDownload.getContainer().getRelatedFile().getMimeType());
        }

        public DownloadFile(DownloadableFile filetodownload, String Mode) {
            fileToDownload = filetodownload;
            DownloadMode = Mode;
            FileMime = uFileUtilities.getFileTypeFromMime(fileToDownload.getContainer().getRelatedFile().getMimeType());
        }

        @Override
        protected void onPreExecute() {
            api = new ClearRestAPI();
            // Only a full download that has not happened yet gets a progress bar and the
            // "Downloading File" toast.
            if (DownloadMode.equals("download") && !fileToDownload.getContainer().isDownloadedFullMedia()) {
                if (fileToDownload.getContainer() != null) {
                    fileToDownload.getContainer().setMessageProgressBarWithProgress(new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal));
                    fileToDownload.getContainer().getMessageProgressBarWithProgress().getProgressDrawable().setColorFilter(Color.BLUE, android.graphics.PorterDuff.Mode.SRC_IN);
                    RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    progressParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    fileToDownload.getContainer().getMessageProgressBarWithProgress().setLayoutParams(progressParams);
                    fileToDownload.getContainer().getMessageProgressBarWithProgress().setProgress(0);
                }
                fileToDownload.getContainer().getMediaContainer().addView(fileToDownload.getContainer().getMessageProgressBarWithProgress());
                Toast.makeText(context, "Downloading File ...", Toast.LENGTH_SHORT).show();
            }
            super.onPreExecute();
        }

        @Override
        protected String[] doInBackground(String... params) {
            try {
                if (DownloadMode.equals("preview")) {

                    if (groupChatId == -1) {
                        String link = "/messages/file/" + fileToDownload.getMsgID() + "/" + DownloadMode;
                        fileToDownload.setPreviewFileBytes(api.downloadFile(link, fileToDownload.getFilesDir(), fileToDownload.getFileName()));
                    } else {
                        // Group previews are saved under "FILE_" plus the current time in
                        // milliseconds, so each download gets its own name.
                        fileToDownload.setFileName("FILE_" + System.currentTimeMillis());
                        String link = "/groups/" + groupChatId + "/messages/file/" + fileToDownload.getMsgID() + "/" + DownloadMode;
                        fileToDownload.setPreviewFileBytes(api.downloadFile(link, fileToDownload.getFilesDir(), fileToDownload.getFileName()));
                    }
                    if (fileToDownload.getPreviewFileBytes() != null && fileToDownload.getPreviewFileBytes().length > 0) {
                        fileToDownload.getContainer().setDownloadedFile(fileToDownload);
                        fileToDownload.getContainer().setThumbnailBitmap(BitmapFactory.decodeByteArray(fileToDownload.getPreviewFileBytes(), 0, fileToDownload.getPreviewFileBytes().length));
                    }
                } else {
                    // A full download is skipped when bytes are already held or the row is already
                    // marked as downloaded. The progress bar made in onPreExecute is passed to the
                    // download call.
                    if (fileToDownload.getFullFileBytes() == null && !fileToDownload.getContainer().isDownloadedFullMedia()) {
                        if (groupChatId == -1) {
                            fileToDownload.setFileName("FILE_" + System.currentTimeMillis());

                            String link = "/messages/file/" + fileToDownload.getMsgID() + "/" + DownloadMode;
                            fileToDownload.setFullFileBytes(api.downloadFile(link, fileToDownload.getFilesDir(), fileToDownload.getFileName(), fileToDownload.getContainer().getMessageProgressBarWithProgress()));
                        } else {
                            fileToDownload.setFileName("FILE_" + System.currentTimeMillis());

                            String link = "/groups/" + groupChatId + "/messages/file/" + fileToDownload.getMsgID() + "/" + DownloadMode;
                            fileToDownload.setFullFileBytes(api.downloadFile(link, fileToDownload.getFilesDir(), fileToDownload.getFileName(), fileToDownload.getContainer().getMessageProgressBarWithProgress()));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return params;
        }

        @Override
        protected void onPostExecute(String[] result) {
            // A finished full download takes priority: the row is marked downloaded and both
            // progress bars are hidden, and the toast tells the user to tap again to play it.
            if (!fileToDownload.getContainer().isDownloadedFullMedia() && fileToDownload.getFullFileBytes() != null) {
                Toast.makeText(context, "File Downloaded ... Click again to play !", Toast.LENGTH_SHORT).show();
                fileToDownload.getContainer().setDownloadedFullMedia(true);
                if (fileToDownload.getContainer().getMessageProgressBarWithProgress() != null) {
                    fileToDownload.getContainer().getMessageProgressBarWithProgress().setProgress(0);
                    fileToDownload.getContainer().getMessageProgressBarWithProgress().setVisibility(View.GONE);
                    if (fileToDownload.getContainer().getMessageProgressBarWithoutProgress() != null) {
                        fileToDownload.getContainer().getMessageProgressBarWithoutProgress().setVisibility(View.GONE);
                    }
                }
            } else if (fileToDownload.getPreviewFileBytes() != null && fileToDownload.getPreviewFileBytes().length > 0) {
                if (fileToDownload.getContainer().getMessageProgressBarWithoutProgress() != null)
                    fileToDownload.getContainer().getMessageProgressBarWithoutProgress().setVisibility(View.GONE);
                if (fileToDownload.getContainer().getThumbnailHolder() != null) {
                    fileToDownload.getContainer().getThumbnailHolder().setImageBitmap(fileToDownload.getContainer().getThumbnailBitmap());
                }
                if (fileToDownload.getContainer().getOverThumbnailHolder() != null) {
                    fileToDownload.getContainer().getOverThumbnailHolder().setImageBitmap(fileToDownload.getContainer().getOverThumbnailBitmap());
                }
                if (fileToDownload.getContainer().getThumbnailHolder() != null) {
                    if (fileToDownload.getContainer().getRelatedFile() != null) {
                        // Audio shows only its type overlay, so its thumbnail stays hidden.
                        if (!uFileUtilities.getFileTypeFromMime(fileToDownload.getContainer().getRelatedFile().getMimeType()).equals("audio")) {
                            fileToDownload.getContainer().getThumbnailHolder().setVisibility(View.VISIBLE);
                        } else {
                            fileToDownload.getContainer().getThumbnailHolder().setVisibility(View.GONE);
                        }
                    }
                }
                if (fileToDownload.getContainer().getOverThumbnailHolder() != null) {
                    fileToDownload.getContainer().getOverThumbnailHolder().setVisibility(View.VISIBLE);
                }
                // Documents hide the overlay and show only their thumbnail.
                if (uFileUtilities.getFileTypeFromMime(fileToDownload.getContainer().getRelatedFile().getMimeType()).equals("application")) {
                    if (fileToDownload.getContainer().getOverThumbnailHolder() != null) {
                        fileToDownload.getContainer().getOverThumbnailHolder().setVisibility(View.GONE);
                    }
                }
                fileToDownload.getContainer().setDownloadedFile(fileToDownload);
                fileToDownload.getContainer().setDownloadedPreviewMedia(true);
            }
            // The adapter is refreshed after either path, so rows whose views were recycled pick
            // up the new flags and bitmaps.
            chatlistadapter.notifyDataSetChanged();
            super.onPostExecute(result);
        }
    }

    /**
     * Sends a one-to-one message with the pending attachment. The constructor reads the text and
     * builds the placeholder row with the local thumbnail, the type overlay and an upload progress
     * bar. onPreExecute inserts that row and clears the field and the attachment. The background
     * step handles the key as a text send does and uploads file and thumbnail. A success stores a
     * new conversation's key and lets refreshMessageView reload.
     */
    public class sendFileMessage extends AsyncTask<Media, String, String> {
        ClearRestAPI api;
        public Media media;
        ClearHttpResponse clearHttpResponse;
        String msg, aesKeyString = "";
        MessageView newMessage;

        public sendFileMessage(Media medias) {
            media = medias;
            // With no text field, msg stays null and the placeholder has no text.
            if (textMessage != null) {
                msg = textMessage.getText().toString();
            }
            newMessage = new MessageView();
            newMessage.setId(-1);
            newMessage.setNewMessage(true);
            newMessage.setView(null);
            newMessage.setSenderUserName(uUtilities.getUsername());
            newMessage.setReceiverUserName(participant);
            newMessage.setSenderContent(msg);
            newMessage.setReceiverContent(msg);
            newMessage.setThumbnailBitmap(uUtilities.getResizedBitmap(media.getThumbnail(), 500));
            newMessage.setOverThumbnailBitmap(uFileUtilities.getFileTypeThumbnail(media.getFile(), context));
            newMessage.setDownloadedPreviewMedia(true);
            newMessage.setMessageProgressBarWithProgress(new ProgressBar(getActivity().getApplicationContext(), null, android.R.attr.progressBarStyleHorizontal));
            newMessage.getMessageProgressBarWithProgress().getProgressDrawable().setColorFilter(Color.BLUE, android.graphics.PorterDuff.Mode.SRC_IN);
            RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            progressParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            newMessage.getMessageProgressBarWithProgress().setLayoutParams(progressParams);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            listOfMessageViews.add(0, newMessage);
            chatlistadapter = new ChatListAdapter(context);
            chatList.setAdapter(chatlistadapter);
            chatlistadapter.notifyDataSetChanged();
            chatList.setSelection(chatList.getMaxScrollAmount());
            textMessage.setText("");
            removeAttachments();
            api = new ClearRestAPI();

        }

        @Override
        protected String doInBackground(Media... medias) {
            SendMessage sm = new SendMessage();

            AesUtils aesUtils = new AesUtils();
            // Same key setup as a text send. A first message with a file also creates and uploads
            // the conversation key, as does one sent before that key has reached this phone.
            if (newConversation || aesKey == null) {
                aesKey = aesUtils.generateAesKey();
                aesKeyString = aesKey.getAesKeyString();
                sm.setSecurityKey(SecurityHelper.encryptWithServerKey(aesKeyString));
            }
            String encryptedMsg = aesKey.encrypt(msg);
            sm.setSenderUserName(uUtilities.getUsername());
            sm.setReceiverUserName(participant);
            sm.setSenderContent(encryptedMsg);
            sm.setReceiverContent(encryptedMsg);
            sm.setDeleteAfterSeconds(timerSet);
            // The thumbnail is scaled with 500 and uploaded as bytes next to the file.
            byte[] thumbnail = uUtilities.convertBitmapToByteArray(uUtilities.getResizedBitmap(medias[0].getThumbnail(), 500));
            clearHttpResponse = api.postMessageWithFile("/messages/file", sm,
                    medias[0].getFile(), thumbnail, medias[0].getName(), medias[0].getExtension(), newMessage.getMessageProgressBarWithProgress());
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (newMessage != null && newMessage.getMessageProgressBarWithProgress() != null) {
                newMessage.getMessageProgressBarWithProgress().setVisibility(View.GONE);
            }
            if (clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode() == 200) {
                SendMessageResponse responseMessage = (SendMessageResponse) clearHttpResponse.getContent();
                // Only a first message stores the key generated in doInBackground, under the
                // conversation id from the reply. The local copy has to exist before the next
                // getMessages looks it up.
                if (newConversation) {
                    long convId = responseMessage.getConversationId();
                    SecurityHelper.saveConversationSecurityKey(convId, aesKeyString);
                    newConversation = false;
                }
                refreshMessageView();
            }
            // Resets the timer after any outcome, like the other send tasks.
            timerSet = -1;
        }
    }

    /**
     * Sends a one-to-one text. A placeholder row is inserted at index 0 and the field cleared. The
     * message is encrypted with the conversation key, or with a new key uploaded under the server
     * key, and posted. A success stores a new conversation's key and reloads. A failed HTTP call
     * offers a retry dialog that puts the text back and sends it again.
     */
    private class SendMessageAsync extends AsyncTask<String, String, String> {

        /**
         * Response number the server uses when the receiver's username is unknown.
         */
        private int NO_USERNAME_FOUND = 1;
        SendMessageResponse responseMessage;
        SendMessage messagetobesend;
        ClearRestAPI api;
        ClearHttpResponse clearHttpResponse;
        String msg, aesKeyString = "";


        protected void onPreExecute() {
            super.onPreExecute();
            msg = textMessage.getText().toString();
            MessageView newMessage = new MessageView();
            newMessage.setId(-1);
            newMessage.setSenderUserName(uUtilities.getUsername());
            newMessage.setReceiverUserName(participant);
            newMessage.setSenderContent(msg);
            newMessage.setReceiverContent(msg);
            listOfMessageViews.add(0, newMessage);
            chatlistadapter = new ChatListAdapter(context);
            chatList.setAdapter(chatlistadapter);
            chatlistadapter.notifyDataSetChanged();
            chatList.setSelection(chatList.getCount() - 1);
            textMessage.setText("");
            api = new ClearRestAPI();
        }

        @Override
        protected String doInBackground(String... params) {
            messagetobesend = new SendMessage();

            AesUtils aesUtils = new AesUtils();
            // For a first message, a new AES key is generated and sent to the server encrypted
            // with the server key. Its string form is kept in aesKeyString until the reply
            // supplies the conversation id it must be stored under. A message sent before the
            // conversation's key has reached this phone (key sync) also goes with a key of its own,
            // which the server brings under the conversation's key; that one is not stored.
            if (newConversation || aesKey == null) {
                aesKey = aesUtils.generateAesKey();
                aesKeyString = aesKey.getAesKeyString();
                Log.d(TAG, "Generated key");
                messagetobesend.setSecurityKey(SecurityHelper.encryptWithServerKey(aesKeyString));
            }

            String encryptedMsg = aesKey.encrypt(msg);
            messagetobesend.setSenderContent(encryptedMsg);
            messagetobesend.setReceiverContent(encryptedMsg);
            messagetobesend.setReceiverUserName(participant);
            messagetobesend.setSenderUserName(uUtilities.getUsername());
            messagetobesend.setDeleteAfterSeconds(timerSet);
            clearHttpResponse = api.postMessageWithFile("/messages/file", messagetobesend, null, null, null, null, null);
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode() == 200) {
                responseMessage = (SendMessageResponse) clearHttpResponse.getContent();

                // Any response number other than NO_USERNAME_FOUND counts as sent, and getMessages
                // then replaces the placeholder with the server's copy.
                if (responseMessage.getResponseNumber() != NO_USERNAME_FOUND) {
                    if (newConversation) {
                        long convId = responseMessage.getConversationId();
                        SecurityHelper.saveConversationSecurityKey(convId, aesKeyString);
                        newConversation = false;
                    }
                    new getMessages().executeOnExecutor(executor);

                } else if (responseMessage.getResponseNumber() == NO_USERNAME_FOUND) {
                    Toast.makeText(getActivity().getApplicationContext(), "Username Does Not Exist!", Toast.LENGTH_LONG).show();
                }
            } else {
                // The dialog needs a live activity, and if building or showing it fails, the error
                // is only logged. Retry runs a new task on the default serial executor, which
                // inserts a new placeholder of its own.
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Error Sending Message!");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            textMessage.setText(msg);
                            new SendMessageAsync().execute("");
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } catch (Exception e) {
                    Log.e(TAG, "error sending message ", e);
                }
            }
            // Clears the timer whatever the outcome. A retry from the dialog is therefore sent
            // without a timer.
            timerSet = -1;
        }
    }

    /**
     * Fetches one user's picture preview. params[0] is the username and params[1] the mode. Both
     * are passed to onPostExecute joined with ";", e.g. "alice;inbox", and split back there.
     * Unreadable bytes give the default picture and a toast, and no bytes give the default picture
     * silently. In "menu" mode the own menu picture is set; any other mode adds the cropped
     * picture to chatUserPhotos and refreshes the rows.
     */
    private class getProfilePictureRequest extends AsyncTask<String, Void, String> {

        Bitmap bitmap;
        ClearRestAPI api;
        byte[] bytesReceived = null;

        @Override
        protected void onPreExecute() {
            api = new ClearRestAPI();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The preview is downloaded straight into memory: both the folder and the file
                // name arguments are null.
                bytesReceived = api.downloadFile("/users/" + params[0] + "/picture/preview", null, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return params[0] + ";" + params[1];
        }

        @Override
        protected void onPostExecute(String result) {
            String[] params = result.split(";");
            if (bytesReceived != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                bitmap = BitmapFactory.decodeByteArray(bytesReceived, 0,
                        bytesReceived.length, options);
                bytesReceived = null;
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.user_logo_male);
                    Toast.makeText(getActivity().getApplicationContext(), "Something went wrong while loading the profile photo.", Toast.LENGTH_SHORT).show();
                }
            } else {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.user_logo_male);
            }
            if (!params[1].equals("menu")) {
                UserImagePhoto tempUserImagePhoto = new UserImagePhoto();
                tempUserImagePhoto.setUsername(params[0]);
                tempUserImagePhoto.setUserImagePhoto(uUtilities.getCroppedBitmap(bitmap, 200));
                // Pictures are only ever added. Loading the same username twice keeps both, and
                // the adapter's lookup then uses the later one.
                chatUserPhotos.add(tempUserImagePhoto);
            } else {
                profilePicture.setImageBitmap(uUtilities.getCroppedBitmap(bitmap, 200));
            }
            chatlistadapter.notifyDataSetChanged();
            super.onPostExecute(result);
        }
    }

    /**
     * Deletes one group message of the user by its id. A success reloads the group and confirms
     * with a toast. Server error codes 1 to 5 become toasts, and a failed HTTP call shows nothing.
     */
    public static class deleteGroupMessageAsync extends AsyncTask<String, String, String> {

        ClearRestAPI api;
        ClearHttpResponse clearHttpResponse;
        DeleteMessageResponse deletedMessage;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            api = new ClearRestAPI();
        }

        @Override
        protected String doInBackground(String... message) {

            clearHttpResponse = api.delete("/groups/" + groupChatId
                            + "/messages/" + uUtilities.getUsername()
                            + "/" + message[0], null,
                    DeleteMessageResponse.class);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode() == 200) {
                deletedMessage = (DeleteMessageResponse) clearHttpResponse.getContent();

                switch (deletedMessage.getErrorCode()) {
                    case 0:
                        new getGroupMessages().executeOnExecutor(executor);
                        Toast.makeText(context, "The message was deleted successfully.", Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        Toast.makeText(context, "An error occurred while deleting the message. Please try again.", Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        Toast.makeText(context, "An error occurred while deleting the message. " +
                                "Please verify the sender of the message.", Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        Toast.makeText(context, "An error occurred while deleting the message. " +
                                "Please try again.", Toast.LENGTH_SHORT).show();
                        break;
                    case 4:
                        Toast.makeText(context, "You cannot delete this message.", Toast.LENGTH_SHORT).show();
                        break;
                    case 5:
                        Toast.makeText(context, "An error occurred while deleting the message. " +
                                "Please try again.", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Deletes one of the user's messages by its id, then reloads the conversation whatever the
     * response. Success and failure look the same, except for the rows the reload returns.
     */
    public static class deleteMessageAsync extends AsyncTask<String, String, String> {

        ClearRestAPI api;
        ClearHttpResponse clearHttpResponse;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            api = new ClearRestAPI();
        }

        @Override
        protected String doInBackground(String... message) {

            clearHttpResponse = api.delete("/messages/" + uUtilities.getUsername()
                            + "/" + message[0], null,
                    DeleteMessageResponse.class);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            new getMessages().executeOnExecutor(executor);
            super.onPostExecute(result);
        }
    }

    /**
     * Removes a participant from the group by participant id, on behalf of the user. A success
     * reloads the participant list and confirms with a toast. Server error codes 1 to 5 become
     * toasts, and a failed HTTP call shows nothing.
     */
    private class removeParticipantFromGroup extends AsyncTask<Long, Void, String> {

        ClearRestAPI api;
        ClearHttpResponse clearHttpResponse;
        RemoveParticipantResponse usertoBeRemoved;

        @Override
        protected void onPreExecute() {
            api = new ClearRestAPI();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Long... params) {

            clearHttpResponse = api.delete("/groups/" + groupChatId +
                            "/participants/" + params[0] + "/" + uUtilities.getUsername(), null,
                    RemoveParticipantResponse.class);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode() == 200) {
                usertoBeRemoved = (RemoveParticipantResponse) clearHttpResponse.getContent();

                switch (usertoBeRemoved.getErrorCode()) {
                    case 0:
                        new GetListOfParticipants().executeOnExecutor(executor);
                        Toast.makeText(context, "The user was removed successfully.", Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        Toast.makeText(context, "You cannot remove any user because you are not the admin of the group.",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        Toast.makeText(context, "There are only 3 people in this group, so you cannot delete any user.",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        Toast.makeText(context, "The user cannot be removed. Please try again.", Toast.LENGTH_SHORT).show();
                        break;
                    case 4:
                        Toast.makeText(context, "The user cannot be removed. Please try again.", Toast.LENGTH_SHORT).show();
                        break;
                    case 5:
                        Toast.makeText(context, "The user cannot be removed. Please try again.", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }
}
