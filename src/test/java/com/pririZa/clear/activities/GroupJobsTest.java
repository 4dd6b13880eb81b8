/*
 * Robolectric tests that drive the Compose, chat, Add-to-group and inbox screens for several
 * registered users, then read the server back through ClearRestAPI to check what was stored. Tests
 * register users and contacts with users(), log one user in with onOwnPhone, and steer the screens
 * with pick, send, tap and direct clicks. Encryption is checked by decrypting stored content with
 * the SecurityKey saved on the phone, and by comparing that key with the server's copy unwrapped
 * through serverKey. Many assertions read static fields such as ChatFragment.groupChatId and
 * ComposeMessageActivity.actualContactList, so the order of steps within a test matters.
 */
package com.pririZa.clear.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pririZa.clear.AppTestBase;
import com.pririZa.clear.Fragments.ChatFragment;
import com.pririZa.clear.HelperClasses.SecurityHelper;
import com.pririZa.clear.R;
import com.pririZa.clear.database.entity.SecurityKey;
import com.pririZa.clear.encryption.AesUtils;
import com.pririZa.clear.uUtilities.uUtilities;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;
import net.galvilin.clear.AndroidRestClient.ClearRestAPI;
import net.galvilin.clear.AndroidRestClient.Models.AddContact;
import net.galvilin.clear.AndroidRestClient.Models.ContactCustom;
import net.galvilin.clear.AndroidRestClient.Models.ConversationItem;
import net.galvilin.clear.AndroidRestClient.Models.GetConversationResponse;
import net.galvilin.clear.AndroidRestClient.Models.GetGroupConversationResponse;
import net.galvilin.clear.AndroidRestClient.Models.GetParticipantsResponse;
import net.galvilin.clear.AndroidRestClient.Models.GroupMessage;
import net.galvilin.clear.AndroidRestClient.Models.NewGroupMessage;
import net.galvilin.clear.AndroidRestClient.Models.SyncKeysResponse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Compose (1:1, group, SMS, attachment, share) and group chats, with several users on the backend stand-in. */
public class GroupJobsTest extends AppTestBase {

    // --- helpers ---

    /** The owner's contact: an app user (by name) or a phone number (name null). */
    private static void contact(String owner, String userName, String phone, String first) {
        // Builds the request body; the last name is always "Contact", so rows for these contacts
        // read as the first name plus "Contact", e.g. "Bobby Contact" in the add-list test.
        AddContact c = new AddContact();
        c.setUserName(userName);
        c.setPhoneNumber(phone);
        c.setFirstName(first);
        c.setLastName("Contact");
        // Passes null for the remaining arguments, so no photo is sent; any status other than 200
        // fails the calling test before its screens are touched.
        assertEquals(200, new ClearRestAPI().addContactWithPhoto("/users/" + owner + "/contacts", c, null, null, null, null).getResponseCode());
    }

    /**
     * Registers each name with the password "pw-" plus the name, which onOwnPhone(user) later
     * rebuilds, and a phone number ending in its index, e.g. the third name gets 5550000002.
     */
    private void users(String... names) {
        for (int i = 0; i < names.length; i++) register(names[i], "pw-" + names[i], "555000000" + i);
        // Starts at 1, so the first name owns the contact book and is never its own contact; a
        // single name adds no contacts. The first name is capitalised, e.g. "bobby" becomes
        // "Bobby", which is the label pick() matches.
        for (int i = 1; i < names.length; i++) contact(names[0], names[i], null, Character.toUpperCase(names[i].charAt(0)) + names[i].substring(1));
    }

    /** Logs the user in on a phone of its own (no session, keys or contacts of the user before); returns the inbox. */
    private Activity onOwnPhone(String user) {
        // Clearing the static list first means the wait below can only pass once this user's
        // contacts have loaded, not those left by a user logged in earlier.
        uUtilities.setContactList(null);
        Activity inbox = onOwnPhone(user, "pw-" + user);
        idleUntil("contacts", () -> uUtilities.getContactList() != null);
        return inbox;
    }

    /**
     * Opens Compose from the inbox toolbar, takes the activity the click started, and settles
     * pending work so the contact list is ready for pick().
     */
    private static ComposeMessageActivity compose(Activity inbox) {
        inbox.findViewById(R.id.compose_toolbar_btn).performClick();
        ComposeMessageActivity c = next(inbox);
        settle();
        return c;
    }

    /** Taps the contact row whose first name is given (Compose or Add-to-group list). */
    private static void pick(Activity a, String first) {
        // Clicks the first row whose first name matches exactly; on Compose the contact at index i
        // comes from the static actualContactList rather than the adapter, so that list and the
        // adapter rows must be in the same order.
        ListView list = a.findViewById(R.id.settings_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ContactCustom c = a instanceof ComposeMessageActivity ? ComposeMessageActivity.actualContactList.listOFContactData.get(i)
                    : (ContactCustom) list.getAdapter().getItem(i);
            if (c.getFirstName().equals(first)) {
                // Builds a fresh view for position i and passes i as both position and id, so rows
                // that are not laid out can still be clicked; clicking a picked contact again
                // unpicks it, as the one-recipient test relies on.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // A misspelt or filtered-out name fails the test here instead of sending to nobody.
        throw new AssertionError("no contact " + first);
    }

    /**
     * Does not wait: callers then poll isFinishing or read the latest toast or dialog. An empty
     * recipient text is used when contacts were picked.
     */
    private static void send(ComposeMessageActivity c, String to, String text) {
        ((EditText) c.findViewById(R.id.compose_message_search_contactsET)).setText(to);
        ((EditText) c.findViewById(R.id.composeMessageTextfieldET)).setText(text);
        c.findViewById(R.id.compose_message_send_btn).performClick();
    }

    /**
     * Feeds the view's registered touch listener a down then an up at (100, 10), 20 ms apart,
     * imitating a short tap; a view with no touch listener makes this throw.
     */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        View.OnTouchListener l = shadowOf(v).getOnTouchListener();
        l.onTouch(v, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        l.onTouch(v, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 10, 0));
    }

    /**
     * Only what visibleTexts finds under the view; rows() is used where list rows may not be laid
     * out.
     */
    private static List<String> texts(Activity a, int id) {
        return visibleTexts(a.findViewById(id));
    }

    /** The texts of all the rows of a list, laid out or not. */
    private static List<String> rows(Activity a, int id) {
        // Asks the adapter for a new view at every position, so rows scrolled off screen are
        // included, e.g. all 12 rows of a 12-message chat.
        ListView list = a.findViewById(id);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) texts.addAll(visibleTexts(list.getAdapter().getView(i, null, list)));
        return texts;
    }

    /**
     * Runs settle() after a chat opens, so its messages are loaded before rows are read.
     */
    private static void chatLoaded() {
        settle();
    }

    /** Alice writes to bobby and carol from Compose; returns the group chat that opens. */
    private static ChatActivity aliceStartsAGroup(Activity aliceInbox, String text) {
        // Two picked contacts make the send create a group; the chat is taken only after Compose
        // finishes, since it is the activity Compose started.
        ComposeMessageActivity c = compose(aliceInbox);
        pick(c, "Bobby");
        pick(c, "Carol");
        send(c, "", text);
        idleUntil("group sent", c::isFinishing);
        ChatActivity chat = next(c);
        chatLoaded();
        return chat;
    }

    private static List<GroupMessage> groupMessages(long group, String user, int page) {
        // Callers pass page 1 for the newest page; get(0) of the result is the latest message,
        // e.g. "hi all" right after it is sent.
        ClearHttpResponse r = new ClearRestAPI().get("/groups/" + group + "/messages/" + user + "?page=" + page, null, GetGroupConversationResponse.class);
        return ((GetGroupConversationResponse) r.getContent()).getMessages();
    }

    private static List<String> members(long group, String user) {
        // Keeps the server's order; a null participant list, as after the group is deleted, yields
        // an empty list, which the admin-delete test asserts.
        ClearHttpResponse r = new ClearRestAPI().get("/groups/" + group + "/" + user + "/participants", null, GetParticipantsResponse.class);
        List<String> names = new ArrayList<>();
        if (((GetParticipantsResponse) r.getContent()).getParticipants() != null) {
            ((GetParticipantsResponse) r.getContent()).getParticipants().forEach(p -> names.add(p.getUserName()));
        }
        return names;
    }

    private static List<ConversationItem> conversation(String me, String other) {
        // Always page 1 with the first argument as sender side; callers take get(0) as the latest
        // item.
        ClearHttpResponse r = new ClearRestAPI().get("/messages/conversation?first=" + me + "&second=" + other + "&page=1", null, GetConversationResponse.class);
        return ((GetConversationResponse) r.getContent()).getItems();
    }

    /** The chat key the server holds for the user (of the given type and id), unwrapped on the user's phone. */
    private static String serverKey(String user, String type, long chatId) {
        // Scans all the user's synced keys for the chat type ("conversation" or "group_chat") and
        // id, unwrapping the match on this phone so it compares directly with the locally stored
        // key; null when nothing matches.
        ClearHttpResponse r = new ClearRestAPI().get("/keys/" + user, null, SyncKeysResponse.class);
        for (SecurityKey k : ((SyncKeysResponse) r.getContent()).getUserSecurityKeys()) {
            if (k.getChatType().equals(type) && k.getChatId() == chatId) return SecurityHelper.decryptWithUserPrivateKey(k.getKey());
        }
        return null;
    }

    /**
     * A temporary .jpg holding five bytes; the tests compare only its name with the stored file's
     * original name.
     */
    private static File image() throws Exception {
        File f = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3}); }
        return f;
    }

    /**
     * An ACTION_SEND intent of type image/jpeg carrying a file URI in EXTRA_STREAM, the shape of a
     * share from another app into Compose.
     */
    private static Intent share(File f) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ComposeMessageActivity.class);
        i.setAction(Intent.ACTION_SEND);
        i.setType("image/jpeg");
        i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
        return i;
    }

    // --- Job 1: Compose to one contact ---

    @Test
    public void composeToOneContactSendsAMessageAndOpensTheConversation() {
        // Two users, so the first has exactly one contact, "Bobby".
        users("alice", "bobby");
        ComposeMessageActivity c = compose(onOwnPhone("alice"));
        pick(c, "Bobby");
        send(c, "", "hello bobby");
        idleUntil("sent", c::isFinishing);
        // Compose shows this toast on a successful text-only send before finishing.
        assertEquals("Message Sent Succesfully!", ShadowToast.getTextOfLatestToast());
        ChatActivity chat = next(c);
        // A single recipient opens a 1:1 chat whose participant extra is the recipient's user
        // name.
        assertEquals("bobby", chat.getIntent().getStringExtra("participant"));
        chatLoaded();
        assertTrue(texts(chat, R.id.single_chat_list).contains("hello bobby"));
        // The server copy must not contain the plaintext, which shows the sender content is stored
        // encrypted.
        ConversationItem stored = conversation("alice", "bobby").get(0);
        assertFalse(stored.getSenderContent().contains("hello"));
        // The first key saved on the phone is the conversation key; the server's copy for the
        // sender, once unwrapped, must be identical.
        SecurityKey key = SecurityKey.listAll(SecurityKey.class).get(0);
        assertEquals(key.getKey(), serverKey("alice", "conversation", key.getChatId()));
    }

    // --- Job 2: Compose to several contacts ---

    @Test
    public void composeToTwoContactsCreatesAGroupThatEveryMemberReads() {
        users("alice", "bobby", "carol");
        Activity aliceInbox = onOwnPhone("alice");
        ChatActivity chat = aliceStartsAGroup(aliceInbox, "hello all");
        // -1 is returned only when the chat was opened without a group id.
        long group = chat.getIntent().getLongExtra("groupChatId", -1);
        assertTrue(texts(chat, R.id.single_chat_list).contains("hello all"));
        // Three members give the header "you and 2 others".
        assertTrue(visibleTexts(chat.getWindow().getDecorView()).contains("you and 2 others"));
        // The creator comes first, then the picked contacts in the order they were picked.
        assertEquals(List.of("alice", "bobby", "carol"), members(group, "alice"));
        String key = SecurityHelper.findSecurityKeyByGroupId(group).getKey();
        assertEquals(key, serverKey("alice", "group_chat", group));
        // Decrypting the newest stored group message with the phone's group key must give back the
        // text that was sent.
        assertEquals("hello all", new AesUtils().new AesKey(key).decrypt(groupMessages(group, "alice", 1).get(0).getContent()));
        // alice's inbox: the group, its last message, and 1 message of hers not read by all yet
        Activity own = Robolectric.buildActivity(InboxActivity.class).setup().get();
        // The inbox loads after setup, so its expected texts are polled rather than read once.
        idleUntil("alice's inbox", () -> texts(own, R.id.list_of_inbox_items).containsAll(List.of("bobby, carol", "hello all", "1")));

        // Each other member logs in on its own phone and syncs keys, so the group key is present
        // there before the inbox is built; its title lists the two other members.
        for (String member : new String[]{"bobby", "carol"}) {
            onOwnPhone(member);
            syncKeys();
            Activity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
            idleUntil(member + "'s inbox", () -> texts(inbox, R.id.list_of_inbox_items).contains("hello all"));
            assertTrue(texts(inbox, R.id.list_of_inbox_items).contains(member.equals("bobby") ? "alice, carol" : "alice, bobby"));
        }
    }

    // --- Job 3: SMS from Compose ---

    @Test
    public void composeToATypedNumberOrAPhoneOnlyContactSendsAnSms() {
        // Only one user, so the only contact is the phone-only one added next.
        users("alice");
        contact("alice", null, "5558887777", "Pat");
        // A paid plan; left as registered, the same typed-number send shows an upgrade dialog
        // instead, as the plan test shows.
        server.store.byUserName("alice").planName = "Basic";
        ComposeMessageActivity c = compose(onOwnPhone("alice"));
        // Compose fetches the remaining message count after opening; the send below is only made
        // once 100 has arrived.
        idleUntil("usage", () -> ComposeMessageActivity.messagesRemaining == 100);
        // A typed number with no picked contact is sent as an SMS.
        send(c, "5559990000", "hi number");
        AlertDialog caution = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("For erasable untraceable msgs, BOTH parties need CLEAR.!", shadowOf(caution).getMessage());
        // Confirming the caution dialog is what sends the SMS and starts the chat.
        caution.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(c).getNextStartedActivity();
        assertEquals("5559990000", opened.getStringExtra("participant"));
        // The static flag tells the chat fragment that this conversation is an SMS thread.
        assertTrue(ChatFragment.isSms);
        settle();
        // Unlike app-to-app messages, the stored SMS content is the plaintext itself.
        assertEquals("hi number", conversation("alice", "5559990000").get(0).getSenderContent());
        // The started chat is built by hand from the recorded intent, since it is only recorded,
        // not run.
        ActivityController<ChatActivity> sms = Robolectric.buildActivity(ChatActivity.class, opened).setup();
        settle();
        assertTrue(rows(sms.get(), R.id.single_chat_list).contains("hi number"));
        sms.pause().stop().destroy(); // back to the inbox

        // a phone-only contact: its number, whatever the search text
        ComposeMessageActivity c2 = compose(Robolectric.buildActivity(InboxActivity.class).setup().get());
        ((EditText) c2.findViewById(R.id.compose_message_search_contactsET)).setText("pa");
        pick(c2, "Pat");
        ((EditText) c2.findViewById(R.id.composeMessageTextfieldET)).setText("hi pat");
        c2.findViewById(R.id.compose_message_send_btn).performClick();
        // The same caution dialog appears for a phone-only contact and must be confirmed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        idleUntil("sms sent", c2::isFinishing);
        assertEquals("5558887777", shadowOf(c2).getNextStartedActivity().getStringExtra("participant"));
        assertEquals("hi pat", conversation("alice", "5558887777").get(0).getSenderContent());
    }

    // --- Job 4: attachment and share into the app ---

    @Test
    public void aSharedPhotoIsSentToOneContactWithTheConversationKey() throws Exception {
        // Three shares in a row: plain text, a busy-reply extra, then a photo.
        users("alice", "bobby");
        onOwnPhone("alice");
        Intent text = new Intent(RuntimeEnvironment.getApplication(), ComposeMessageActivity.class);
        text.setAction(Intent.ACTION_SEND);
        text.setType("text/plain");
        text.putExtra(Intent.EXTRA_TEXT, "look at this");
        // A text/plain share copies EXTRA_TEXT into the message field.
        ComposeMessageActivity t = start(text);
        assertEquals("look at this", ((EditText) t.findViewById(R.id.composeMessageTextfieldET)).getText().toString());
        // The customUsername extra prefills a fixed busy reply for that user.
        Intent busy = new Intent(RuntimeEnvironment.getApplication(), ComposeMessageActivity.class).putExtra("customUsername", "bobby");
        ComposeMessageActivity b = start(busy);
        assertEquals("I am busy for the moment, please call me later...", ((EditText) b.findViewById(R.id.composeMessageTextfieldET)).getText().toString());

        File photo = image();
        ComposeMessageActivity c = start(share(photo));
        settle();
        // The staged attachment's file name appears on the Compose screen before sending.
        assertTrue(visibleTexts(c.getWindow().getDecorView()).contains(photo.getName()));
        pick(c, "Bobby");
        send(c, "", "a photo");
        idleUntil("sent", c::isFinishing);
        // The attachment send path reports success with its own toast text, matched exactly here.
        assertEquals("Message Sent Successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals("bobby", shadowOf(c).getNextStartedActivity().getStringExtra("participant"));
        ConversationItem stored = conversation("alice", "bobby").get(0);
        // The server keeps the attached file's original name.
        assertEquals(photo.getName(), stored.getRelatedFile().getOriginalName());
        SecurityKey key = SecurityKey.listAll(SecurityKey.class).get(0);
        assertEquals(key.getKey(), serverKey("alice", "conversation", key.getChatId()));
        // The photo message's text is encrypted under the conversation key saved on the phone.
        assertEquals("a photo", new AesUtils().new AesKey(key.getKey()).decrypt(stored.getSenderContent()));
    }

    @Test
    public void aSharedPhotoToTwoContactsGoesToTheNewGroupUnderItsKey() throws Exception {
        // Same share as the previous test, but two picked contacts turn the send into a new group.
        users("alice", "bobby", "carol");
        onOwnPhone("alice");
        File photo = image();
        ComposeMessageActivity c = start(share(photo));
        settle();
        pick(c, "Bobby");
        pick(c, "Carol");
        send(c, "", "group photo");
        idleUntil("sent", c::isFinishing);
        // The group id comes from the chat Compose started after the send.
        long group = shadowOf(c).getNextStartedActivity().getLongExtra("groupChatId", -1);
        String key = SecurityHelper.findSecurityKeyByGroupId(group).getKey();
        assertNotEquals("", key);
        assertEquals(key, serverKey("alice", "group_chat", group));
        // The newest group message carries both the file and text encrypted under the new group's
        // key.
        GroupMessage m = groupMessages(group, "alice", 1).get(0);
        assertEquals(photo.getName(), m.getRelatedFile().getOriginalName());
        assertEquals("group photo", new AesUtils().new AesKey(key).decrypt(m.getContent()));
    }

    // --- Job 5: group chat ---

    @Test
    public void aMemberReadsTheGroupDecryptedSendsPagesAndSeesTheMembers() {
        // The group starts with m1, so after the loop below it holds m1 to m12.
        users("alice", "bobby", "carol");
        aliceStartsAGroup(onOwnPhone("alice"), "m1");
        long group = ChatFragment.groupChatId;
        AesUtils.AesKey key = new AesUtils().new AesKey(SecurityHelper.findSecurityKeyByGroupId(group).getKey());
        // Posts m2 to m12 straight to the server, 11 messages: even numbers from carol, odd from
        // alice, each encrypted with the group key read from this phone.
        for (int i = 2; i <= 12; i++) { // as carol's phone sends them
            NewGroupMessage m = new NewGroupMessage();
            m.setSenderUserName(i % 2 == 0 ? "carol" : "alice");
            m.setContent(key.encrypt("m" + i));
            m.setDeleteAfterSeconds(-1);
            assertEquals(200, new ClearRestAPI().postMessageWithFile("/groups/" + group + "/messages", m, null, null, null, null, null).getResponseCode());
        }

        // The second member logs in and syncs keys, so its phone can decrypt the group before the
        // inbox opens.
        onOwnPhone("bobby");
        syncKeys();
        Activity inbox2 = Robolectric.buildActivity(InboxActivity.class).setup().get();
        idleUntil("inbox", () -> texts(inbox2, R.id.list_of_inbox_items).contains("m12"));
        // Touches the top inbox row, which must be the group whose newest message is m12.
        tap(((ListView) inbox2.findViewById(R.id.list_of_inbox_items)).getChildAt(0));
        ChatActivity chat = next(inbox2);
        chatLoaded();
        assertEquals(group, ChatFragment.groupChatId);
        // Page 1 holds the 10 newest of 12 messages, m3 to m12, so m2 is absent; the sender name
        // "carol" is shown on her rows.
        List<String> shown = rows(chat, R.id.single_chat_list);
        assertTrue(shown.containsAll(List.of("m3", "m12", "carol")));
        assertFalse(shown.contains("m2"));
        // Tapping the participant header reveals the member list.
        chat.findViewById(R.id.single_chat_participant).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.List_of_users_cantainer).getVisibility());
        // The member list leaves out the viewing member and lists the others by name.
        assertEquals(List.of("carol Tester", "alice Tester"), rows(chat, R.id.List_of_users_cantainer));
        assertTrue(visibleTexts(chat.getWindow().getDecorView()).contains("you and 2 others"));

        // older page
        ((ListView) chat.findViewById(R.id.single_chat_list)).setSelection(0);
        // Selecting the first row and advancing the main looper 100 ms lets the chat run its
        // posted work and load the older page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        chatLoaded();
        // All 12 messages are now held; m1 at index 11 shows the list runs newest first.
        assertEquals(12, ChatFragment.listOfMessageViews.size());
        assertEquals("m1", ChatFragment.listOfMessageViews.get(11).getSenderContent());

        // send
        ((EditText) chat.findViewById(R.id.single_chat_text_Field)).setText("hi all");
        chat.findViewById(R.id.singe_chat_send_message_containerBtn).performClick();
        // 13 messages now exist, so page 1 holds 10; the newest must decrypt to "hi all".
        idleUntil("sent", () -> groupMessages(group, "alice", 1).size() == 10 && "hi all".equals(key.decrypt(groupMessages(group, "alice", 1).get(0).getContent())));
        chatLoaded();
        assertTrue(texts(chat, R.id.single_chat_list).contains("hi all"));
        // The message is stored under the member who sent it from this phone.
        assertEquals("bobby", groupMessages(group, "alice", 1).get(0).getSenderUserName());

        // a member deletes its own message, not another's
        deleteLastRow(chat);
        assertEquals("The message was deleted successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals("m12", key.decrypt(groupMessages(group, "alice", 1).get(0).getContent()));
        // The last row is now m12, posted by another member, so the delete is refused.
        deleteLastRow(chat);
        assertEquals("You cannot delete this message.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Counts toasts first, clicks delete on a fresh view of the adapter's last row, then waits for
     * one more toast, the delete's answer, before settling.
     */
    private static void deleteLastRow(ChatActivity chat) {
        ListView list = chat.findViewById(R.id.single_chat_list);
        int toasts = ShadowToast.shownToastCount();
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)
                .findViewById(R.id.user_message_chat_item_options_delete_container).performClick();
        idleUntil("the delete's answer", () -> ShadowToast.shownToastCount() > toasts);
        settle();
    }

    // --- Job 6: add and remove members, 1:1 to group, delete or leave ---

    @Test
    public void aMemberAddedFromTheGroupChatJoinsAndOnlyTheAdminRemovesMembers() {
        // Four users, so a member can be added and one removed while the group keeps three.
        users("alice", "bobby", "carol", "dave");
        ChatActivity chat = aliceStartsAGroup(onOwnPhone("alice"), "hello");
        long group = ChatFragment.groupChatId;
        // The add button starts the Add-to-group screen for a result; the test starts that screen
        // itself from the recorded intent.
        chat.findViewById(R.id.add_toolbar_btn).performClick();
        Intent addIntent = shadowOf(chat).getNextStartedActivityForResult().intent;
        AddContactToGroupActivity add = start(addIntent);
        settle();
        pick(add, "Dave");
        add.findViewById(R.id.compose_message_send_btn).performClick();
        idleUntil("added", add::isFinishing);
        assertEquals("The user/s was added successfully.", ShadowToast.getTextOfLatestToast());
        // Handing the result back to the chat makes it reload its members.
        shadowOf(chat).receiveResult(addIntent, shadowOf(add).getResultCode(), null);
        // Four members give the header "you and 3 others".
        idleUntil("members reloaded", () -> visibleTexts(chat.getWindow().getDecorView()).contains("you and 3 others"));
        assertEquals(List.of("alice", "bobby", "carol", "dave"), members(group, "alice"));

        // With four members the admin may remove one, leaving three.
        removeMember(chat, "carol Tester");
        assertEquals("The user was removed successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("alice", "bobby", "dave"), members(group, "alice"));
        // At three members any removal is refused with this toast.
        removeMember(chat, "bobby Tester");
        assertEquals("There are only 3 people in this group, so you cannot delete any user.", ShadowToast.getTextOfLatestToast());

        // dave gets the group key from the server and reads the group, but is not its admin
        String key = SecurityHelper.findSecurityKeyByGroupId(group).getKey();
        onOwnPhone("dave");
        syncKeys();
        assertEquals(key, SecurityHelper.findSecurityKeyByGroupId(group).getKey());
        // Opened with the group id and an empty participant, as a group chat.
        ChatActivity daves = start(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("groupChatId", group).putExtra("participant", ""));
        settle();
        assertTrue(rows(daves, R.id.single_chat_list).contains("hello"));
        // A non-admin member's removal is refused and the count stays at three.
        removeMember(daves, "bobby Tester");
        assertEquals("You cannot remove any user because you are not the admin of the group.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, members(group, "dave").size());
    }

    /**
     * Finds the member row by its visible text, e.g. "carol Tester", on a fresh adapter view and
     * clicks its delete button; an unknown name throws.
     */
    private static void removeMember(ChatActivity chat, String name) {
        ListView list = chat.findViewById(R.id.List_of_users_cantainer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (visibleTexts(row).contains(name)) {
                row.findViewById(R.id.delete_button).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no member " + name);
    }

    @Test
    public void aOneToOneChatBecomesAGroupWithTheAddedContact() {
        // Starts with a plain 1:1 chat, then adds a third user to it.
        users("alice", "bobby", "carol");
        ComposeMessageActivity c = compose(onOwnPhone("alice"));
        pick(c, "Bobby");
        send(c, "", "hello bobby");
        idleUntil("sent", c::isFinishing);
        ChatActivity chat = next(c);
        settle();
        chat.findViewById(R.id.add_toolbar_btn).performClick();
        Intent addIntent = shadowOf(chat).getNextStartedActivityForResult().intent;
        // From a 1:1 chat the add screen gets the chat partner as its participant extra.
        assertEquals("bobby", addIntent.getStringExtra("participant"));
        AddContactToGroupActivity add = start(addIntent);
        settle();
        pick(add, "Carol");
        add.findViewById(R.id.compose_message_send_btn).performClick();
        idleUntil("created", add::isFinishing);
        // Adding to a 1:1 chat creates a new group instead of adding members.
        assertEquals("The group was created successfully", ShadowToast.getTextOfLatestToast());
        ChatActivity group = next(add);
        settle();
        long id = ChatFragment.groupChatId;
        // Members are the creator, the added contact, then the former 1:1 partner.
        assertEquals(List.of("alice", "carol", "bobby"), members(id, "alice"));
        assertEquals(SecurityHelper.findSecurityKeyByGroupId(id).getKey(), serverKey("alice", "group_chat", id));
        assertTrue(visibleTexts(group.getWindow().getDecorView()).contains("you and 2 others"));
    }

    /** The Add-to-group screen as a 1:1 chat with the participant opens it (no group yet). */
    private static AddContactToGroupActivity addScreen(String participant) {
        // The static group id is reset to -1 before starting, so the screen acts for a 1:1 chat
        // and not for a group an earlier step left set.
        AddContactToGroupActivity.groupChatId = -1;
        AddContactToGroupActivity add = start(new Intent(RuntimeEnvironment.getApplication(), AddContactToGroupActivity.class).putExtra("participant", participant));
        settle();
        return add;
    }

    /** The drawable a contact row's selection mark was given. */
    private static int mark(View row) {
        // The resource id the selection icon's drawable was created from, so picked and not-picked
        // marks compare as ids.
        return shadowOf(((android.widget.ImageView) row.findViewById(R.id.compose_message_contact_selected_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aPickedContactKeepsItsMarkWhenTheListIsFilteredOrItsRowReused() {
        users("alice", "bobby", "carol", "dave");
        onOwnPhone("alice");
        AddContactToGroupActivity add = addScreen("bobby");
        pick(add, "Carol");
        EditText search = add.findViewById(R.id.compose_message_search_contactsET);
        // The filter "ca" leaves Carol at position 0, and her mark must still show as picked.
        search.setText("ca");
        ListView list = add.findViewById(R.id.settings_list);
        assertEquals(R.drawable.select_contact_selected_icon, mark(list.getAdapter().getView(0, null, list)));
        search.setText("");
        // With the filter cleared Carol is at position 1; this view is passed below as the
        // recycled view for position 2, where the mark must reset.
        View carol = list.getAdapter().getView(1, null, list);
        assertEquals(R.drawable.select_contact_selected_icon, mark(carol));
        // Carol's row scrolls away and is reused for Dave, who is not picked.
        assertEquals(R.drawable.select_contact_not_selected_icon, mark(list.getAdapter().getView(2, carol, list)));
    }

    @Test
    public void aContactWithoutAFirstNameStillLoadsTheAddList() {
        users("alice", "bobby", "carol");
        // A phone-book contact with an empty first name, imported straight through the server.
        net.galvilin.clear.AndroidRestClient.Models.ImportContactsByPhone phoneBook = new net.galvilin.clear.AndroidRestClient.Models.ImportContactsByPhone();
        phoneBook.setFirstName("");
        phoneBook.setLastName("Plumber");
        phoneBook.setPhoneNumber("5554443333");
        new ClearRestAPI().post("/users/alice/importcontacts", List.of(phoneBook), null, null);
        onOwnPhone("alice");
        AddContactToGroupActivity add = addScreen("bobby");
        // The loading indicator gone means the list load finished instead of stopping on the
        // missing name.
        assertEquals(View.GONE, add.findViewById(R.id.loading).getVisibility());
        // That contact's row reads " Plumber", with the separating space kept before the last
        // name.
        assertTrue(rows(add, R.id.settings_list).containsAll(List.of(" Plumber", "Bobby Contact", "Carol Contact")));
    }

    @Test
    public void onlyTheAdminDeletesAGroupFromTheInbox() {
        // The creator is the group's admin.
        users("alice", "bobby", "carol");
        aliceStartsAGroup(onOwnPhone("alice"), "hello");
        long group = ChatFragment.groupChatId;

        Activity bobbys = onOwnPhone("bobby");
        // A plain member's delete from its inbox is refused, and the group keeps its three
        // members.
        deleteFirstRow(bobbys, "alice, carol");
        assertEquals("You cannot delete the group chat because you are not the group admin.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, members(group, "alice").size());

        Activity alices = onOwnPhone("alice");
        // The admin's delete empties the group on the server and removes its inbox row.
        deleteFirstRow(alices, "bobby, carol");
        assertEquals("The group chat was deleted successfully.", ShadowToast.getTextOfLatestToast());
        assertTrue(members(group, "alice").isEmpty());
        idleUntil("inbox reloaded", () -> !texts(alices, R.id.list_of_inbox_items).contains("bobby, carol"));
    }

    /**
     * Waits until the titled chat is listed, then clicks the delete option on the top laid-out
     * row, so that chat must be first in the inbox.
     */
    private static void deleteFirstRow(Activity inbox, String title) {
        idleUntil("inbox", () -> texts(inbox, R.id.list_of_inbox_items).contains(title));
        ((ListView) inbox.findViewById(R.id.list_of_inbox_items)).getChildAt(0)
                .findViewById(R.id.user_message_chat_item_options_cancel_container).performClick();
        settle();
    }

    // --- Job 7: message a group member privately ---

    @Test
    public void aGroupMemberIsMessagedPrivatelyFromItsMessage() {
        users("alice", "bobby", "carol");
        aliceStartsAGroup(onOwnPhone("alice"), "hello");
        long group = ChatFragment.groupChatId;
        // A message from another member, posted with deleteAfter 0, so it is the newest row in the
        // chat.
        postToGroup(group, "carol", "from carol", 0);
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("groupChatId", group).putExtra("participant", "")).setup();
        settle();
        ListView list = chat.get().findViewById(R.id.single_chat_list);
        // The adapter's last row is the newest message.
        View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertTrue(visibleTexts(row).contains("from carol"));
        // The message option on another member's message turns the screen into a 1:1 chat with
        // that sender.
        row.findViewById(R.id.user_message_chat_item_options_message_container).performClick();
        settle();
        // The static group id drops to -1 and the participant becomes the sender, so the header no
        // longer shows the group count.
        assertEquals(-1, ChatFragment.groupChatId);
        assertEquals("carol", ChatFragment.participant);
        assertTrue(visibleTexts(chat.get().getWindow().getDecorView()).contains("carol"));
        assertFalse(visibleTexts(chat.get().getWindow().getDecorView()).contains("you and 2 others"));
    }

    /**
     * Encrypts with the group key stored on the phone now logged in, so a member holding that key
     * must be logged in when this runs.
     */
    private static void postToGroup(long group, String from, String text, long deleteAfter) {
        NewGroupMessage m = new NewGroupMessage();
        m.setSenderUserName(from);
        m.setContent(SecurityHelper.encryptMessageWithChatId(SecurityHelper.CHAT_TYPE_GROUP, group, text));
        m.setDeleteAfterSeconds(deleteAfter);
        assertEquals(200, new ClearRestAPI().postMessageWithFile("/groups/" + group + "/messages", m, null, null, null, null, null).getResponseCode());
    }

    // --- the rules the jobs rest on ---

    @Test
    public void oneRecipientIsADirectMessageAndATypedNameIsAUser() {
        // Also adds a phone-only contact, so deselecting a pick can be checked.
        users("alice", "bobby", "carol");
        contact("alice", null, "5558887777", "Pat");
        Activity inbox = onOwnPhone("alice");
        ComposeMessageActivity c = compose(inbox);
        // Nothing picked and an empty search: only the toast, nothing is sent.
        send(c, "", "to nobody");
        assertEquals("Please select a contact or type a username or a number!", ShadowToast.getTextOfLatestToast());
        pick(c, "Bobby");
        pick(c, "Pat");
        // The second pick of the same contact unpicks it, leaving one recipient.
        pick(c, "Pat"); // changed her mind
        send(c, "", "just bobby");
        idleUntil("sent", c::isFinishing);
        // One recipient means a direct message, not a group.
        assertEquals(1, conversation("alice", "bobby").size());
        assertEquals("bobby", shadowOf(c).getNextStartedActivity().getStringExtra("participant"));

        // a typed user name, with a timer set and sent from the timer dialog
        ComposeMessageActivity c2 = compose(inbox);
        ((EditText) c2.findViewById(R.id.compose_message_search_contactsET)).setText("carol");
        ((EditText) c2.findViewById(R.id.composeMessageTextfieldET)).setText("for 30 s");
        // The timer dialog's first item and its positive button send the message with a 30-second
        // timer.
        c2.findViewById(R.id.compose_message_timerBtn).performClick();
        AlertDialog timer = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(timer).clickOnItem(0);
        timer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("Message will be deleted after 30 sec."));
        idleUntil("sent", c2::isFinishing);
        // The stored message keeps the timer as its seconds remaining.
        assertEquals(30, conversation("alice", "carol").get(0).getSecondsRemaining());
        // the timer ends with its send: the next plain send has none
        ComposeMessageActivity c3 = compose(inbox);
        send(c3, "carol", "no timer");
        idleUntil("sent", c3::isFinishing);
        // The previous timer does not carry over to a new Compose send.
        assertEquals(0, conversation("alice", "carol").get(0).getSecondsRemaining());
    }

    @Test
    public void smsFromComposeNeedsMessagesLeftOnAPaidPlan() {
        // The plan is left as registered, which the server reports as Free.
        users("alice");
        contact("alice", null, "5558887777", "Pat");
        ComposeMessageActivity c = compose(onOwnPhone("alice"));
        send(c, "5559990000", "free plan");
        // A typed number on the Free plan is stopped on the phone with the upgrade dialog.
        assertEquals("Upgrade your plan", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // a phone-only contact has no check here: the server refuses the Free plan
        ((EditText) c.findViewById(R.id.compose_message_search_contactsET)).setText("");
        pick(c, "Pat");
        send(c, "", "free plan");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        // The phone-only contact passes the phone's check, then the server refuses and this toast
        // shows.
        assertEquals("The message was not sent because you have Free plan.", ShadowToast.getTextOfLatestToast());
        // Neither send is stored.
        assertTrue(conversation("alice", "5559990000").isEmpty() && conversation("alice", "5558887777").isEmpty());

        // logged in on a paid plan that has since ended: no messages left
        server.store.byUserName("alice").planName = "Basic";
        Activity inbox = onOwnPhone("alice");
        // The plan is cached in the USER_DATA preferences at login; the wait ensures "Basic" is
        // cached before the server plan changes.
        idleUntil("plan", () -> "Basic".equals(inbox.getSharedPreferences("USER_DATA", 0).getString("PlanName", "")));
        // Back to Free on the server while the phone still holds Basic, so Compose's usage check
        // finds no messages left.
        server.store.byUserName("alice").planName = "Free";
        ComposeMessageActivity c2 = compose(inbox);
        send(c2, "5559990000", "used up");
        assertEquals("You do not have enough messages in your plan", ShadowToast.getTextOfLatestToast());
        assertTrue(conversation("alice", "5559990000").isEmpty());
    }

    @Test
    public void aDocumentSentInTheGroupChatOpensFromTheGroupsPath() throws Exception {
        users("alice", "bobby", "carol");
        // The group starts with one message, so the document makes two.
        ChatActivity chat = aliceStartsAGroup(onOwnPhone("alice"), "hello");
        long group = ChatFragment.groupChatId;
        File doc = File.createTempFile("notes", ".pdf");
        try (FileOutputStream out = new FileOutputStream(doc)) { out.write("%PDF-1.4".getBytes()); }
        chat.findViewById(R.id.single_chat_attach_Btn).performClick();
        // The attach dialog's first choice starts a picker for a result, answered with the
        // document's file URI.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent chooser = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        ((EditText) chat.findViewById(R.id.single_chat_text_Field)).setText("the notes");
        chat.findViewById(R.id.singe_chat_send_message_containerBtn).performClick();
        // Two group messages mean the document upload finished.
        idleUntil("uploaded", () -> groupMessages(group, "alice", 1).size() == 2);
        settle();
        GroupMessage sent = groupMessages(group, "alice", 1).get(0);
        assertEquals(doc.getName(), sent.getRelatedFile().getOriginalName());
        ListView list = chat.findViewById(R.id.single_chat_list);
        // listOfMessageViews runs newest first, so index 0 is the document, whose preview must
        // download before the row can open it.
        idleUntil("preview", () -> ChatFragment.listOfMessageViews.get(0).isDownloadedPreviewMedia());
        // Clicking the document row starts the viewer with a media type and link.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(4, open.getIntExtra("MediaType", -1));
        // The link is the API base URL plus the group's file download path built from the related
        // file id.
        assertEquals(ClearRestAPI.APIBaseUrl + "/groups/" + group + "/messages/file/" + sent.getRelatedFileId() + "/download", open.getStringExtra("MediaLink"));
    }

    @Test
    public void aCancelledCameraInComposeStagesNothing() {
        // One contact, so the final send is a plain 1:1 message.
        users("alice", "bobby");
        ComposeMessageActivity c = compose(onOwnPhone("alice"));
        // the camera (Take Picture, Record Video) answers cancelled; the request itself can't be started
        // here, as Android's scan of its file URI needs the media provider
        for (int request : new int[]{1, 2}) {
            // A cancelled result with null data must stage no file name on the screen.
            c.onActivityResult(request, Activity.RESULT_CANCELED, null);
            assertFalse(visibleTexts(c.getWindow().getDecorView()).contains(request == 1 ? "image.jpg" : "video.mp4"));
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            // After a cancel the attach button still opens a new dialog, which is dismissed before
            // the next request.
            c.findViewById(R.id.compose_message_attachBtn).performClick(); // the attach button still opens its choices
            assertNotEquals(before, ShadowAlertDialog.getLatestAlertDialog());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        pick(c, "Bobby");
        send(c, "", "no photo");
        idleUntil("sent", c::isFinishing);
        // The text still goes out encrypted under the conversation key.
        assertEquals("no photo", new AesUtils().new AesKey(SecurityKey.listAll(SecurityKey.class).get(0).getKey())
                .decrypt(conversation("alice", "bobby").get(0).getSenderContent()));
        // The stored message has no related file.
        assertEquals(null, conversation("alice", "bobby").get(0).getRelatedFile());
    }
}
