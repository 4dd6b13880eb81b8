/*
 * Drives the app's inbox, one-to-one, SMS, file, timer, delete and call screens under Robolectric
 * against the replacement backend. In most tests one user sends on a wiped phone, then the other
 * logs in, runs the key syncs and reads what arrived. The assertions check both what the screens
 * show and what the backend stores, which is read through the app's REST client. postAs builds
 * history without the UI by posting messages straight to the backend, encrypted with a
 * conversation key taken from the local SecurityKey table. The helpers wait on ChatFragment's
 * static loading flags and message list, so each step finishes loading before the next one reads
 * them.
 */
package com.pririZa.clear.Fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pririZa.clear.AppTestBase;
import com.pririZa.clear.HelperClasses.DownloadableFile;
import com.pririZa.clear.R;
import com.pririZa.clear.activities.AudioRecorderActivity;
import com.pririZa.clear.activities.CallActivity;
import com.pririZa.clear.activities.ChatActivity;
import com.pririZa.clear.activities.ComposeMessageActivity;
import com.pririZa.clear.activities.DialerActivity;
import com.pririZa.clear.activities.InboxActivity;
import com.pririZa.clear.activities.PopupActivity;
import com.pririZa.clear.activities.ProfileActivity;
import com.pririZa.clear.activities.ProfilePicturePopupActivity;
import com.pririZa.clear.database.entity.SecurityKey;
import com.pririZa.clear.encryption.AesUtils;
import com.pririZa.clear.uUtilities.uCallUtilities;
import com.pririZa.clear.uUtilities.uUtilities;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;
import net.galvilin.clear.AndroidRestClient.ClearRestAPI;
import net.galvilin.clear.AndroidRestClient.Models.AddContact;
import net.galvilin.clear.AndroidRestClient.Models.AddContactResponse;
import net.galvilin.clear.AndroidRestClient.Models.ConversationItem;
import net.galvilin.clear.AndroidRestClient.Models.GetConversationResponse;
import net.galvilin.clear.AndroidRestClient.Models.GetInboxResponse;
import net.galvilin.clear.AndroidRestClient.Models.SendMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

/** Inbox, 1:1 and SMS chats with two users on the replacement server: what one sends, the other reads. */
public class MessagingJobsTest extends AppTestBase {

    /** Logs the user in on a phone of its own: the app data of the user before is gone. */
    private Activity onOwnPhone(String user) {
        // twoUsers registers both users with the password "secret1".
        return onOwnPhone(user, "secret1");
    }

    /**
     * Sets up a one-to-one chat, with groupChatId -1. For SMS the number is also passed as
     * shownParticipant. ChatFragment's static isSms is set before setup so that it does not carry
     * over from an earlier chat. The controller is returned so that tests can pause and resume the
     * chat.
     */
    private static ActivityController<ChatActivity> openChat(String participant, boolean sms) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        intent.putExtra("participant", participant);
        intent.putExtra("groupChatId", -1);
        if (sms) intent.putExtra("shownParticipant", participant);
        ChatFragment.isSms = sms;
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        loaded();
        return chat;
    }

    /**
     * Besides settle, this waits for both of ChatFragment's loading flags, the first page and the
     * older page, to be clear.
     */
    private static void loaded() {
        settle();
        idleUntil("messages loaded", () -> !ChatFragment.isLoadingMessages && !ChatFragment.isLoadingNextTopMessages);
    }

    /**
     * Only types the text and taps send. Callers that need the server's copy use sendAndReload.
     * Tests that expect a refusal or a failure call this directly.
     */
    private static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.single_chat_text_Field)).setText(text);
        chat.findViewById(R.id.singe_chat_send_message_containerBtn).performClick();
    }

    /** Sends and waits until the chat shows the server's copy again. */
    private static void sendAndReload(Activity chat, String text) {
        send(chat, text);
        // The newest message is at index 0. A positive id there is taken as the server's answer
        // having come back.
        idleUntil("sent", () -> !ChatFragment.listOfMessageViews.isEmpty() && ChatFragment.listOfMessageViews.get(0).getId() > 0);
        loaded();
    }

    private static List<String> texts(Activity activity, int list) {
        return visibleTexts(activity.findViewById(list));
    }

    /**
     * Feeds synthetic events to the view's own touch listener, one per x value, each 20 ms after
     * the previous one, all at y 10. The first event is DOWN, the last is UP and any between are
     * MOVE. So (100, 100) is a tap, (300, 200, 50) is a leftward swipe, and a single x gives only
     * a DOWN.
     */
    private static void touch(View v, float... xs) {
        long t = SystemClock.uptimeMillis();
        View.OnTouchListener l = shadowOf(v).getOnTouchListener();
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            l.onTouch(v, MotionEvent.obtain(t, t + 20 * i, action, xs[i], 10, 0));
        }
    }

    /** A message as alice's other device would send it (same conversation key). */
    private static void postAs(String from, String to, String key, String text, File file, byte[] thumb, String mime) {
        SendMessage m = new SendMessage();
        m.setSenderUserName(from);
        m.setReceiverUserName(to);
        // Encrypts the text with a fresh AesKey built from the given conversation key. The same
        // ciphertext is stored as both the sender's and the receiver's copy, so either side can
        // read it with that key.
        String encrypted = new AesUtils().new AesKey(key).encrypt(text);
        m.setSenderContent(encrypted);
        m.setReceiverContent(encrypted);
        m.setDeleteAfterSeconds(-1);
        // Goes through the file endpoint even when there is no file. The file name is then null,
        // and the thumbnail and MIME type are passed as given.
        ClearHttpResponse r = new ClearRestAPI().postMessageWithFile("/messages/file", m, file, thumb,
                file == null ? null : file.getName(), mime, null);
        assertEquals(200, r.getResponseCode());
    }

    /**
     * Returns page 1 of the conversation as the backend stores it. Index 0 is the newest item, as
     * the file assertions below rely on.
     */
    private static List<ConversationItem> serverConversation(String me, String other) {
        ClearHttpResponse r = new ClearRestAPI().get("/messages/conversation?first=" + me + "&second=" + other + "&page=1",
                null, GetConversationResponse.class);
        return ((GetConversationResponse) r.getContent()).getItems();
    }

    /**
     * Both users share one password and have distinct phone numbers. Each test logs them in later.
     */
    private void twoUsers() {
        register("alice", "secret1", "5550001111");
        register("brian", "secret1", "5550002222");
    }

    /** Alice's first message to brian, sent in the chat; returns the conversation key it made. */
    private String aliceWritesBrian(String text) {
        // onOwnPhone wipes the SecurityKey table first, so after this send it holds only this
        // conversation's key, and index 0 returns it.
        onOwnPhone("alice");
        ActivityController<ChatActivity> chat = openChat("brian", false);
        sendAndReload(chat.get(), text);
        return SecurityKey.listAll(SecurityKey.class).get(0).getKey();
    }

    // --- Jobs 1-3: inbox, open a conversation, send a text ---

    @Test
    public void aTextSentInAChatIsReadDecryptedFromTheOtherUsersInbox() {
        twoUsers();
        onOwnPhone("alice");
        ActivityController<ChatActivity> chat = openChat("brian", false);
        // A text of only spaces adds nothing to the list.
        send(chat.get(), "   ");
        assertTrue(ChatFragment.listOfMessageViews.isEmpty());
        sendAndReload(chat.get(), "hello brian");
        assertTrue(texts(chat.get(), R.id.single_chat_list).contains("hello brian"));
        ConversationItem stored = serverConversation("alice", "brian").get(0);
        // The stored copy does not contain the plain words, so it was sent encrypted.
        assertFalse(stored.getSenderContent().contains("hello"));
        // The blank send left nothing on the server either.
        assertEquals(1, serverConversation("alice", "brian").size());

        // alice's inbox: brian, the last message decrypted, and the count brian has not read yet
        ActivityController<?> aliceInbox = Robolectric.buildActivity(
                InboxActivity.class).setup();
        // Waits for the row's unread badge "1" before checking the name and the decrypted last
        // text.
        idleUntil("unread count", () -> texts(aliceInbox.get(), R.id.list_of_inbox_items).contains("1"));
        assertTrue(texts(aliceInbox.get(), R.id.list_of_inbox_items).containsAll(List.of("brian", "hello brian")));

        onOwnPhone("brian");
        syncKeys();
        ActivityController<InboxActivity> inboxScreen = Robolectric.buildActivity(InboxActivity.class).setup();
        // Pausing and resuming runs the inbox's resume path once more after setup, before the wait
        // for decrypted text.
        inboxScreen.pause().resume();
        Activity inbox = inboxScreen.get();
        idleUntil("inbox decrypted", () -> texts(inbox, R.id.list_of_inbox_items).contains("hello brian"));
        assertTrue(texts(inbox, R.id.list_of_inbox_items).contains("alice"));

        // search filters the list; a blank keyword shows all again
        EditText search = inbox.findViewById(R.id.inbox_search_contactsET);
        // Lets the inbox's background loads finish before the search text changes.
        settle();
        search.setText("zzz");
        idleUntil("filtered", () -> texts(inbox, R.id.list_of_inbox_items).isEmpty());
        // Matching ignores case: "ALI" finds alice.
        search.setText("ALI");
        idleUntil("found", () -> texts(inbox, R.id.list_of_inbox_items).contains("alice"));
        // A single space counts as a blank keyword and brings every row back.
        search.setText(" ");
        idleUntil("all", () -> texts(inbox, R.id.list_of_inbox_items).contains("alice"));

        // tap the row: the conversation opens, decrypted
        ListView rows = inbox.findViewById(R.id.list_of_inbox_items);
        // The same down and up position makes a tap on the first row.
        touch(rows.getChildAt(0), 100, 100);
        assertEquals("Going to the conversation...", ShadowToast.getTextOfLatestToast());
        Activity opened = next(inbox);
        assertTrue(opened instanceof ChatActivity);
        loaded();
        assertTrue(texts(opened, R.id.single_chat_list).containsAll(List.of("alice", "hello brian")));
        sendAndReload(opened, "hi alice");
        assertEquals(2, serverConversation("alice", "brian").size());
        List<String> shown = texts(opened, R.id.single_chat_list);
        // In the chat list the earlier message sits above the reply.
        assertTrue(shown.indexOf("hello brian") < shown.indexOf("hi alice"));
    }

    @Test
    public void theInboxAvatarAndToolbarOpenTheirScreens() {
        twoUsers();
        // The other user's message is posted directly with the first chat's key, so the inbox gets
        // a row for him without his phone.
        postAs("brian", "alice", aliceWritesBrian("hi"), "hello from brian", null, null, null);
        Activity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        idleUntil("inbox", () -> texts(inbox, R.id.list_of_inbox_items).contains("brian"));
        settle();

        View row = ((ListView) inbox.findViewById(R.id.list_of_inbox_items)).getChildAt(0);
        // A tap on the row's avatar opens the profile picture popup instead of the chat.
        touch(row.findViewById(R.id.participant_Image), 10, 10);
        Intent popup = shadowOf(inbox).getNextStartedActivity();
        assertEquals(ProfilePicturePopupActivity.class.getName(), popup.getComponent().getClassName());
        // The popup gets a contact with id -1, filled with the row's user name and the backend's
        // id for that user.
        assertEquals(-1, ProfilePicturePopupActivity.currentContact.getId());
        assertEquals("brian", ProfilePicturePopupActivity.currentContact.getUserName());
        assertEquals(server.store.byUserName("brian").id, ProfilePicturePopupActivity.currentContact.getUserId());
        Activity profile = start(popup); // brian is no contact of alice: Message still opens the chat with him
        profile.findViewById(R.id.send_messageCantainer).performClick();
        Activity chat = next(profile);
        loaded();
        assertEquals("brian", chat.getIntent().getStringExtra("participant"));
        assertTrue(texts(chat, R.id.single_chat_list).contains("hello from brian"));
        sendAndReload(chat, "hi again");
        // Three items: the first text, the posted message and this reply.
        assertEquals(3, serverConversation("alice", "brian").size());

        inbox.findViewById(R.id.compose_toolbar_btn).performClick();
        assertEquals(ComposeMessageActivity.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
        inbox.findViewById(R.id.call_toolbar_btn).performClick();
        assertEquals(DialerActivity.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
        inbox.findViewById(R.id.invite_toolbar_btn).performClick();
        // Invite starts a chooser. The share intent is its EXTRA_INTENT, with the invite link in
        // the text and the inviter's full name in the subject.
        Intent share = shadowOf(inbox).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://app.example/invite/"));
        assertEquals("New invitation from alice Tester!", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void scrollingUpLoadsTheOlderPageOnce() throws Exception {
        twoUsers();
        String key = aliceWritesBrian("m1");
        File photo = File.createTempFile("photo", ".jpg");
        byte[] jpeg = "jpeg bytes".getBytes();
        try (FileOutputStream out = new FileOutputStream(photo)) { out.write(jpeg); }
        // Posts m2 to m12 with the same key, 12 messages with m1. Only m11 carries the photo.
        for (int i = 2; i <= 12; i++) {
            postAs("alice", "brian", key, "m" + i, i == 11 ? photo : null, i == 11 ? jpeg : null, "image/jpeg");
        }
        onOwnPhone("brian");
        syncKeys();
        ActivityController<ChatActivity> chat = openChat("alice", false);
        // The first page holds ten messages, newest first: m12 at index 0 down to m3 at index 9.
        assertEquals(10, ChatFragment.listOfMessageViews.size());
        assertEquals("m12", ChatFragment.listOfMessageViews.get(0).getSenderContent());
        assertEquals("m3", ChatFragment.listOfMessageViews.get(9).getSenderContent());

        ListView list = chat.get().findViewById(R.id.single_chat_list);
        // Moving to the top row is expected to load the older page. 100 ms of looper time lets the
        // scroll handling run.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        loaded();
        assertEquals(12, ChatFragment.listOfMessageViews.size());
        // The older page adds m2 and m1, giving 12, with m1 last.
        assertEquals("m1", ChatFragment.listOfMessageViews.get(11).getSenderContent());
        Set<Long> queued = new HashSet<>();
        // Set.add returns false on a repeat, so each queued download must have its own message id.
        // A single id means the photo in m11 was queued only once across both loads.
        for (DownloadableFile f : ChatFragment.filesToDownload) assertTrue(queued.add(f.getMsgID()));
        assertEquals(1, queued.size());
    }

    // --- Job 4: files ---

    @Test
    public void anAudioClipRecordedInAChatIsPlayedByTheOtherUser() throws Exception {
        twoUsers();
        // External storage is mounted here. The removed case is covered by another test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        aliceWritesBrian("listen");
        ActivityController<ChatActivity> chat = openChat("brian", false);
        chat.get().findViewById(R.id.single_chat_attach_Btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 3 of the attach dialog starts the recorder for a result.
        shadowOf(dialog).clickOnItem(3);
        Intent recordIntent = shadowOf(chat.get()).getNextStartedActivityForResult().intent;
        AudioRecorderActivity recorder = start(recordIntent);
        // The first tap begins the recording. The test then writes the clip to the output path the
        // chat asked for, and the second tap ends the recording.
        recorder.findViewById(R.id.audio_recorder_button).performClick();
        byte[] clip = "AAC clip bytes".getBytes();
        try (FileOutputStream out = new FileOutputStream(recordIntent.getStringExtra(MediaStore.EXTRA_OUTPUT))) { out.write(clip); }
        recorder.findViewById(R.id.audio_recorder_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        // The recorder's result is passed back to the chat by hand, because Robolectric does not
        // deliver results between activities.
        shadowOf(chat.get()).receiveResult(recordIntent, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());
        send(chat.get(), "a clip");
        idleUntil("uploaded", () -> serverConversation("alice", "brian").size() == 2);
        // The newest stored item carries a file named audio.aac.
        assertEquals("audio.aac", serverConversation("alice", "brian").get(0).getRelatedFile().getOriginalName());

        onOwnPhone("brian");
        syncKeys();
        ActivityController<ChatActivity> brianChat = openChat("alice", false);
        // Waits for the newest message's preview download before the row is tapped.
        idleUntil("preview", () -> ChatFragment.listOfMessageViews.get(0).isDownloadedPreviewMedia());
        assertTrue(texts(brianChat.get(), R.id.single_chat_list).contains("a clip"));
        ListView rows = brianChat.get().findViewById(R.id.single_chat_list);
        // The last laid-out child is the clip's row.
        View clipRow = rows.getChildAt(rows.getChildCount() - 1);
        clipRow.performClick();
        // The first tap downloads the file and only shows a toast. The second tap opens the
        // player.
        idleUntil("downloaded", () -> "File Downloaded ... Click again to play !".equals(ShadowToast.getTextOfLatestToast()));
        clipRow.performClick();
        Intent play = shadowOf(brianChat.get()).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(3, play.getIntExtra("MediaType", -1));
        // The player reads ChatFragment.selectedFile, which must hold exactly the recorded bytes.
        assertArrayEquals(clip, ChatFragment.selectedFile);
    }

    /** Picks a file in the chat's attach dialog ("Media") and sends it with a caption. */
    private static void sendPicked(Activity chat, File file, String caption) {
        // Item 0 starts a chooser for a result. The picked file comes back as the result's data
        // Uri.
        chat.findViewById(R.id.single_chat_attach_Btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent chooser = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The media container is visible once a file is attached, before the caption is sent.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.mediaContainer).getVisibility());
        sendAndReload(chat, caption);
    }

    /** The chat row showing the text, as the list makes it when scrolled to it. */
    private static View row(Activity chat, String text) {
        // Builds each row with getView, as scrolling would, and returns the first row whose shown
        // texts include the text. It fails if none does.
        ListView rows = chat.findViewById(R.id.single_chat_list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View v = rows.getAdapter().getView(i, null, rows);
            if (visibleTexts(v).contains(text)) return v;
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void aPhotoAndADocumentPickedFromFilesOpenForTheOtherUser() throws Exception {
        // Robolectric's MimeTypeMap starts without these extensions, so they are registered before
        // any type is derived from a file name.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        File photo = File.createTempFile("beach", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 40x30 JPEG, so that the photo decodes as an image, unlike the plain byte
            // strings used elsewhere.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        File pdf = File.createTempFile("notes", ".pdf");
        // Only the PDF header bytes are written.
        try (FileOutputStream out = new FileOutputStream(pdf)) { out.write("%PDF-1.4".getBytes()); }
        twoUsers();
        aliceWritesBrian("files follow");
        ActivityController<ChatActivity> chat = openChat("brian", false);
        sendPicked(chat.get(), photo, "a photo");
        sendPicked(chat.get(), pdf, "a document");
        List<ConversationItem> stored = serverConversation("alice", "brian");
        // Newest first: the document sent last is at index 0 and the photo at index 1.
        assertEquals("application/pdf", stored.get(0).getRelatedFile().getMimeType());
        assertEquals("image/jpeg", stored.get(1).getRelatedFile().getMimeType());

        onOwnPhone("brian");
        syncKeys();
        ActivityController<ChatActivity> brianChat = openChat("alice", false);
        idleUntil("previews", () -> ChatFragment.listOfMessageViews.get(0).isDownloadedPreviewMedia()
                && ChatFragment.listOfMessageViews.get(1).isDownloadedPreviewMedia());
        row(brianChat.get(), "a photo").performClick();
        Intent show = shadowOf(brianChat.get()).getNextStartedActivity();
        // The photo row opens the popup with MediaType 1 and sets PopupActivity.image.
        assertEquals(1, show.getIntExtra("MediaType", -1));
        assertNotNull(PopupActivity.image);
        row(brianChat.get(), "a document").performClick();
        show = shadowOf(brianChat.get()).getNextStartedActivity();
        assertEquals(4, show.getIntExtra("MediaType", -1));
        // The document opens by link: MediaType 4 with the backend's download URL for the
        // document's file id.
        assertTrue(show.getStringExtra("MediaLink").endsWith("/messages/file/" + stored.get(0).getRelatedFile().getId() + "/download"));
    }

    // --- Job 5: delete ---

    @Test
    public void aMessageAndThenTheWholeConversationAreDeleted() {
        twoUsers();
        aliceWritesBrian("first");
        ActivityController<ChatActivity> chat = openChat("brian", false);
        sendAndReload(chat.get(), "second");
        ListView rows = chat.get().findViewById(R.id.single_chat_list);
        // The last laid-out row holds the newest message, "second".
        View last = rows.getChildAt(rows.getChildCount() - 1);
        // The three-dot button first reveals the row's edit options, and delete is one of them.
        last.findViewById(R.id.threeDotsContainer).performClick();
        assertEquals(View.VISIBLE, last.findViewById(R.id.edit_components_container).getVisibility());
        last.findViewById(R.id.user_message_chat_item_options_delete_container).performClick();
        idleUntil("deleted", () -> serverConversation("alice", "brian").size() == 1);
        loaded();
        assertFalse(texts(chat.get(), R.id.single_chat_list).contains("second"));

        Activity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        idleUntil("inbox", () -> texts(inbox, R.id.list_of_inbox_items).contains("brian"));
        View row = ((ListView) inbox.findViewById(R.id.list_of_inbox_items)).getChildAt(0);
        // A leftward swipe, x 300 to 200 to 50, reveals the inbox row's options. The tapped option
        // then removes the whole conversation.
        touch(row, 300, 200, 50);
        row.findViewById(R.id.user_message_chat_item_options_cancel_container).performClick();
        idleUntil("row gone", () -> !texts(inbox, R.id.list_of_inbox_items).contains("brian"));
        // the row goes at once; the server's delete runs on its own task
        idleUntil("conversation deleted on the server", () -> ((GetInboxResponse) new ClearRestAPI()
                .get("/messages/alice", null, GetInboxResponse.class).getContent()).getInbox().isEmpty());
    }

    // --- Job 6: SMS ---

    @Test
    public void anSmsChatSendsThroughThePlanAndShowsTheTextsAsSent() {
        twoUsers();
        aliceWritesBrian("keyed chat first");
        // The plan is set on the backend's stored user. "Basic" lets the SMS go out, and "Free" is
        // refused below.
        server.store.byUserName("alice").planName = "Basic";
        // The SMS participant is a phone number that no registered user has.
        ActivityController<ChatActivity> sms = openChat("5559990000", true);
        sendAndReload(sms.get(), "hi phone");
        assertTrue(texts(sms.get(), R.id.single_chat_list).contains("hi phone"));

        AddContact pat = new AddContact();
        pat.setFirstName("Pat");
        pat.setLastName("Phone");
        pat.setPhoneNumber("5559990000");
        // Saving the number as the contact Pat Phone lets the inbox show that name in place of the
        // number.
        new ClearRestAPI().post("/users/alice/contacts", pat, null, AddContactResponse.class);
        Activity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        idleUntil("inbox", () -> texts(inbox, R.id.list_of_inbox_items).contains("Pat Phone"));
        touch(((ListView) inbox.findViewById(R.id.list_of_inbox_items)).getChildAt(0), 100, 100);
        Activity opened = next(inbox);
        loaded();
        // Opened from the inbox row, the chat is an SMS chat and shows the contact's name in its
        // toolbar.
        assertTrue(ChatFragment.isSms);
        assertEquals("Pat Phone", ((TextView) opened.findViewById(R.id.single_chat_participant)).getText().toString());
        assertTrue(texts(opened, R.id.single_chat_list).contains("hi phone"));
        // After one SMS sent on the Basic plan, the reported remaining count is 99.
        idleUntil("plan usage", () -> ChatFragment.messagesRemaining == 99);

        server.store.byUserName("alice").planName = "Free";
        send(opened, "not on a free plan");
        idleUntil("refused", () -> "The message was not sent because you have Free plan.".equals(ShadowToast.getTextOfLatestToast()));
        // The refused text never reached the server: only the first SMS is stored.
        assertEquals(1, serverConversation("alice", "5559990000").size());
    }

    // --- Job 7: self-destructing messages ---

    @Test
    public void aTimedMessageDisappearsOnceItsTimeRunsOutAfterBeingSeen() throws Exception {
        twoUsers();
        aliceWritesBrian("plain");
        ActivityController<ChatActivity> chat = openChat("brian", false);
        ((EditText) chat.get().findViewById(R.id.single_chat_text_Field)).setText("burn after reading");
        chat.get().findViewById(R.id.single_chat_timer_Btn).performClick();
        AlertDialog timer = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the timer dialog, confirmed with the positive button, sends the typed text as
        // a timed message.
        shadowOf(timer).clickOnItem(0);
        timer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil("sent", () -> serverConversation("alice", "brian").size() == 2);

        onOwnPhone("brian");
        syncKeys();
        ActivityController<ChatActivity> brianChat = openChat("alice", false);
        assertTrue(texts(brianChat.get(), R.id.single_chat_list).contains("burn after reading"));
        // Child 1 is the timed message below the plain one. Its countdown is shown and is at most
        // 30.
        TextView countdown = ((ListView) brianChat.get().findViewById(R.id.single_chat_list)).getChildAt(1).findViewById(R.id.chat_item_timer);
        assertTrue(countdown.isShown() && Integer.parseInt(countdown.getText().toString()) <= 30);
        // Both clocks move 31 seconds. The backend's seen times go back, and the main looper runs
        // 31 seconds so the app's countdown ends.
        serverClockMoves(31);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        loaded();
        assertFalse(texts(brianChat.get(), R.id.single_chat_list).contains("burn after reading"));
        // Only the plain message is left on the server.
        assertEquals(1, serverConversation("alice", "brian").size());
    }

    /** Time passes on the server: each seen message was seen that many seconds earlier. */
    private void serverClockMoves(long seconds) throws Exception {
        // Walks the backend's Data extension by reflection, through its convs list and each
        // conversation's items. An item with a positive seenAt in milliseconds moves back, so 31
        // seconds turns 1000000 into 969000. Items with 0 stay unseen.
        Object data = server.store.ext(Class.forName("stubs.backend.Data"));
        for (Object conv : (List<?>) field(data, "convs")) {
            for (Object m : (List<?>) field(conv, "items")) {
                Field seenAt = m.getClass().getDeclaredField("seenAt");
                seenAt.setAccessible(true);
                if (seenAt.getLong(m) > 0) seenAt.setLong(m, seenAt.getLong(m) - seconds * 1000);
            }
        }
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    // --- Job 8: profile and call from a chat ---

    @Test
    public void theChatOpensTheProfileAndCallsTheOtherParty() {
        twoUsers();
        aliceWritesBrian("call me");
        onOwnPhone("brian");
        syncKeys();
        ActivityController<ChatActivity> chat = openChat("alice", false);
        // The call state is static and shared across tests, so it is cleared before the call
        // button is tapped.
        uCallUtilities.setVoipCall(null); // no call in progress
        chat.get().findViewById(R.id.call_toolbar_btn).performClick();
        Intent call = shadowOf(chat.get()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("alice", call.getStringExtra("UserToCall"));
        uCallUtilities.setVoipCall(null); // that call has ended

        // Tapping the participant's name opens the profile, passing that user name as userNo.
        chat.get().findViewById(R.id.single_chat_participant).performClick();
        Intent profile = shadowOf(chat.get()).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("alice", profile.getStringExtra("userNo"));

        // back from the profile: the row's call button calls alice, not brian himself
        chat.pause().resume();
        ListView rows = chat.get().findViewById(R.id.single_chat_list);
        rows.getChildAt(0).findViewById(R.id.user_message_chat_item_options_call_container).performClick();
        call = shadowOf(chat.get()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("alice", call.getStringExtra("UserToCall"));
    }

    // --- the rules the jobs rest on ---

    @Test
    public void eachChatUsesItsOwnKey() {
        twoUsers();
        register("carol", "secret1", "5550003333");
        aliceWritesBrian("to brian");
        // a chat with no conversation yet, left without sending
        openChat("carol", false);
        // the chat with brian keeps its key: alice still reads what she sends there
        ActivityController<ChatActivity> chat = openChat("brian", false);
        sendAndReload(chat.get(), "still brian's key");
        assertTrue(texts(chat.get(), R.id.single_chat_list).contains("still brian's key"));
        // Still one key row: the chat with carol stored none, and the send to brian reused his
        // key.
        assertEquals(1, SecurityKey.listAll(SecurityKey.class).size());
        // and a chat without a key shows the texts as they are
        server.store.byUserName("alice").planName = "Basic";
        ActivityController<ChatActivity> sms = openChat("5559990000", true);
        sendAndReload(sms.get(), "plain sms");
        assertTrue(texts(sms.get(), R.id.single_chat_list).contains("plain sms"));
    }

    @Test
    public void retryAfterAFailedSendSendsTheSameText() {
        twoUsers();
        aliceWritesBrian("first");
        ActivityController<ChatActivity> chat = openChat("brian", false);
        // With the proxy pointed at port 1 the send's request fails. The real port is restored
        // before the retry.
        System.setProperty("http.proxyPort", "1");
        send(chat.get(), "again please");
        idleUntil("failed", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Error Sending Message!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // The error dialog's positive button sends the same text again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil("resent", () -> serverConversation("alice", "brian").size() == 2);
        loaded();
        assertTrue(texts(chat.get(), R.id.single_chat_list).contains("again please"));
    }

    @Test
    public void aReloadWhileAPreviewIsDownloadingKeepsTheMessages() throws Exception {
        twoUsers();
        String key = aliceWritesBrian("m1");
        File photo = File.createTempFile("photo", ".jpg");
        byte[] jpeg = "jpeg bytes".getBytes();
        try (FileOutputStream out = new FileOutputStream(photo)) { out.write(jpeg); }
        onOwnPhone("brian");
        syncKeys();
        // The chat is open before the photo is posted, so the reloads below are what fetch it.
        openChat("alice", false);
        postAs("alice", "brian", key, "a photo", photo, jpeg, "image/jpeg");
        // the app's downloads wait (a slow network) while the conversation reloads twice
        CountDownLatch slow = new CountDownLatch(1);
        ThreadPoolExecutor pool = uUtilities.getPoolExecutor();
        // Fills every thread of the app's pool with one blocking task, so its preview downloads
        // wait until the latch opens.
        for (int i = 0; i < pool.getMaximumPoolSize(); i++) {
            pool.execute(() -> { try { slow.await(); } catch (InterruptedException e) { throw new RuntimeException(e); } });
        }
        try {
            for (int i = 0; i < 2; i++) {
                // getMessages runs on AsyncTask's pool, which the blocking tasks do not occupy,
                // twice in a row.
                new ChatFragment.getMessages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                idleUntil("reloaded", () -> !ChatFragment.isLoadingMessages);
            }
            // Both reloads keep exactly two messages, m1 and the photo.
            assertEquals(2, ChatFragment.listOfMessageViews.size());
        } finally {
            // The latch opens even if an assertion fails, which frees the app's pool for later
            // tests.
            slow.countDown();
        }
        loaded();
        idleUntil("preview", () -> ChatFragment.listOfMessageViews.get(0).isDownloadedPreviewMedia());
        assertEquals("a photo", ChatFragment.listOfMessageViews.get(0).getSenderContent());
    }

    @Test
    public void theToolbarCallsTheOtherPartyAfterTheChatIsResumed() {
        twoUsers();
        aliceWritesBrian("call me");
        ActivityController<ChatActivity> chat = openChat("brian", false);
        chat.pause().resume(); // e.g. back from the profile
        loaded();
        uCallUtilities.setVoipCall(null); // no call in progress
        chat.get().findViewById(R.id.call_toolbar_btn).performClick();
        Intent call = shadowOf(chat.get()).getNextStartedActivity();
        assertNotNull(call);
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        // The toolbar calls the other party, brian, not the signed-in user.
        assertEquals("brian", call.getStringExtra("UserToCall"));
        uCallUtilities.setVoipCall(null); // that call has ended
    }

    @Test
    public void aCancelledCameraLeavesNothingToSendInTheChat() {
        twoUsers();
        aliceWritesBrian("no photo");
        ActivityController<ChatActivity> chat = openChat("brian", false);
        // the camera (Take Picture, Record Video) answers cancelled; the request itself can't be started
        // here, as Android's scan of its file URI needs the media provider
        ChatFragment fragment = (ChatFragment) chat.get().getFragmentManager().findFragmentById(R.id.chat_fragment_container);
        // Request codes 1 and 2 both come back as RESULT_CANCELED with null data. The media
        // container must stay hidden after each one.
        for (int request : new int[]{1, 2}) {
            fragment.onActivityResult(request, Activity.RESULT_CANCELED, null);
            assertFalse(chat.get().findViewById(R.id.mediaContainer).isShown());
        }
        sendAndReload(chat.get(), "just text");
        assertEquals("just text", ChatFragment.listOfMessageViews.get(0).getSenderContent());
        // The text sent after the cancellations carries no file.
        assertNull(serverConversation("alice", "brian").get(0).getRelatedFile());
    }

    @Test
    public void anAudioClipIsRecordedAndSentWithNoExternalStorage() throws Exception {
        twoUsers();
        // With external storage removed, the recorder still gets an output path and the clip
        // uploads as audio.aac.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        aliceWritesBrian("listen");
        ActivityController<ChatActivity> chat = openChat("brian", false);
        chat.get().findViewById(R.id.single_chat_attach_Btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        Intent recordIntent = shadowOf(chat.get()).getNextStartedActivityForResult().intent;
        AudioRecorderActivity recorder = start(recordIntent);
        recorder.findViewById(R.id.audio_recorder_button).performClick();
        try (FileOutputStream out = new FileOutputStream(recordIntent.getStringExtra(MediaStore.EXTRA_OUTPUT))) { out.write("AAC clip bytes".getBytes()); }
        recorder.findViewById(R.id.audio_recorder_button).performClick();
        shadowOf(chat.get()).receiveResult(recordIntent, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());
        send(chat.get(), "a clip");
        idleUntil("uploaded", () -> serverConversation("alice", "brian").size() == 2);
        assertEquals("audio.aac", serverConversation("alice", "brian").get(0).getRelatedFile().getOriginalName());
    }

    @Test
    public void anAudioPopupWithNoBytesToPlayCloses() {
        // selectedFile is static. With null there is nothing to play, so the popup finishes at
        // once.
        ChatFragment.selectedFile = null;
        Intent play = new Intent(RuntimeEnvironment.getApplication(), PopupActivity.class).putExtra("MediaType", 3);
        assertTrue(Robolectric.buildActivity(PopupActivity.class, play).setup().get().isFinishing());
    }

    @Test
    public void aDocumentLinkOpensWholeInTheViewerAndItsPagesStayThere() {
        // The link carries its own query string, so the test checks that it survives as a single
        // url parameter.
        String link = "http://files.example/messages/file/7/download?part=2&size=large";
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PopupActivity.class)
                .putExtra("MediaType", 4).putExtra("MediaLink", link);
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, open).setup().get();
        WebView viewer = popup.findViewById(R.id.document_attach);
        String loaded = shadowOf(viewer).getLastLoadedUrl();
        assertEquals("docs.google.com", Uri.parse(loaded).getHost());
        // getQueryParameter decodes the value, so equality shows that the whole link, including
        // its & and =, was encoded into url.
        assertEquals(link, Uri.parse(loaded).getQueryParameter("url"));
        WebViewClient client = shadowOf(viewer).getWebViewClient();
        // Viewer pages, even with extra parameters such as page=2, load inside the WebView
        // (false). Other hosts and mailto links are taken over (true).
        assertFalse(client.shouldOverrideUrlLoading(viewer, "https://docs.google.com/viewer?embedded=true&url=x&page=2"));
        assertTrue(client.shouldOverrideUrlLoading(viewer, "https://elsewhere.example/other.pdf"));
        assertTrue(client.shouldOverrideUrlLoading(viewer, "mailto:someone@mail.example"));
    }
}
