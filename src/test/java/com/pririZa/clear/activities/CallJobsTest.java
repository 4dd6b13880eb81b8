/*
 * Exercises the call screens under Robolectric with the pjsua2 Endpoint, whose far side the tests
 * play through remoteRinging, remoteAnswer, remoteHangup and incomingCall, then checks screen
 * texts, audio and vibration state, and the call records on the server's inbox. uCallUtilities
 * keeps the VoIP phone, account, registration state and calls in static fields, so @Before clears
 * them and waits until alice is registered and her contacts are loaded. The helpers build on one
 * another: aliceCallsBobby places a call from the dialer and bobbyAnswers connects it, while
 * callsAlice delivers an incoming call on a thread of its own, and deliverCallStates drains the
 * app's pending call-state threads before a second call. Phone-number calls reuse
 * BillingJobsTest.subscribe to get past the plan gate.
 */
package com.pririZa.clear.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.braintreepayments.api.StandInPayments;
import com.pririZa.clear.AppTestBase;
import com.pririZa.clear.Constants;
import com.pririZa.clear.Fragments.InboxFragment;
import com.pririZa.clear.R;
import com.pririZa.clear.uUtilities.uAsyncTasks;
import com.pririZa.clear.uUtilities.uCallUtilities;
import com.pririZa.clear.uUtilities.uUtilities;
import com.teldavik.androidreference.utils.SaveManager;
import com.teldavik.bwsip.BWCall;

import net.galvilin.clear.AndroidRestClient.ClearRestAPI;
import net.galvilin.clear.AndroidRestClient.Models.AddContact;
import net.galvilin.clear.AndroidRestClient.Models.AddContactResponse;
import net.galvilin.clear.AndroidRestClient.Models.Contact;
import net.galvilin.clear.AndroidRestClient.Models.GetInboxResponse;
import net.galvilin.clear.AndroidRestClient.Models.GetPlanUsageResponse;
import net.galvilin.clear.AndroidRestClient.Models.Inbox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.Endpoint;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Calls (CallActivity, DialerActivity, RingtoneVibrateActivity): VoIP calls between app users over the
 * pjsua2 stand-in, whose far side the tests play; phone calls over Bandwidth behind the plan; the call
 * records on the replacement server.
 */
public class CallJobsTest extends AppTestBase {
    /**
     * The inbox that logIn returned; the dialer and incoming call screens are started from it, so
     * next(inbox) picks them up.
     */
    private Activity inbox;

    @Before
    public void aliceIsLoggedIn() {
        // the call layer of a new process: no VoIP phone, account or call left over from another test
        uCallUtilities.setVoipPhone(null);
        uCallUtilities.setVoipAccount(null);
        uCallUtilities.setVoipRegState(null);
        uCallUtilities.setVoipCall(null);
        uCallUtilities.setbWCall(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0)); // the tones play
        register("bobby", "secret1", "5550002222");
        register("alice", "secret1", "5550001111");
        inbox = logIn("alice", "secret1");
        // Both conditions must hold before any test acts; the tests that need the contact list to
        // be missing set it to null afterwards.
        idleUntil("VoIP registration and contacts", () -> uUtilities.getContactList() != null
                && uCallUtilities.getVoipRegState() == Constants.RegistrationState.REGISTERED);
    }

    @After
    public void cardsDeclinedAgain() {
        StandInPayments.decline();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String state(Activity call) {
        return text(call, R.id.CallState);
    }

    private static int voipCallId() {
        // Endpoint's remote events are addressed by this id, so it can only be read once
        // getVoipCall returns a call.
        return uCallUtilities.getVoipCall().getId();
    }

    /** alice types bobby's name on the dialer and calls; bobby's phone rings. */
    private CallActivity aliceCallsBobby() throws Exception {
        inbox.findViewById(R.id.call_toolbar_btn).performClick();
        DialerActivity dialer = next(inbox);
        ((EditText) dialer.findViewById(R.id.toolbar_title)).setText("bobby");
        dialer.findViewById(R.id.dialer_but_call).performClick();
        // The call object exists before the call screen is checked, so next(dialer) finds the
        // CallActivity the dialer started.
        idleUntil("call placed", () -> uCallUtilities.getVoipCall() != null);
        CallActivity call = next(dialer);
        // Makes bobby's side ring; the screen reports this as "Calling bobby" and keeps "Cancel"
        // on the busy button.
        Endpoint.instance().remoteRinging(voipCallId());
        idleUntil("ringing", () -> state(call).equals("Calling bobby"));
        return call;
    }

    /** bobby's phone answers the call alice's places; returns its call screen, connected. */
    private CallActivity bobbyAnswers(CallActivity call) throws Exception {
        Endpoint.instance().remoteAnswer(voipCallId());
        idleUntil("connected", () -> state(call).equals("Connected with bobby"));
        return call;
    }

    /** bobby's phone calls alice's; pjsua2 reports it on its own thread. Returns the call screen it opened. */
    private CallActivity bobbyCallsAlice() throws Exception {
        // bobby's SIP user is his numeric id in the server's store.
        return callsAlice(String.valueOf(server.store.byUserName("bobby").id));
    }

    /** The phone of the SIP user with that id calls alice's. Returns the call screen it opened. */
    private CallActivity callsAlice(String fromId) throws Exception {
        // The user part of each SIP URI is the server's numeric user id, which is how the app
        // finds the caller and the callee.
        String to = "sip:" + server.store.byUserName("alice").id + "@203.0.113.10";
        String from = "sip:" + fromId + "@203.0.113.10";
        // incomingCall runs on a separate thread, as pjsua2 reports incoming calls off the main
        // thread; checked exceptions are wrapped because a Runnable cannot throw them.
        Thread sip = new Thread(() -> {
            try {
                Endpoint.instance().incomingCall(to, from);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        sip.start();
        // join waits until the incoming-call callback has finished, so the call screen's start
        // intent is already recorded on the inbox when next reads it.
        sip.join();
        return next(inbox);
    }

    /**
     * Lets the call-state notices still on their way arrive (the app's threads that post them to the UI
     * thread), as they do at once on a device, before the test goes on.
     */
    private static void deliverCallStates() {
        // Waits until no thread of an anonymous class in the app's package is alive (class names
        // ending in "$" plus digits), then idles the main looper so the messages those threads
        // posted get processed.
        idleUntil("call states delivered", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().matches("com\\.pririZa\\.clear\\..*\\$\\d+")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest item of the user's inbox on the server. */
    private static Inbox lastItem(String user) {
        // The first item of the server's inbox list is taken as the newest; an empty inbox gives
        // null.
        List<Inbox> items = ((GetInboxResponse) new ClearRestAPI().get("/messages/" + user, null, GetInboxResponse.class).getContent()).getInbox();
        return items.isEmpty() ? null : items.get(0);
    }

    private static Inbox recorded(String user) {
        // The call record is written asynchronously after the call ends, so the test polls the
        // server until one appears.
        idleUntil("call record", () -> lastItem(user) != null);
        return lastItem(user);
    }

    /** The rows the inbox shows when alice opens it again. */
    private static List<String> inboxRows() {
        // A new InboxActivity fetches the inbox again; listOfMessages is a static field that its
        // fragment fills in.
        Robolectric.buildActivity(InboxActivity.class).setup();
        ListView list = InboxFragment.listOfMessages;
        idleUntil("inbox", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        shadowOf(list).populateItems();
        return visibleTexts(list);
    }

    // --- job 1: VoIP call to an app user ---

    @Test
    public void callToAUserTypedOnTheDialerIsShownAndRecordedAsACall() throws Exception {
        CallActivity call = aliceCallsBobby();
        // Before the far side answers, the busy button reads "Cancel"; once connected it reads
        // "Hangup".
        assertEquals("Cancel", text(call, R.id.but_busy));

        bobbyAnswers(call);
        assertEquals("Hangup", text(call, R.id.but_busy));
        // Sleeping just over a second lets the recorded duration reach one second, which the inbox
        // shows as "(00:01)".
        Thread.sleep(1100);
        call.findViewById(R.id.but_busy).performClick();
        // Hanging up finishes the screen straight away and clears the current VoIP call.
        assertTrue(call.isFinishing());
        assertNull(uCallUtilities.getVoipCall());

        Inbox item = recorded("alice");
        assertEquals(3, item.getConversationType());
        assertEquals("alice", item.getMessage().getSenderUserName()); // alice called bobby, not the other way
        assertEquals("bobby", item.getMessage().getReceiverUserName());
        assertTrue(inboxRows().contains(" outgoing call (00:01)"));
    }

    @Test
    public void anUnknownNameTypedOnTheDialerPlacesNoCall() throws Exception {
        inbox.findViewById(R.id.call_toolbar_btn).performClick();
        DialerActivity dialer = next(inbox);
        ((EditText) dialer.findViewById(R.id.toolbar_title)).setText("nobody");
        dialer.findViewById(R.id.dialer_but_call).performClick();
        ThreadPoolExecutor tasks = uUtilities.getPoolExecutor();
        // Once every task queued on the shared pool has completed, the name lookup has run, so the
        // nulls below show that no call was placed, not merely that none was placed yet.
        idleUntil("name looked up", () -> tasks.getCompletedTaskCount() == tasks.getTaskCount());
        assertNull(uCallUtilities.getVoipCall());
        assertNull(shadowOf(dialer).getNextStartedActivity());
    }

    @Test
    public void aNameTypedBeforeTheContactsAreLoadedIsCalled() throws Exception {
        uUtilities.setContactList(null); // the contact list is still on its way
        // The dialer still reaches bobby by name when the contact list is null.
        CallActivity call = aliceCallsBobby();
        call.findViewById(R.id.but_busy).performClick();
        assertTrue(call.isFinishing());
    }

    @Test
    public void aSearchOfTwoWordsKeepsBoth() {
        // splitString keeps both words of the search, in order.
        assertEquals(Arrays.asList("Bob", "By"), DialerActivity.splitString("Bob By"));
    }

    @Test
    public void theVoipAccountRegistersWithThePasswordTheServerGaveAndCalls() throws Exception {
        server.store.byUserName("alice").voipPassword = "q8-voip-key"; // the server's SIP password for alice
        // Logging in again makes the app fetch the password just set in the store before the
        // account is configured.
        inbox = logIn("alice", "secret1");
        settle();
        // The first credential's username is alice's numeric server id and its data is the SIP
        // password the server gave.
        AuthCredInfo cred = uCallUtilities.getVoipAccountConfig().getSipConfig().getAuthCreds().get(0);
        assertEquals(String.valueOf(server.store.byUserName("alice").id), cred.getUsername());
        assertEquals("q8-voip-key", cred.getData());
        CallActivity call = bobbyAnswers(aliceCallsBobby());
        call.findViewById(R.id.but_busy).performClick();
        assertTrue(call.isFinishing());
    }

    // --- job 2: incoming VoIP call ---

    @Test
    public void incomingCallRingsVibratesAndIsAnswered() throws Exception {
        CallActivity call = bobbyCallsAlice();
        // An incoming call shows the caller's name alone, offers Answer, and labels the busy
        // button "Busy".
        assertEquals("bobby", state(call));
        assertTrue(shown(call, R.id.but_answer));
        assertEquals("Busy", text(call, R.id.but_busy));
        // mediaPlayer and vibrator are static fields of CallActivity, so they refer to the call
        // screen opened most recently.
        assertTrue(CallActivity.mediaPlayer.isPlaying());
        assertTrue(shadowOf(CallActivity.vibrator).isVibrating()); // vibration is on until turned off

        call.findViewById(R.id.but_answer).performClick();
        idleUntil("connected", () -> state(call).equals("Connected with bobby"));
        assertFalse(shown(call, R.id.but_answer));
        // Answering hides the Answer button and stops the vibration.
        assertFalse(shadowOf(CallActivity.vibrator).isVibrating());
        Thread.sleep(1100);
        Endpoint.instance().remoteHangup(voipCallId());
        idleUntil("ended", call::isFinishing);

        Inbox item = recorded("alice");
        assertEquals("bobby", item.getMessage().getSenderUserName());
        assertEquals("alice", item.getMessage().getReceiverUserName());
        // The record's content is the call duration in seconds; the sleep above makes it at least
        // 1.
        assertTrue(Long.parseLong(item.getInboxItemContent()) >= 1);
    }

    @Test
    public void incomingCallRejectedWithAMessageOpensComposeForTheCaller() throws Exception {
        aliceCallsBobby().findViewById(R.id.but_busy).performClick(); // her own call first: the next is not taken for hers
        deliverCallStates();

        CallActivity call = bobbyCallsAlice();
        call.findViewById(R.id.but_call_tools_message).performClick();
        // The message button starts Compose asynchronously; peek waits without consuming the
        // intent, which getNextStartedActivity then takes.
        idleUntil("compose", () -> shadowOf(call).peekNextStartedActivity() != null);
        Intent compose = shadowOf(call).getNextStartedActivity();
        assertEquals(ComposeMessageActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals("bobby", compose.getStringExtra("customUsername"));
        // Rejecting with a message is still recorded as a rejected call.
        assertEquals("rejected call", recorded("alice").getMessage().getSenderContent());
    }

    @Test
    public void incomingCallFromAContactTellsTheCallScreenWhichContact() throws Exception {
        AddContact bob = new AddContact();
        bob.setUserName("bobby");
        bob.setFirstName("Bob");
        bob.setLastName("By");
        // Adds bobby as a contact on the server, then reloads the list with the app's own task on
        // the shared pool.
        new ClearRestAPI().post("/users/alice/contacts", bob, null, AddContactResponse.class);
        new uAsyncTasks.GetListOfContacts().executeOnExecutor(uUtilities.getPoolExecutor());
        long bobby = server.store.byUserName("bobby").id;
        // A contact's own id differs from the userId it refers to; the call screen receives the
        // contact's id in its "ContactId" extra.
        idleUntil("contacts", () -> uUtilities.getContactList().stream().anyMatch(c -> c.getUserId() == bobby));
        Contact contact = uUtilities.getContactList().stream().filter(c -> c.getUserId() == bobby).findFirst().get();

        CallActivity call = bobbyCallsAlice();
        assertEquals(String.valueOf(contact.getId()), call.getIntent().getStringExtra("ContactId")); // its picture is shown by it
        call.findViewById(R.id.but_busy).performClick();
    }

    @Test
    public void incomingCallBeforeTheContactsAreLoadedRings() throws Exception {
        uUtilities.setContactList(null); // the contact list is still on its way
        CallActivity call = bobbyCallsAlice();
        assertEquals("bobby", state(call));
        assertTrue(shown(call, R.id.but_answer));
        call.findViewById(R.id.but_busy).performClick();
        assertNull(uCallUtilities.getVoipCall());
    }

    @Test
    public void incomingCallFromAnIdTheServerDoesNotKnowRingsWithTheId() throws Exception {
        // An id missing from the server's store cannot be resolved to a name, so the screen shows
        // the raw id instead.
        CallActivity call = callsAlice("990077");
        assertEquals("990077", state(call));
        call.findViewById(R.id.but_busy).performClick();
        assertNull(uCallUtilities.getVoipCall());
    }

    // --- job 3: in-call controls ---

    @Test
    public void muteAndSpeakerToggleDuringACall() throws Exception {
        CallActivity call = bobbyAnswers(aliceCallsBobby());
        // The AudioManager records mute and speaker state, which is checked together with the
        // buttons' activated state.
        AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
        View mute = call.findViewById(R.id.but_call_tools_mute_mic), speaker = call.findViewById(R.id.but_call_tools_loudspeaker);

        mute.performClick();
        assertTrue(audio.isMicrophoneMute() && mute.isActivated());
        speaker.performClick();
        assertTrue(audio.isSpeakerphoneOn() && speaker.isActivated());
        // A second tap of each button turns it off again, and both the system state and the button
        // must agree.
        mute.performClick();
        speaker.performClick();
        assertFalse(audio.isMicrophoneMute() || mute.isActivated());
        assertFalse(audio.isSpeakerphoneOn() || speaker.isActivated());
        call.findViewById(R.id.but_busy).performClick();
        assertTrue(call.isFinishing());
    }

    @Test
    public void aMutedCallLeavesTheMicrophoneOnWhenItEnds() throws Exception {
        CallActivity call = bobbyAnswers(aliceCallsBobby());
        AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
        call.findViewById(R.id.but_call_tools_mute_mic).performClick();
        assertTrue(audio.isMicrophoneMute());
        Endpoint.instance().remoteHangup(voipCallId()); // bobby hangs up
        idleUntil("ended", call::isFinishing);
        // The microphone is unmuted when the call ends, even when the far side hangs up.
        assertFalse(audio.isMicrophoneMute());

        // Lets the first call's state notices arrive before the second call, so they cannot be
        // applied to it.
        deliverCallStates();
        CallActivity again = bobbyAnswers(aliceCallsBobby());
        again.findViewById(R.id.but_call_tools_mute_mic).performClick();
        again.findViewById(R.id.but_busy).performClick(); // alice hangs up
        assertFalse(audio.isMicrophoneMute());
    }

    @Test
    public void theInboxKeepsThePhoneAwakeOnlyWhileItIsOpen() {
        InboxActivity.wakeLock = null; // a new process
        ActivityController<InboxActivity> first = Robolectric.buildActivity(InboxActivity.class).setup();
        // wakeLock is static and shared by every InboxActivity: destroying the second inbox leaves
        // it held, and only destroying the first one releases it.
        PowerManager.WakeLock lock = InboxActivity.wakeLock;
        assertTrue(lock.isHeld());
        Robolectric.buildActivity(InboxActivity.class).setup().pause().stop().destroy(); // a second inbox, opened and closed
        assertTrue(lock.isHeld());
        first.pause().stop().destroy();
        assertFalse(lock.isHeld());
    }

    // --- the rules: incoming calls rejected or missed ---

    @Test
    public void incomingCallsRejectedOrMissedAreRecordedSo() throws Exception {
        CallActivity call = bobbyCallsAlice();
        // Tapping Busy on an incoming call rejects it, and the rejection is recorded as "rejected
        // call".
        call.findViewById(R.id.but_busy).performClick();
        assertTrue(call.isFinishing());
        assertEquals("rejected call", recorded("alice").getMessage().getSenderContent());
        deliverCallStates();

        CallActivity missed = bobbyCallsAlice();
        // The far side hangs up before alice answers, so the call is recorded as "missed call",
        // with bobby as the sender.
        Endpoint.instance().remoteHangup(voipCallId());
        idleUntil("ended", missed::isFinishing);
        idleUntil("missed", () -> lastItem("alice").getMessage().getSenderContent().equals("missed call"));
        assertEquals("bobby", lastItem("alice").getMessage().getSenderUserName());
    }

    // --- job 4: phone call behind the plan ---

    private static DialerActivity dial(String number) {
        // Builds a fresh dialer without going through the inbox, so the plan gate can be tested on
        // its own.
        DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class).setup().get();
        ((EditText) dialer.findViewById(R.id.toolbar_title)).setText(number);
        dialer.findViewById(R.id.dialer_but_call).performClick();
        return dialer;
    }

    private static int bwCallId() throws Exception {
        // BWCall keeps its pjsua2 Call in a private field named myCall; reflection reads that
        // call's id, which the Endpoint events need.
        java.lang.reflect.Field myCall = BWCall.class.getDeclaredField("myCall");
        myCall.setAccessible(true);
        return ((Call) myCall.get(uCallUtilities.getbWCall())).getId();
    }

    @Test
    public void phoneCallFromTheDialerNeedsAPaidPlanAndIsCountedAgainstIt() throws Exception {
        dial("5559998888");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Without a paid plan, the upgrade dialog is shown and no phone-number call object is
        // created.
        assertEquals("Upgrade your plan", shadowOf(dialog).getTitle().toString());
        assertNull(uCallUtilities.getbWCall());

        BillingJobsTest.subscribe("Basic"); // alice subscribes
        Activity inboxAgain = Robolectric.buildActivity(InboxActivity.class).setup().get(); // sets up the calling account
        // The calling account is set up when the inbox starts, so the test waits for the saved
        // user and an active registration before dialing again.
        idleUntil("calling account", () -> SaveManager.getUser(inboxAgain) != null && uCallUtilities.getbWAccount() != null
                && uCallUtilities.getbWAccount().isRegistrationActive());
        dial("5559998888");
        // The call screen's intent is recorded on inboxAgain rather than on the dialer, so that is
        // where next looks for it.
        CallActivity call = next(inboxAgain);
        Endpoint.instance().remoteRinging(bwCallId());
        idleUntil("ringing", () -> state(call).equals("Calling 5559998888"));
        Endpoint.instance().remoteAnswer(bwCallId());
        idleUntil("connected", () -> state(call).equals("Connected with 5559998888"));
        Thread.sleep(1100);
        call.findViewById(R.id.but_busy).performClick();
        assertTrue(call.isFinishing());
        assertNull(uCallUtilities.getbWCall());

        Inbox item = recorded("alice");
        assertEquals(5, item.getConversationType());
        assertEquals("5559998888", item.getMessage().getReceiverUserName());
        GetPlanUsageResponse usage = (GetPlanUsageResponse) new ClearRestAPI().get("/plans/alice/plan/usage", null, GetPlanUsageResponse.class).getContent();
        // Basic grants 100 minutes, and a call of just over one second is counted as a whole
        // minute, leaving 99.
        assertEquals(99, usage.getMinutesLeft());

        deliverCallStates();
        // Builds alice's own SIP URI from the credential username and realm saved after the
        // account was set up.
        String me = "sip:" + SaveManager.getCredUsername(inboxAgain) + "@" + SaveManager.getRealm(inboxAgain);
        Endpoint.instance().incomingCall(me, "sip:+15557776666@" + SaveManager.getRealm(inboxAgain)); // a phone calls alice
        idleUntil("caller id", () -> shadowOf(inboxAgain).peekNextStartedActivity() != null);
        CallActivity incoming = next(inboxAgain);
        // The caller is shown without the leading "+1": "+15557776666" becomes "5557776666".
        assertEquals("5557776666", state(incoming));
        assertTrue(shown(incoming, R.id.but_answer));
        incoming.findViewById(R.id.but_busy).performClick();
        assertTrue(incoming.isFinishing());
        assertNull(uCallUtilities.getbWCall());
    }

    // --- job 5: ringtone and vibration settings ---

    @Test
    public void ringtoneAndVibrationChoicesAreStoredAndRuleTheRinging() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.SelectRingtoneBtn).performClick();
        ActivityController<RingtoneVibrateActivity> screen = Robolectric.buildActivity(RingtoneVibrateActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        RingtoneVibrateActivity ring = screen.get();
        // Ringing and vibration both start On, and the ringtone is "Default".
        assertEquals("On", text(ring, R.id.SelectRingtoneEnable_statusTV));
        assertEquals("On", text(ring, R.id.SelectVibrate_statusTV));
        assertEquals("Default", text(ring, R.id.SelectRingtone_statusTV));

        ring.findViewById(R.id.SelectRingtoneBtn).performClick();
        Intent pick = shadowOf(ring).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        String tone = "/sdcard/Ringtones/birdsong_morning.mp3";
        // Hands the screen a file URI as the picker's result, the same way the system picker would
        // return it.
        shadowOf(ring).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file://" + tone)));
        // This button toggles ringing on and off, so one tap turns it Off.
        ring.findViewById(R.id.SelectRingtoneEnableBtn).performClick();
        // Pausing and resuming refreshes the status texts; the file name is cut to ten characters
        // plus "...", so "birdsong_morning.mp3" shows as "birdsong_m...".
        screen.pause().resume();
        assertEquals("birdsong_m...", text(ring, R.id.SelectRingtone_statusTV));
        assertEquals("Off", text(ring, R.id.SelectRingtoneEnable_statusTV));

        CallActivity silent = bobbyCallsAlice(); // no ringtone, but vibration
        // With ringing off no media player is created, so the static field stays null while the
        // phone still vibrates.
        assertNull(CallActivity.mediaPlayer);
        assertTrue(shadowOf(CallActivity.vibrator).isVibrating());
        silent.findViewById(R.id.but_busy).performClick();
        // Lets this call's state notices arrive before the settings change and the next call.
        deliverCallStates();

        // A second tap turns ringing back on, and the vibrate button turns vibration Off.
        ring.findViewById(R.id.SelectRingtoneEnableBtn).performClick();
        ring.findViewById(R.id.SelectVibrateBtn).performClick();
        assertEquals("Off", text(ring, R.id.SelectVibrate_statusTV));
        CallActivity loud = bobbyCallsAlice(); // the chosen ringtone, no vibration
        // The player's data source is the path of the file that was picked.
        assertEquals(DataSource.toDataSource(tone), shadowOf(CallActivity.mediaPlayer).getDataSource());
        assertTrue(CallActivity.mediaPlayer.isPlaying());
        assertFalse(shadowOf(CallActivity.vibrator).isVibrating());
        loud.findViewById(R.id.but_busy).performClick();
    }
}
