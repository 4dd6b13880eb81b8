/*
 * Tests how the app handles pushes and the key sync, end to end against the test server. Each test
 * registers users and logs bobby in, then has alice send messages through the REST client
 * encrypted under AES keys it keeps in fields. It then delivers a push broadcast, runs the
 * GcmIntentService the receiver started, and checks the notification, vibration, sound count and
 * any open chat. Calls must come in order: aliceSends sets conversationId before pushNewest uses
 * it, runKeySync puts the keys on the device before pushes can decrypt, and aliceMakesAGroup sets
 * groupKey before aliceSendsToTheGroup.
 */
package com.pririZa.clear.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.EditText;

import com.pririZa.clear.AppTestBase;
import com.pririZa.clear.Fragments.ChatFragment;
import com.pririZa.clear.HelperClasses.SecurityHelper;
import com.pririZa.clear.R;
import com.pririZa.clear.database.entity.SecurityKey;
import com.pririZa.clear.encryption.AesUtils;
import com.pririZa.clear.encryption.RsaUtils;
import com.pririZa.clear.service.SyncKeysService;
import com.pririZa.clear.uUtilities.uUtilities;

import net.galvilin.clear.AndroidRestClient.ClearRestAPI;
import net.galvilin.clear.AndroidRestClient.Models.AddContact;
import net.galvilin.clear.AndroidRestClient.Models.AddContactResponse;
import net.galvilin.clear.AndroidRestClient.Models.ContactThumbnail;
import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;
import net.galvilin.clear.AndroidRestClient.Models.ConversationItem;
import net.galvilin.clear.AndroidRestClient.Models.CreateGroupResponse;
import net.galvilin.clear.AndroidRestClient.Models.GetConversationResponse;
import net.galvilin.clear.AndroidRestClient.Models.GetGroupConversationResponse;
import net.galvilin.clear.AndroidRestClient.Models.GroupMessage;
import net.galvilin.clear.AndroidRestClient.Models.NewGroup;
import net.galvilin.clear.AndroidRestClient.Models.NewGroupMessage;
import net.galvilin.clear.AndroidRestClient.Models.NewParticipant;
import net.galvilin.clear.AndroidRestClient.Models.SendMessage;
import net.galvilin.clear.AndroidRestClient.Models.SendMessageResponse;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Pushes, delivered as Google's service would, and the key sync, between users of the replacement
 * server: bobby uses this device; alice and carol send from their own through the REST client.
 */
public class PushJobsTest extends AppTestBase {
    /**
     * The Robolectric application, whose shadow queues the services and activities the app starts
     * and hands out the notification manager and vibrator the tests inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test method, so both keys start null in every test.
     * aliceKey is set by the first aliceSends and groupKey by each aliceMakesAGroup.
     */
    private AesUtils.AesKey aliceKey, groupKey;
    /**
     * Overwritten by every aliceSends from the server's response; pushNewest sends it as the
     * push's chatId.
     */
    private long conversationId;
    /**
     * Counted by the media info provider set up below; tests expect 0 when the ringtone setting is
     * off and 1 after a single alerting push.
     */
    private int sounds;

    /**
     * The provider is static Robolectric state, so it is set again before each test for this
     * instance's counter.
     */
    @Before
    public void setUp() {
        // A chat left open by another test class would count as the open chat.
        ChatFragment.isActive = false;
        // The device's notification sound, counted when played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Robolectric asks the provider once for each media source it prepares, so each played
            // sound adds one here.
            sounds++;
            // Duration 500 ms and preparation delay 0, so the sound counts as prepared at once.
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
    }

    /** Registers alice, bobby and carol and logs bobby in on this device, with his keys exchanged. */
    private Activity bobbyLoggedIn() {
        // carol is registered only so group tests have a third member and other-user pushes have a
        // real name.
        register("alice", "secret1", "5550001111");
        register("bobby", "secret2", "5550002222");
        register("carol", "secret3", "5550003333");
        return logInBobby();
    }

    /**
     * logIn alone returns once the inbox is open, before the key exchange has finished.
     */
    private Activity logInBobby() {
        Activity inbox = logIn("bobby", "secret2");
        // Later steps wrap and unwrap keys, so they need the server to hold bobby's public key and
        // the device to hold the server's.
        idleUntil("keys exchanged", () -> server.store.byUserName("bobby").publicKey != null
                && new RsaUtils(app).getServerPublicKey() != null);
        return inbox;
    }

    /** alice sends text to bobby; her first message carries the conversation's key. Answers the message id. */
    private long aliceSends(String text) {
        // Checked before the key is made, so only the first send in a test attaches the key.
        boolean first = aliceKey == null;
        if (first) aliceKey = new AesUtils().generateAesKey();
        // The same ciphertext goes into both content arguments of SendMessage.
        String content = aliceKey.encrypt(text);
        SendMessage sm = new SendMessage("alice", "bobby", content, content);
        // The key is wrapped with the server's public key, as the app does with its own keys.
        if (first) sm.setSecurityKey(SecurityHelper.encryptWithServerKey(aliceKey.getAesKeyString()));
        // Every file argument is null, so only the message is posted.
        SendMessageResponse r = (SendMessageResponse) new ClearRestAPI()
                .postMessageWithFile("/messages/file", sm, null, null, null, null, null).getContent();
        conversationId = r.getConversationId();
        return r.getMessageId();
    }

    /** The conversation of alice and bobby as the server holds it, newest first. */
    private static List<ConversationItem> aliceAndBobby() {
        // Page 1 holds the newest messages, so get(0) is the latest one.
        return ((GetConversationResponse) new ClearRestAPI()
                .get("/messages/conversation?first=alice&second=bobby&page=1", null, GetConversationResponse.class).getContent()).getItems();
    }

    /** The push the server sends bobby for alice's newest message, with the content as the server holds it. */
    private void pushNewest() {
        // The content is read back from the server, so the push carries exactly the ciphertext it
        // stored for bobby.
        push("clearEventType", "clearsendmessage", "receiverUserName", "bobby", "senderUserName", "alice",
                "content", aliceAndBobby().get(0).getReceiverContent(), "chatId", String.valueOf(conversationId));
    }

    /** Delivers a push with these data as Google's service would, and runs the service the receiver starts. */
    private void push(String... data) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Arguments are key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < data.length; i += 2) intent.putExtra(data[i], data[i + 1]);
        // Emptied first so the loop below sees only services this broadcast started.
        drainStartedServices();
        app.sendBroadcast(intent);
        // Runs the queued broadcast so the receiver starts its service.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started;
        // Services queued ahead of GcmIntentService are consumed and dropped. If the receiver
        // started none, the queue ends in null and this line throws NullPointerException.
        do started = shadowOf(app).getNextStartedService(); // skips a key sync a reload asked for meanwhile
        while (!started.getComponent().getClassName().equals(GcmIntentService.class.getName()));
        // handleIntent runs the service's work on the test thread; services it starts stay queued
        // for keySyncAsked.
        Robolectric.buildIntentService(GcmIntentService.class, started).handleIntent();
    }

    /**
     * Each getNextStartedService call removes one intent, so the loop ends with the queue empty.
     */
    private void drainStartedServices() {
        while (shadowOf(app).getNextStartedService() != null) ;
    }

    /** Whether the app asked for a key sync since the last look. */
    private boolean keySyncAsked() {
        boolean asked = false;
        Intent intent;
        // The whole queue is read and emptied, so a later call sees only requests made after this
        // one.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            asked |= intent.getComponent().getClassName().equals(SyncKeysService.class.getName());
        }
        return asked;
    }

    /** Runs the key sync as Android runs the service when the app starts it. */
    private void runKeySync() {
        // Runs the sync directly, whether or not the app asked for it.
        Robolectric.buildIntentService(SyncKeysService.class, new Intent(app, SyncKeysService.class)).handleIntent();
    }

    /**
     * Notifications posted under the same id replace each other, so this returns the latest one,
     * or null if none was posted.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(GcmIntentService.NOTIFICATION_ID);
    }

    private long vibrated() {
        // The shadow's recorded vibration length in milliseconds, 0 when the app never vibrated.
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    /** Taps the notification; answers the intent of the screen it opens. */
    private Intent tapped(Notification n) throws Exception {
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // Old activity starts are drained first, so the one read next is the one this
        // PendingIntent started, or null if none.
        n.contentIntent.send();
        return shadowOf(app).getNextStartedActivity();
    }

    private <T extends Activity> T tap(Notification n) throws Exception {
        return start(tapped(n));
    }

    /** Opens the chat with alice and waits until it shows this text. */
    private ActivityController<ChatActivity> openChatWithAlice(String shown) {
        // A static flag shared by all chats, cleared so this chat does not open as an SMS chat.
        ChatFragment.isSms = false;
        // setup() takes the activity through create, start and resume so it loads its messages.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("participant", "alice")).setup();
        idleUntil("chat loaded", () -> chatTexts(chat.get()).contains(shown));
        return chat;
    }

    private static List<String> chatTexts(Activity chat) {
        return visibleTexts(chat.findViewById(R.id.single_chat_list));
    }

    /** alice makes a group of bobby, carol and herself; answers the group id. */
    private long aliceMakesAGroup() {
        // A fresh key for each group. Like the 1:1 key, it is sent wrapped with the server key.
        groupKey = new AesUtils().generateAesKey();
        NewGroup group = new NewGroup();
        group.setAdminUserName("alice");
        group.setSecurityKey(SecurityHelper.encryptWithServerKey(groupKey.getAesKeyString()));
        List<NewParticipant> participants = new ArrayList<>();
        // alice is set as admin and is not listed among the participants.
        for (String name : new String[]{"bobby", "carol"}) {
            NewParticipant p = new NewParticipant();
            p.setUserName(name);
            participants.add(p);
        }
        group.setParticipants(participants);
        return ((CreateGroupResponse) new ClearRestAPI().post("/groups", group, null, CreateGroupResponse.class).getContent()).getGroupId();
    }

    /** alice sends text to the group; answers the push the server sends its members for it. */
    private String[] aliceSendsToTheGroup(long groupId, String text) {
        NewGroupMessage message = new NewGroupMessage();
        message.setSenderUserName("alice");
        message.setContent(groupKey.encrypt(text));
        // The response is not used. The message is read back from alice's view to get the id and
        // content the server assigned.
        new ClearRestAPI().postMessageWithFile("/groups/" + groupId + "/messages", message, null, null, null, null, null);
        GroupMessage m = ((GetGroupConversationResponse) new ClearRestAPI().get("/groups/" + groupId + "/messages/alice",
                null, GetGroupConversationResponse.class).getContent()).getMessages().get(0);
        // senderUserName is the last pair, which tests overwrite through data[data.length - 1].
        return new String[]{"clearEventType", "groupmessagereceived", "groupId", String.valueOf(groupId),
                "messageId", String.valueOf(m.getId()), "content", m.getContent(), "senderUserName", m.getSenderUserName()};
    }

    @Test
    public void aNewMessagePushShowsSenderAndTextAndOpensTheChat() throws Exception {
        bobbyLoggedIn();
        aliceSends("hello bobby");
        // The sync here only confirms a key the device already holds. Without it, the push text
        // could not be decrypted.
        runKeySync(); // bobby's device already holds the conversation's key
        pushNewest();
        Notification n = notification();
        assertEquals("alice", shadowOf(n).getContentTitle());
        assertEquals("hello bobby", shadowOf(n).getContentText());
        // tap returns the ChatActivity started from the notification's intent.
        ChatActivity chat = tap(n);
        assertEquals("alice", chat.getIntent().getStringExtra("participant"));
        idleUntil("chat shows the message", () -> chatTexts(chat).contains("hello bobby"));
    }

    /**
     * With the chat with alice in front, a push from alice updates that chat and posts no
     * notification under NOTIFICATION_ID.
     */
    @Test
    public void aNewMessagePushReloadsTheOpenChatInsteadOfNotifying() {
        bobbyLoggedIn();
        aliceSends("first");
        runKeySync();
        ActivityController<ChatActivity> chat = openChatWithAlice("first");
        aliceSends("second");
        pushNewest();
        idleUntil("chat shows the new message", () -> chatTexts(chat.get()).contains("second"));
        assertNull(notification());
        chat.destroy();
    }

    @Test
    public void anSmsPushAlwaysRingsAndVibratesAndOpensTheSmsChat() throws Exception {
        bobbyLoggedIn();
        // The push keys, including "nga", are passed exactly as the test sends them.
        push("clearEventType", "incomingsms", "toUserName", "bobby", "nga", "5557778888", "text", "sms hello");
        Notification n = notification();
        assertEquals("5557778888", shadowOf(n).getContentTitle());
        assertEquals("sms hello", shadowOf(n).getContentText());
        // 500 ms of vibration and one sound are expected with no preferences changed.
        assertEquals(500, vibrated());
        assertEquals(1, sounds);
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, tapped(n)).setup();
        assertEquals("5557778888", chat.get().getIntent().getStringExtra("participant"));
        // A disabled timer button marks the chat as an SMS chat.
        assertFalse(chat.get().findViewById(R.id.single_chat_timer_Btn).isEnabled()); // no timers on SMS
        chat.destroy();

        aliceSends("not an sms");
        pushNewest(); // the chat its notification opens is no SMS chat
        assertTrue(start(tapped(notification())).findViewById(R.id.single_chat_timer_Btn).isEnabled());
    }

    @Test
    public void aGroupMessagePushNotifiesOthersThanTheSenderAndOpensOrReloadsTheGroup() throws Exception {
        bobbyLoggedIn();
        long groupId = aliceMakesAGroup();
        aliceSends("direct");
        runKeySync();
        String[] data = aliceSendsToTheGroup(groupId, "hi group");
        // Replacing the sender with bobby makes the push look like his own message; a push from
        // him must not notify.
        data[data.length - 1] = "bobby";
        push(data); // as if it were his own message
        assertNull(notification());
        data[data.length - 1] = "alice";
        push(data);
        Notification n = notification();
        assertEquals("alice", shadowOf(n).getContentTitle());
        assertEquals("hi group", shadowOf(n).getContentText());
        assertEquals(500, vibrated());
        // Both counters are per test, so these values come from the one group push that notified.
        assertEquals(1, sounds);
        ChatActivity chat = tap(n);
        assertEquals(groupId, chat.getIntent().getLongExtra("groupChatId", -1));
        idleUntil("group chat shows the message", () -> chatTexts(chat).contains("hi group"));

        // The chat tapped open above is now the group chat, so a further group push reloads it.
        push(aliceSendsToTheGroup(groupId, "more for the group"));
        idleUntil("group chat reloaded", () -> chatTexts(chat).contains("more for the group"));
        // The group chat being open does not suppress a 1:1 notification.
        pushNewest(); // a 1:1 message while the group chat is open
        assertEquals("direct", shadowOf(notification()).getContentText());
    }

    @Test
    public void pushesForOtherChatsNotifyAndLeaveTheOpenChatAsItIs() throws Exception {
        bobbyLoggedIn();
        long groupId = aliceMakesAGroup();
        aliceSends("first");
        runKeySync();
        ActivityController<ChatActivity> chat = openChatWithAlice("first");
        // chatId "0" and a key the device never saw: the push still notifies, and its notification
        // opens a chat with carol.
        push("clearEventType", "clearsendmessage", "receiverUserName", "bobby", "senderUserName", "carol",
                "content", new AesUtils().generateAesKey().encrypt("hi bobby"), "chatId", "0");
        assertEquals("carol", tapped(notification()).getStringExtra("participant"));
        push("clearEventType", "incomingsms", "toUserName", "bobby", "nga", "5557778888", "text", "sms hello");
        assertEquals("5557778888", shadowOf(notification()).getContentTitle());
        // Group pushes notify while a 1:1 chat is open, one for each message, each replacing the
        // last.
        for (String text : new String[]{"hi group", "more for the group"}) {
            push(aliceSendsToTheGroup(groupId, text));
            assertEquals(text, shadowOf(notification()).getContentText());
        }

        ((EditText) chat.get().findViewById(R.id.single_chat_text_Field)).setText("still for alice");
        // Sending from the chat after all these pushes shows it still targets alice.
        chat.get().findViewById(R.id.singe_chat_send_message_containerBtn).performClick();
        // Two messages: the one that opened the chat and this reply.
        idleUntil("sent to alice", () -> aliceAndBobby().size() == 2);
        assertEquals("still for alice", aliceKey.decrypt(aliceAndBobby().get(0).getReceiverContent()));
        chat.destroy();
    }

    @Test
    public void deletionPushesReloadTheInboxOrTheOpenChat() {
        Activity inbox = bobbyLoggedIn();
        aliceSends("keep this");
        long id = aliceSends("delete this");
        runKeySync();
        // The deletion push carries only its event type, so the app has to reload what it shows.
        new ClearRestAPI().delete("/messages/alice/" + id, null, ClearHttpResponse.class);
        push("clearEventType", "clearmessagedeleted");
        // The inbox is the activity bobbyLoggedIn returned; it keeps showing the message that was
        // not deleted.
        idleUntil("inbox reloaded", () -> visibleTexts(inbox.getWindow().getDecorView()).contains("keep this"));

        id = aliceSends("delete this too");
        ActivityController<ChatActivity> chat = openChatWithAlice("delete this too");
        new ClearRestAPI().delete("/messages/alice/" + id, null, ClearHttpResponse.class);
        push("clearEventType", "clearmessagedeleted");
        // The open chat drops the deleted message and keeps the other.
        idleUntil("chat reloaded", () -> !chatTexts(chat.get()).contains("delete this too"));
        assertTrue(chatTexts(chat.get()).contains("keep this"));
        chat.destroy();
    }

    @Test
    public void aProfilePicturePushFetchesTheNewPictureOfAContact() throws Exception {
        register("alice", "secret1", "5550001111");
        register("bobby", "secret2", "5550002222");
        AddContact contact = new AddContact();
        contact.setUserName("alice");
        contact.setFirstName("Alice");
        contact.setLastName("Liddell");
        long contactId = ((AddContactResponse) new ClearRestAPI().post("/users/bobby/contacts", contact, null,
                AddContactResponse.class).getContent()).getNewContact().getId();
        // With the static list cleared, logging in has to load the contacts again.
        uUtilities.setContactList(null); // a fresh app process, where the inbox loads the contacts
        logInBobby();
        idleUntil("contacts loaded", () -> uUtilities.getContactList() != null
                && uUtilities.getContactList().stream().anyMatch(c -> c.getId() == contactId));
        aliceSends("look at me");
        // The inbox shows alice only once she has sent a message, so her inbox thumbnail has
        // something to update.
        pushNewest(); // the inbox now shows alice

        File picture = File.createTempFile("alice", ".png"), thumb = File.createTempFile("alice-thumb", ".png");
        // Picture 70 px wide and thumbnail 7 px wide, so a width of 7 shows the thumbnail was
        // fetched and not the picture.
        ImageIO.write(new BufferedImage(70, 50, BufferedImage.TYPE_INT_RGB), "png", picture);
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", thumb);
        new ClearRestAPI().changeProfilePicture("/users/alice/picture", picture.getPath(), "alice.png",
                thumb.getPath(), "alice-thumb.png", "PROFILE");
        push("clearEventType", "profilepicturechanged", "userName", "alice");
        // Both the contact's thumbnail, keyed by contact id, and the inbox thumbnail, keyed by
        // user name, must update.
        idleUntil("picture fetched", () -> width(uUtilities.getContactThumbnails().get(contactId)) == 7
                && width(uUtilities.getInboxThumbnails().get("alice")) == 7);
    }

    private static int width(ContactThumbnail t) {
        // Gives 0 for a missing thumbnail or missing bitmap, so the wait keeps polling instead of
        // throwing.
        return t == null || t.getThumbnail() == null ? 0 : t.getThumbnail().getWidth();
    }

    @Test
    public void aKeySyncPushFetchesTheKeysOfEveryChatAndTheMessagesDecrypt() throws Exception {
        bobbyLoggedIn();
        aliceSends("secret words");
        long groupId = aliceMakesAGroup();
        push("clearEventType", "synckeys");
        // A key sync push posts no notification; it only asks for the sync.
        assertNull(notification());
        assertTrue(keySyncAsked());
        runKeySync();
        assertEquals(aliceKey.getAesKeyString(), SecurityHelper.findSecurityKeyByConversationId(conversationId).getKey());
        assertEquals(groupKey.getAesKeyString(), SecurityHelper.findSecurityKeyByGroupId(groupId).getKey());
        runKeySync(); // a second sync replaces the keys, it adds none
        // Two keys: one for the 1:1 conversation and one for the group.
        assertEquals(2, SecurityKey.count(SecurityKey.class));
        // Only the public half is stored on the server, so the keys it wraps for bobby can't be
        // unwrapped on this device.
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        server.store.byUserName("bobby").publicKey = Base64.getEncoder().encodeToString(rsa.generateKeyPair().getPublic().getEncoded());
        runKeySync(); // keys wrapped for a key pair this device lacks leave the held ones
        // The held key is unchanged, and the chat below still decrypts with it.
        assertEquals(aliceKey.getAesKeyString(), SecurityHelper.findSecurityKeyByConversationId(conversationId).getKey());
        openChatWithAlice("secret words").destroy(); // the chat shows the message decrypted
    }

    @Test
    public void aMessageThatCannotBeDecryptedStartsTheKeySync() {
        bobbyLoggedIn();
        aliceSends("too early");
        // With no context, the push cannot decrypt the message, so the notification text is empty
        // and a sync is asked for.
        SecurityHelper.context = null; // as in a process the push started, where no screen set it
        pushNewest();
        assertEquals("", shadowOf(notification()).getContentText());
        assertTrue(keySyncAsked());
        runKeySync();
        // The same message pushed after the sync decrypts with the key just fetched.
        pushNewest();
        assertEquals("too early", shadowOf(notification()).getContentText());
    }

    @Test
    public void thePrivacyLevelDecidesWhatTheNotificationShowsAndTheSettingsTheAlerts() {
        bobbyLoggedIn();
        aliceSends("private");
        runKeySync();
        // as the privacy and ringtone settings store them
        app.getSharedPreferences("USER_DATA", 0).edit().putString("privacy_level_id", "3")
                .putBoolean("enabledVibration", false).putBoolean("enabledRingtone", false).commit();
        pushNewest();
        // Level "3" shows neither sender nor text, and both alerts are off.
        assertEquals("New Message", shadowOf(notification()).getContentTitle());
        assertEquals("New message!", shadowOf(notification()).getContentText());
        assertEquals(0, vibrated());
        assertEquals(0, sounds);
        app.getSharedPreferences("USER_DATA", 0).edit().putString("privacy_level_id", "2")
                .putBoolean("enabledVibration", true).putBoolean("enabledRingtone", true).commit();
        pushNewest();
        // Level "2" shows the sender but not the text.
        assertEquals("alice", shadowOf(notification()).getContentTitle());
        assertEquals("alice sent you a message!", shadowOf(notification()).getContentText());
        assertEquals(500, vibrated());
        assertEquals(1, sounds);
    }

    @Test
    public void pushesForAnotherUserAreIgnored() {
        bobbyLoggedIn();
        aliceSends("not for bobby");
        runKeySync();
        // Each push below is addressed elsewhere or lacks data, and none may post a notification
        // under NOTIFICATION_ID.
        push("clearEventType", "clearsendmessage", "receiverUserName", "carol", "senderUserName", "alice",
                "content", aliceKey.encrypt("not for bobby"), "chatId", String.valueOf(conversationId));
        push("clearEventType", "incomingsms", "toUserName", "carol", "nga", "5557778888", "text", "sms");
        push("clearEventType", "clearsendinvitation", "receiverUserName", "bobby");
        // A push with no clearEventType still starts GcmIntentService, which must do nothing
        // visible.
        push("senderUserName", "alice"); // no event type
        assertNull(notification());
    }
}
