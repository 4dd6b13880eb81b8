/*
 * Wraps Android's SipManager in static state so the whole app shares one manager, one local
 * profile and one current audio call. initializeManager creates the manager once and then rebuilds
 * and registers the local profile from the username saved in the USER_DATA preferences.
 * initiateCall and answerCall then use that manager and profile and store their call in the static
 * call field, which closeCall closes. Every method reads these statics, so initializeManager must
 * run before any call is placed or taken. Status changes only go to the log.
 */
package com.pririZa.clear;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.net.sip.SipRegistrationListener;
import android.util.Log;
import android.widget.Toast;

import java.text.ParseException;

public class SipCalling {


    private static final int SET_AUTH_INFO = 2;
    private static final int HANG_UP = 4;
    private static final int UPDATE_SETTINGS_DIALOG = 3;
    private static final int CALL_ADDRESS = 1;


    public static IncomingCallReceiver callReceiver;
    public static String sipAddress = null;

    /**
     * Created lazily by initializeManager; while it is null, initializeLocalProfile and
     * closeLocalProfile return at once.
     */
    public static SipManager manager = null;
    /**
     * The registered local profile; each initializeLocalProfile closes the old one before
     * replacing it.
     */
    public static SipProfile me = null;
    /**
     * The latest outgoing or answered call, overwritten by initiateCall and answerCall and closed
     * by closeCall.
     */
    public static SipAudioCall call = null;

    /**
     * Host used both as the local profile's domain and as the domain of every callee URI.
     */
    static String VOIP_SERVER = "203.0.113.20";


    /**
     * Builds the manager only once and reuses it afterwards, but the profile is rebuilt on every
     * invocation.
     */
    public static void initializeManager(Context appContext) {
        if (manager == null) {
            manager = SipManager.newInstance(appContext);
        }

        initializeLocalProfile(appContext);
    }

    /**
     * Logs you into your SIP provider, registering this device as the location to
     * send SIP calls to for your SIP address.
     */
    public static void initializeLocalProfile(Context context) {
        if (manager == null) {
            return;
        }

        // Closes the previous registration with the manager before me is overwritten, so the old
        // URI does not stay open.
        if (me != null) {
            closeLocalProfile();
        }


        try {
            // Takes the username from the USER_DATA preferences, or an empty string when none is
            // saved.
            SharedPreferences sp = context.getSharedPreferences(Constants.General.USER_DATA, Context.MODE_PRIVATE);
            Log.e("User name", sp.getString("username", ""));
            String username = sp.getString("username", "");

            // Throws ParseException when username@VOIP_SERVER is not a valid SIP address; that
            // case is handled by the first catch below.
            SipProfile.Builder builder = new SipProfile.Builder(username, VOIP_SERVER);
            builder.setPassword("SIP_PASSWORD_PLACEHOLDER");
            me = builder.build();
            Log.e("TAG REG  USER", "user=" + me.getUriString());

            // The SIP service fires this broadcast PendingIntent when a call arrives for the
            // profile. answerCall later passes the received intent to takeAudioCall.
            Intent i = new Intent();
            i.setAction("android.SipDemo.INCOMING_CALL");
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, Intent.FILL_IN_DATA);
            // Opens the profile with a null listener; registration progress is attached separately
            // by URI on the next statement.
            manager.open(me, pi, null);

            // Registration callbacks only log their state, so callers get no result or error back
            // from this method.
            manager.setRegistrationListener(me.getUriString(), new SipRegistrationListener() {
                public void onRegistering(String localProfileUri) {
                    updateStatus("Registering with SIP Server...");
                }

                public void onRegistrationDone(String localProfileUri, long expiryTime) {
                    updateStatus("Ready");
                }

                public void onRegistrationFailed(String localProfileUri, int errorCode,
                                                 String errorMessage) {
                    updateStatus("Registration failed.  Please check settings." + errorMessage);
                }
            });
        } catch (ParseException pe) {
            // Parse and SIP failures are only logged, so a failed registration is not visible to
            // the caller.
            updateStatus("Connection Error.");

        } catch (SipException se) {
            updateStatus("Connection error.");


        }

    }

    /**
     * Closes out your local profile, freeing associated objects into memory
     * and unregistering your device from the server.
     */
    public static void closeLocalProfile() {
        if (manager == null) {
            return;
        }
        try {
            if (me != null) {
                // The profile is closed by its URI string; any exception is caught and logged, not
                // thrown.
                manager.close(me.getUriString());
                Log.d("TAG SIP CLOSE ALREADY PROFILE", "Failed to close local profile");
            }
        } catch (Exception ee) {
            Log.d("WalkieTalkieActivity/onDestroy", "Failed to close local profile.", ee);
        }
    }


    /**
     * Make an outgoing call.
     */
    public static void initiateCall(String callingName) {

        updateStatus(sipAddress);

        try {
            // Audio starts only in onCallEstablished, so no media flows until the remote side
            // answers.
            SipAudioCall.Listener listener = new SipAudioCall.Listener() {
                // Starts audio once the outgoing call is established.
                @Override
                public void onCallEstablished(SipAudioCall call) {
                    call.startAudio();
                    updateStatus(call);
                }

                @Override
                public void onCallEnded(SipAudioCall call) {
                    updateStatus("Ready.");

                }
            };
            Log.e("uri", me.getUriString());
            Log.e("hello", me.getUriString().toString());
            // For callingName "user1" the target is "sip:user1@" + VOIP_SERVER, and 30 is the
            // timeout in seconds.
            call = manager.makeAudioCall(me.getUriString(), "sip:" + callingName + "@" + VOIP_SERVER, listener, 30);

        } catch (Exception e) {
            Log.i("WalkieTalkieActivity/InitiateCall",
                    "Error when trying to close manager.", e);
            e.printStackTrace();
            // After a failure the local profile is closed too, so initializeLocalProfile must run
            // again before the next call.
            if (me != null) {
                try {
                    manager.close(me.getUriString());
                } catch (Exception ee) {
                    Log.i("WalkieTalkieActivity/InitiateCall",
                            "Error when trying to close manager.", ee);
                    ee.printStackTrace();
                }
            }
            if (call != null) {
                call.close();
            }
        }
    }

    /**
     * Logs a status message.
     *
     * @param status The String to log.
     */
    public static void updateStatus(String status) {

        Log.e("SIP STATUS", "sts-" + status);
    }

    /**
     * Logs the SIP address of the current call.
     *
     * @param call The current, active call.
     */
    public static void updateStatus(SipAudioCall call) {
        // Falls back to the user name when the peer has no display name; user "user1" at domain d
        // is logged as "user1@d".
        String useName = call.getPeerProfile().getDisplayName();
        if (useName == null) {
            useName = call.getPeerProfile().getUserName();
        }
        updateStatus(useName + "@" + call.getPeerProfile().getSipDomain());
    }

    /**
     * Closes the call
     */
    public static void closeCall() {
        // Precondition: a call has been placed or answered, so call is not null.
        call.close();
    }

    /**
     * Attempts to receive an incoming call from the sipmanager
     */
    public static void answerCall(Context context, Intent intent) {
        try {

            Toast toast = Toast.makeText(context, "REceiving call", 50);
            toast.show();
            SipAudioCall.Listener listener = new SipAudioCall.Listener() {
                @Override
                public void onRinging(SipAudioCall call, SipProfile caller) {
                    try {
                        Log.e("TAG RING", "ON RINGING");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCallEstablished(SipAudioCall call) {
                    try {
                        Log.e("TAG RING", "ON CALL START");
                        Log.e("TAG CALL MUTE", "ON CALL CHECK MUTE" + call.isMuted());
                        // After the call is established, audio starts, speakerphone is forced on,
                        // and the call is unmuted if it came up muted.
                        call.startAudio();
                        call.setSpeakerMode(true);

                        if(call.isMuted()) call.toggleMute();
                    } catch (Exception e) {
                        Log.e("TAG CALL ERROR", "EOOR- " + e.getMessage());
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCallEnded(SipAudioCall call) {
                    Log.e("TAG RING", "ON CALL END");
                    call.close();
                }
            };


            // Rebuilds the call from the incoming-call broadcast intent, then answers it with a
            // 30-second timeout.
            call = manager.takeAudioCall(intent, listener);
            call.answerCall(30);
            updateStatus(call);

        } catch (Exception e) {
            e.printStackTrace();
            // If taking or answering fails, any call object already created is closed.
            if (call != null) {
                call.close();
            }
        }
    }
}
