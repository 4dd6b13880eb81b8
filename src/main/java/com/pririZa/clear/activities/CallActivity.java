/*
 * Runs the screen for one phone call, which is either a pjsip VoIP call or a BW call held in
 * uCallUtilities. onCreate reads the contact from the intent extras, routes audio to the earpiece,
 * loads the contact picture, fills the static MakeCall record with caller and receiver, and then
 * draws the first screen through updateCallState. updateCallState, Call and hangupCall turn call
 * states and button presses into button layouts, ringing, vibration, ring-back tone, call reports
 * sent to "/calls" and finishing the activity. updateCallState and hangupCall are static, so code
 * outside the activity can call them. They rely on static views, context, thisActivity, makeCall,
 * postParameters, mediaPlayer and executor, all of which onCreate sets for the current instance.
 */
package com.pririZa.clear.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teldavik.bwsip.constants.BWCallState;
import com.teldavik.bwsip.constants.BWOutputRoute;
import com.teldavik.bwsip.constants.BWSipResponse;
import com.pririZa.clear.AbstractClasses.uActivity;
import com.pririZa.clear.R;
import com.pririZa.clear.uUtilities.uCallUtilities;
import com.pririZa.clear.uUtilities.uUtilities;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;
import net.galvilin.clear.AndroidRestClient.ClearRestAPI;
import net.galvilin.clear.AndroidRestClient.Models.DeleteInboxResponse;
import net.galvilin.clear.AndroidRestClient.Models.GetPlanUsageResponse;
import net.galvilin.clear.AndroidRestClient.Models.MakeCall;
import net.galvilin.clear.AndroidRestClient.Models.MakeCallResponse;

import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Call screen activity. It registers itself as a proximity sensor listener between onResume and
 * onPause, but both sensor callbacks are empty, so sensor events change nothing.
 */
@SuppressWarnings("deprecation")
public class CallActivity extends uActivity implements SensorEventListener {
    /**
     * Decides the caller and receiver order for a pjsip call record and disables the message
     * button. It also chooses which reports the disconnected branch and hangupCall send. The
     * disconnected branch of updateCallState sets it back to false.
     */
    public static boolean amICaller = false;
    /**
     * Filled only by getUsageInfo from a successful plan usage response, together with
     * minutesTotal.
     */
    public static int minutesLeft = 0;
    public static int minutesTotal = 0;
    static TextView toolbartitle;
    /**
     * Application context stored in onCreate, so the static methods can show toasts and build the
     * default ringtone player without an activity instance.
     */
    static Context context;
    /**
     * One button serves as Busy (incoming), Cancel (early) and Hangup (confirmed, connecting). In
     * every case it hangs up with BUSY_HERE.
     */
    static Button but_busy;
    static Button but_answer;
    /**
     * End button used while connecting and, labelled "OK", after disconnect. It hangs up with
     * GONE.
     */
    static Button but_close;
    /*----- Media -------*/
    static AudioManager audioManager;
    public static uUtilities.GenericPost sendCallInformation;
    private static String TAG = "CallActivity";
    static boolean active = false;
    static boolean onHold = false;
    /**
     * Status text shown in CallState. Each updateCallState call resets it to "" and then sets it
     * by state.
     */
    static String call_state = "";
    static TextView CallState;
    /**
     * Display name of the other party, from the "UserToCall" extra. userId comes from "ContactId"
     * and is used only when it is all digits.
     */
    static String user = "";
    static String userId = "";
    static RelativeLayout but_call_tools_loudspeaker;
    static RelativeLayout but_call_tools_message;
    static RelativeLayout but_call_tools_mute_mic;
    static LinearLayout call_tools_container;
    /**
     * Shared loudspeaker flag that both loudspeaker branches read and flip. setupCallParameters
     * sets it back to false for each new screen.
     */
    public static boolean IsOnLoudSpeaker = false;
    /**
     * Instance that the static hangupCall and updateCallState finish when a call ends.
     */
    static Activity thisActivity;
    ImageView profilePicture;
    /**
     * This stays at -1 until answering or the confirmed state records the answer time.
     */
    private static long answeredTimeInMillis = -1;
    /**
     * Created only in the pjsip calling state to play ring-back. It is stopped on confirm,
     * disconnect and hangup, and released in onStop or onDestroy.
     */
    public static ToneGenerator toneGenerator = null;
    /**
     * Set to true on the confirmed state and false on disconnect. While it stays true, the
     * CountMinutesLeft loop keeps running.
     */
    public static boolean isCalling = false;
    CallReceivedBroadcastReceiver callReceiver;
    Bitmap callProfileBitmap;
    RelativeLayout profilePictureBorder, profileFullPicture;
    DrawerLayout drawerlayout;
    TextView userMenuNameTV, userMenuStatusTV;
    Toolbar toolbar;
    RelativeLayout composeBtn;
    RelativeLayout contactsBtn;
    RelativeLayout deleteinboxMenuitem;
    RelativeLayout dialerMenuBtn;
    RelativeLayout faqsBtn;
    RelativeLayout inboxMenuBtn;
    RelativeLayout inviteFriendsBtn;
    RelativeLayout settingsBtn;
    RelativeLayout toolbarBackBtn;
    ImageView toolbarMenuArrowIV;
    RelativeLayout toolbarMenuBtn;
    RelativeLayout userMenuProfileBtn;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    /**
     * Releases the ring-back generator as soon as the screen stops. Because the field is set to
     * null, the same block in onDestroy is skipped and no second release happens.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (toneGenerator != null) {
                Log.d(TAG, "TG release 1");
                toneGenerator.stopTone();
                toneGenerator.release();
                toneGenerator = null;
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception in destroy ", e);
        }
    }

    /**
     * Shared pool from uUtilities, set in onCreate. The picture download, inbox delete and every
     * call report post run on it.
     */
    private static ThreadPoolExecutor executor;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        context = getApplicationContext();
        thisActivity = CallActivity.this;
        inicialiseUIComponents();
        putListenersToUIComponents();
        try {
            user = getIntent().getExtras().getString("UserToCall", "");
            userId = getIntent().getExtras().getString("ContactId", "");

            Log.d(TAG, " >>>>>>>>> " + user+" "+userId);
            setupAsyncTasks();
            setupCallParameters();
            executor = uUtilities.getPoolExecutor();
            // userId is parsed as a long key into the thumbnail cache, so it must be non-empty
            // digits. For example, "42" looks up key 42L, while "" or "abc" skips the picture and
            // leaves the default user1 background.
            if(!(userId.equals("")) && (userId.matches("\\d+"))){
                if (!(uUtilities.getContactThumbnails().containsKey(Long.parseLong(userId)))) {
                    // On a cache miss the picture is downloaded in the background. On a hit the
                    // cached thumbnail is cropped to 200 and blurred into the background straight
                    // away.
                    new getProfilePictureRequest().executeOnExecutor(executor);
                } else {
                    final Bitmap bitmap = uUtilities.getCroppedBitmap(uUtilities.getContactThumbnails().get(Long.parseLong(userId)).getThumbnail(), 200);
                    uUtilities.setBlurredBackground(getApplicationContext(), uUtilities.getContactThumbnails().get(Long.parseLong(userId)).getThumbnail(), profileFullPicture);
                    profilePicture.setImageBitmap(bitmap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A pjsip call is recorded by direction, from amICaller. A BW call is recorded by
        // direction, from its last state.
        if (uCallUtilities.getVoipCall() != null) {
            try {
                makeCall.setFromClear(true);
                makeCall.setClearCall(true);
                // For example, with amICaller true and local user "ann" calling "bob", the caller
                // is "ann" and the receiver is "bob". With amICaller false the two swap.
                makeCall.setCaller(amICaller ? uUtilities.getUsername() : user);
                makeCall.setReceiver(amICaller ? user : uUtilities.getUsername());
                // Passes the call's current invite state so the screen starts in step with the
                // call. For example, INCOMING shows Answer and Busy and starts the ringtone and
                // vibration.
                updateCallState(null, uCallUtilities.getVoipCall().getInfo().getState());
            } catch (Exception e) {
                Log.e(TAG, "Error making VOIP call ", e);
            }
        } else {
            if (uCallUtilities.getbWCall() != null) {
                try {
                    makeCall.setClearCall(false);
                    // A BW call whose last state is INCOMING is taken as placed by the remote
                    // party. Any other state is recorded as an outgoing call from the local user.
                    if (uCallUtilities.getbWCall().getLastState() == BWCallState.INCOMING) {
                        makeCall.setFromClear(false);
                        makeCall.setCaller(user);
                        makeCall.setReceiver(uUtilities.getUsername());
                    } else {
                        makeCall.setFromClear(true);
                        makeCall.setCaller(uUtilities.getUsername());
                        makeCall.setReceiver(user);
                    }
                    Log.d(TAG, " BW call state = " + uCallUtilities.getbWCall().getLastState());
                    updateCallState(uCallUtilities.getbWCall().getLastState(), null);
                } catch (Exception e) {
                    Log.e(TAG, " Error making BW call ", e);
                }
            }
        }
        // These flags let the call screen wake the display, appear over the lock screen and stay
        // lit for the whole call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    /**
     * Routes audio to the earpiece and clears the loudspeaker flag. A BW call goes through the BW
     * phone's output route. Otherwise the system AudioManager gets speakerphone off and in-call
     * mode, and the volume keys control the voice call stream.
     */
    private void setupCallParameters() {
        if (uCallUtilities.getbWCall() != null && uCallUtilities.getbWPhone() != null) {
            uCallUtilities.getbWPhone().setAudioOutputRoute(context, BWOutputRoute.EARPIECE);
            CallActivity.IsOnLoudSpeaker = false;
        } else {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(false);
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            CallActivity.IsOnLoudSpeaker = false;
        }
    }

    private static Object[] postParameters;
    private static MakeCall makeCall;

    /**
     * Builds the GenericPost arguments: path "/calls", request body and response class. Every
     * report later puts the current makeCall into index 1 just before it posts.
     */
    private void setupAsyncTasks() {
        postParameters = new Object[3];
        postParameters[0] = "/calls";
        postParameters[1] = makeCall;
        postParameters[2] = MakeCallResponse.class;
        makeCall = new MakeCall();
        // Status moves from "unknown" to "incoming" or "answered" through updateCallState and
        // Call. Hangup and disconnect then change it to "rejected" or "missed" before it is
        // reported.
        makeCall.setStatus("unknown");
    }

    /**
     * Binds the views and system services that every later step uses, and sets the drawer menu's
     * name and status from shared preferences. It also creates the audio focus listener that
     * playRingTone requests focus with.
     */
    private void inicialiseUIComponents() {
        drawerlayout = (DrawerLayout) findViewById(R.id.DrawerLayout);
        userMenuProfileBtn = (RelativeLayout) findViewById(R.id.profileMenuBtn);
        userMenuNameTV = (TextView) findViewById(R.id.userMenuNameTV);
        userMenuStatusTV = (TextView) findViewById(R.id.userMenuStatusTV);
        profilePicture = (ImageView) findViewById(R.id.call_activity_profile_picture);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, getLocalClassName());

        profilePictureBorder = (RelativeLayout) findViewById(R.id.picture_border_account);
        profileFullPicture = (RelativeLayout) findViewById(R.id.profile_full_photo);

        // The user's own status picks the picture border: "Available", "Away" or "Busy". Any other
        // value keeps the layout's default border.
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
            default:
                break;
        }

        // Placeholder background until onCreate or getProfilePictureRequest puts a blurred contact
        // picture there.
        profileFullPicture.setBackgroundResource(R.drawable.user1);


        inboxMenuBtn = (RelativeLayout) findViewById(R.id.inboxMenuBtn);
        dialerMenuBtn = (RelativeLayout) findViewById(R.id.dialerMenuBtn);
        contactsBtn = (RelativeLayout) findViewById(R.id.contactsMenuBtn);
        composeBtn = (RelativeLayout) findViewById(R.id.composeMenuBtn);
        MyAccountBtn = (RelativeLayout) findViewById(R.id.myAccount);
        settingsBtn = (RelativeLayout) findViewById(R.id.settingsMenuBtn);
        faqsBtn = (RelativeLayout) findViewById(R.id.faqsMenuBtn);
        deleteinboxMenuitem = (RelativeLayout) findViewById(R.id.deleteMenuBtn);
        inviteFriendsBtn = (RelativeLayout) findViewById(R.id.inviteMenuBtn);
        userMenuNameTV.setText(shp.getString("first_name", "") + " " + shp.getString("last_name", ""));
        userMenuStatusTV.setText(shp.getString("status_name", "Error"));
        call_tools_container = (LinearLayout) findViewById(R.id.call_tools_cantainer);

        CallState = (TextView) findViewById(R.id.CallState);
        but_answer = (Button) findViewById(R.id.but_answer);
        but_busy = (Button) findViewById(R.id.but_busy);
        but_close = (Button) findViewById(R.id.but_close);

        but_call_tools_mute_mic = (RelativeLayout) findViewById(R.id.but_call_tools_mute_mic);
        but_call_tools_loudspeaker = (RelativeLayout) findViewById(R.id.but_call_tools_loudspeaker);
        but_call_tools_message = (RelativeLayout) findViewById(R.id.but_call_tools_message);
        // The message action rejects the call and opens the composer, so the caller gets the
        // button disabled. The confirmed state disables it for everyone.
        if (amICaller) {
            but_call_tools_message.setEnabled(false);
        }


        // Clears any text left over from a previous call and hides the call tools until
        // updateCallState shows the ones that fit the state.
        call_state = "";
        CallState.setText("");
        call_tools_container.setVisibility(View.GONE);

        CallActivity.vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // On a transient focus loss the ringtone player is stopped, released and set to null, so a
        // later INCOMING update sees null and starts a new player. Every other focus change is
        // ignored.
        afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                }

            }
        };
    }

    @Override
    protected void putListenersToUIComponents() {
        super.putListenersToUIComponents();
        userMenuProfileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), EditAccountActivity.class);
                startActivity(intent);
            }
        });

        inboxMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerlayout.closeDrawers();
                Intent intent = new Intent(context, InboxActivity.class);
                startActivity(intent);
                finish();
            }
        });
        dialerMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerlayout.closeDrawers();
                Intent intent = new Intent(getApplicationContext(), DialerActivity.class);
                startActivity(intent);
                finish();
            }
        });
        contactsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerlayout.closeDrawers();
                Intent intent = new Intent(getApplicationContext(), ContactsActivity.class);
                startActivity(intent);
                finish();
            }
        });
        composeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerlayout.closeDrawers();
                Intent intent = new Intent(getApplicationContext(), ComposeMessageActivity.class);
                startActivity(intent);
                finish();
            }
        });
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerlayout.closeDrawers();
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(intent);
                finish();
            }
        });
        faqsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerlayout.closeDrawers();
                Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
                startActivity(intent);
                finish();
            }
        });

        deleteinboxMenuitem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Deletes the whole inbox in the background. The drawer closes only after the
                // request returns.
                new deleteInbox().executeOnExecutor(executor, "");
            }
        });

        inviteFriendsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerlayout.closeDrawers();
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                StringBuilder shareBody = new StringBuilder();
                shareBody.append("I'd like to invite you to use 'ClearApp'. Here is the link: http://app-invite.example/invite/")
                        .append(System.getProperty("line.separator"))
                        .append(System.getProperty("line.separator"))
                        .append("Have a nice day!");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "New invitation from " + shp.getString("first_name", "") + " " + shp.getString("last_name", "") + "!");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody.toString());
                startActivity(Intent.createChooser(sharingIntent, "Share via"));
            }
        });

        // BUSY_HERE is the only reason for which hangupCall reports an answered pjsip call's
        // duration. That makes this button the one that posts answered pjsip calls.
        but_busy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangupCall(pjsip_status_code.PJSIP_SC_BUSY_HERE);
            }
        });
        but_answer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Call();
            }
        });
        // GONE as the reason means an answered pjsip call ended here is not reported by
        // hangupCall. An unanswered incoming pjsip call is still posted as "rejected".
        but_close.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                hangupCall(pjsip_status_code.PJSIP_SC_GONE);
            }
        });
        // A BW call toggles its own mute state. A pjsip call toggles the system microphone mute,
        // which hangupCall and the disconnected branch switch back off. The two checks are
        // independent.
        but_call_tools_mute_mic.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (uCallUtilities.getbWCall() != null) {
                    if (uCallUtilities.getbWCall().isMuted()) {
                        uCallUtilities.getbWCall().setMute(false);
                    } else {
                        uCallUtilities.getbWCall().setMute(true);
                    }
                }
                if (uCallUtilities.getVoipCall() != null) {
                    audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                    if (audioManager.isMicrophoneMute()) {
                        audioManager.setMicrophoneMute(false);
                        but_call_tools_mute_mic.setActivated(false);
                    } else {
                        audioManager.setMicrophoneMute(true);
                        but_call_tools_mute_mic.setActivated(true);
                    }
                }
            }
        });


        // For BW the output route switches between earpiece and loudspeaker. For pjsip, speaker on
        // uses MODE_NORMAL and speaker off goes back to MODE_IN_CALL with speakerphone off. The
        // pressed and activated states mirror IsOnLoudSpeaker.
        but_call_tools_loudspeaker.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (uCallUtilities.getbWCall() != null && uCallUtilities.getbWPhone() != null) {
                    if (IsOnLoudSpeaker) {
                        uCallUtilities.getbWPhone().setAudioOutputRoute(context, BWOutputRoute.EARPIECE);
                        IsOnLoudSpeaker = false;
                        but_call_tools_loudspeaker.setPressed(false);
                        but_call_tools_loudspeaker.setActivated(false);

                    } else {

                        uCallUtilities.getbWPhone().setAudioOutputRoute(context, BWOutputRoute.LOUDSPEAKER);
                        IsOnLoudSpeaker = true;
                        but_call_tools_loudspeaker.setPressed(true);
                        but_call_tools_loudspeaker.setActivated(true);
                    }
                }
                if (uCallUtilities.getVoipCall() != null) {
                    if (IsOnLoudSpeaker != true) {
                        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                        audioManager.setSpeakerphoneOn(true);
                        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                        IsOnLoudSpeaker = true;
                        but_call_tools_loudspeaker.setPressed(true);
                        but_call_tools_loudspeaker.setActivated(true);
                    } else {
                        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                        audioManager.setSpeakerphoneOn(false);
                        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                        audioManager.setMode(AudioManager.MODE_IN_CALL);
                        IsOnLoudSpeaker = false;
                        but_call_tools_loudspeaker.setPressed(false);
                        but_call_tools_loudspeaker.setActivated(false);
                    }
                }

            }
        });

        // Rejects the call with BUSY_HERE, which also finishes the activity. It then opens the
        // composer on the UI thread, with "customUsername" set to the caller's name, so a message
        // can be sent instead of answering.
        but_call_tools_message.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                but_call_tools_message.setActivated(true);
                hangupCall(pjsip_status_code.PJSIP_SC_BUSY_HERE);
                String username = "";
                if (DialerActivity.toolbartitle != null) {
                    username = DialerActivity.toolbartitle.getText().toString();
                }
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        synchronized (this) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    HashMap<String, String> data = new HashMap<>();
                                    data.put("customUsername", user);
                                    uUtilities.sendToActivity(data, context, thisActivity, ComposeMessageActivity.class);
                                    CallActivity.this.finish();
                                }
                            });
                        }
                    }
                };
                thread.start();
            }
        });

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (toneGenerator != null) {
                Log.d(TAG, "TG release 2");
                toneGenerator.stopTone();
                toneGenerator.release();
                toneGenerator = null;
            }

        } catch (Exception e) {
            Log.e(TAG, " Error in destroy ", e);
        }

        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (vibrator != null) {
                vibrator.cancel();
            }
            if (uCallUtilities.getVoipCall() != null) {
                CallOpParam prm = new CallOpParam();
                prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
                uCallUtilities.getVoipCall().hangup(prm);
                uCallUtilities.setVoipCall(null);
            }

            audioManager.abandonAudioFocus(afChangeListener);
        } catch (Exception e) {
            Log.e(TAG, " Error in destroy ", e);
        }
    }


    @Override
    public void onBackPressed() {
        Toast.makeText(CallActivity.this, "Please hangup the call", Toast.LENGTH_LONG).show();
    }

    static MediaPlayer mediaPlayer;
    static AudioManager.OnAudioFocusChangeListener afChangeListener;

    /**
     * Plays a looping ringtone only if audio focus on the music stream is granted. It plays the
     * file at the "ringtone_path" preference on the ring stream, or the bundled main_ringtone when
     * the preference is "not_set". It needs audioManager and afChangeListener, which
     * inicialiseUIComponents sets.
     */
    public static void playRingTone(final Context context) {
        Log.e("Clear Sound", "playRingtone");
        int RequestResult = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (RequestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            try {
                String path_ring = shp.getString("ringtone_path", "not_set");
                if (!path_ring.equals("not_set")) {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(path_ring);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    mediaPlayer.setLooping(true);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    Log.e("Clear Sound", "play selected Ringtone");
                } else {
                    mediaPlayer = MediaPlayer.create(context, R.raw.main_ringtone);
                    mediaPlayer.setLooping(true);
                    mediaPlayer.start();
                    Log.e("Clear Sound", "play default Ringtone");
                }
            } catch (Exception e1) {
                // Any failure with the chosen file falls back to the bundled ringtone. The
                // preference is reset to "not_set" so later calls go straight to the default.
                Log.e("Clear Sound", "Selected Ringtone error , reseting default ringtone , error = " + e1.toString());
                mediaPlayer = MediaPlayer.create(context, R.raw.main_ringtone);
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
                shp.edit().putString("ringtone_path", "not_set").commit();
                Log.e("Clear Sound", "play default exception Ringtone");
            }
        } else {
            Log.e("Clear Sound", "Now allowed to play ringtone , No audio focus");
        }

    }


    static Vibrator vibrator;


    /**
     * Answers an incoming call. It stops a ringtone that is playing, routes audio to the earpiece
     * in in-call mode, gives back audio focus, cancels vibration, and answers with 200 OK. For
     * pjsip the confirmed state arrives later through updateCallState. For BW the screen is moved
     * to CONFIRMED right away.
     */
    public void Call() {

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer = null;
            }
        }
        // The status is set to "answered" before the call is answered. That way a hangup during
        // answering is still reported as an answered call, timed from here.
        makeCall.setStatus("answered");
        answeredTimeInMillis = System.currentTimeMillis();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(false);
        audioManager.setRouting(AudioManager.MODE_NORMAL, AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        audioManager.setMode(AudioManager.MODE_IN_CALL);

        audioManager.abandonAudioFocus(afChangeListener);


        if (vibrator != null) {
            vibrator.cancel();
        }
        // When both call objects exist, the pjsip call is the one answered.
        if (uCallUtilities.getVoipCall() != null) {
            CallOpParam prm = new CallOpParam();
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
            try {
                uCallUtilities.getVoipCall().answer(prm);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (uCallUtilities.getbWCall() != null) {
            try {
                uCallUtilities.getbWPhone().setAudioOutputRoute(getBaseContext(), BWOutputRoute.EARPIECE);
                uCallUtilities.getbWCall().answerCall(BWSipResponse.OK);
                updateCallState(BWCallState.CONFIRMED, null);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a new post task for each report, because an AsyncTask can run only once. On a 200
     * reply it shows a toast for body error codes 1, 5 and 7. Transport errors, other HTTP codes
     * and other body codes pass silently.
     */
    private static uUtilities.GenericPost getSendCallInformationTask() {
        return new uUtilities.GenericPost() {
            @Override
            protected void onPostExecute(ClearHttpResponse clearHttpResponse) {
                if (clearHttpResponse.getErrorCode() == 0) {
                    switch (clearHttpResponse.getResponseCode()) {
                        case 200:
                            MakeCallResponse response = (MakeCallResponse) clearHttpResponse.getContent();
                            switch (response.getErrorCode()) {
                                case 1:
                                    Toast.makeText(context, "You cannot call yourself!", Toast.LENGTH_SHORT).show();
                                    break;
                                case 5:
                                    Toast.makeText(context, "The called person does not exist!", Toast.LENGTH_SHORT).show();
                                    break;
                                case 7:
                                    Toast.makeText(context, "The called number does not exist!", Toast.LENGTH_SHORT).show();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        };
    }

    /**
     * Ends whichever call exists and finishes the activity. It stops ringing and vibration, sends
     * the matching report, hangs up a BW call that is not yet disconnected, hangs up a pjsip call
     * with endReason, and stops the ring-back tone. A null reason becomes DECLINE.
     */
    public static void hangupCall(pjsip_status_code endReason) {
        if (endReason == null) {
            endReason = pjsip_status_code.PJSIP_SC_DECLINE;
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            mediaPlayer.release();
            mediaPlayer = null;
            Log.e("Clear Sound", "hangup call mediaplayer stop ");
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
        // An unanswered incoming pjsip call is reported as "rejected" with duration -1. BW calls
        // are handled only in the block below.
        if (makeCall.getStatus().equals("incoming") && uCallUtilities.getbWCall() == null) {
            makeCall.setStatus("rejected");
            makeCall.setDuration(-1);
            postParameters[1] = makeCall;
            try {
                Log.d(TAG, " sendCallInformation 1 ");
                getSendCallInformationTask().executeOnExecutor(executor, postParameters);
            } catch (Exception e) {
                Log.e("Clear", "hangup call exception 3 ", e);
            }

        } else if (makeCall.getStatus().equals("answered") && endReason == pjsip_status_code.PJSIP_SC_BUSY_HERE && uCallUtilities.getbWCall() == null) {
            // Whole seconds since the answer, using integer division. For example, 95,400 ms gives
            // a duration of 95.
            long calledLasted = System.currentTimeMillis() - answeredTimeInMillis;
            makeCall.setDuration(calledLasted / 1000);
            postParameters[1] = makeCall;
            try {
                Log.d(TAG, " sendCallInformation 2 " + makeCall.toString());
                getSendCallInformationTask().executeOnExecutor(executor, postParameters);
            } catch (Exception e) {
                Log.e("Clear", "hangup call exception 4 ", e);
            }

        }

        // For a BW call placed by this user, the report depends on the status. "answered" is
        // posted with its duration. "unknown" means the other side never picked up, so it is
        // posted as "missed". Any other status posts nothing.
        if (amICaller && uCallUtilities.getbWCall() != null) {
            if (makeCall.getStatus() == "answered") {
                makeCall.setDuration((System.currentTimeMillis() - answeredTimeInMillis) / 1000);
                makeCall.setFromClear(false);
                makeCall.setClearCall(false);
                postParameters[1] = makeCall;
                try {
                    Log.d(TAG, " sendCallInformation 3 ");
                    getSendCallInformationTask().executeOnExecutor(executor, postParameters);
                } catch (Exception e) {
                    Log.e(TAG, "Hangup call - 1 ", e);
                }
            } else {
                if (makeCall.getStatus() == "unknown") {
                    makeCall.setStatus("missed");
                    makeCall.setFromClear(false);
                    makeCall.setClearCall(false);
                    postParameters[1] = makeCall;
                    try {
                        Log.d(TAG, " sendCallInformation 4 ");
                        getSendCallInformationTask().executeOnExecutor(executor, postParameters);
                    } catch (Exception e) {
                        Log.e(TAG, "Hangup call - 2 ", e);
                    }
                }

            }

        }


        try {
            // A call already in DISCONNECTED is skipped. Clearing the reference makes every later
            // check in this method treat the call as gone.
            if (uCallUtilities.getbWCall() != null && uCallUtilities.getbWCall().getLastState() != BWCallState.DISCONNECTED) {
                uCallUtilities.getbWCall().hangupCall();
                uCallUtilities.getbWCall().close();
                uCallUtilities.setbWCall(null);
            }
        } catch (Exception e) {
            Log.e("Clear", "hangup call exception 1 ", e);

        }
        if (uCallUtilities.getVoipCall() != null) {
            CallOpParam prm = new CallOpParam();
            prm.setStatusCode(endReason);
            audioManager.setMicrophoneMute(false); // a pjsip call is muted on the system microphone
            try {
                uCallUtilities.getVoipCall().hangup(prm);
                uCallUtilities.setVoipCall(null);
            } catch (Exception e) {
                Log.e("Clear", "hangup call exception 2 ", e);

            }
        }

        try {
            // After the BW reference is cleared above, this also stops the tone on the BW path.
            // The generator is only stopped here; onStop or onDestroy releases it.
            if (toneGenerator != null && uCallUtilities.getbWCall() == null) {
                Log.d(TAG, "TG release 3");
                toneGenerator.stopTone();
            }
        } catch (Exception e) {
            Log.e(TAG, "Hangup call - 3 ", e);
        }
        // Finishing runs onDestroy, which declines a pjsip call only if its reference was not
        // cleared above.
        thisActivity.finish();
    }

    /**
     * Moves the screen, ringing and call record to a new state. A non-null bWstate is used and
     * callState is ignored; otherwise callState is mapped from pjsip states. At most one flag is
     * true, and if both arguments are null none are, so only the text is cleared. The last lines
     * show call_state in CallState when that view exists.
     */
    public static void updateCallState(BWCallState bWstate, pjsip_inv_state callState) {
        Log.d(TAG, "BW callState " + bWstate);
        boolean s_incoming;
        boolean s_early;
        boolean s_confirmed;
        boolean s_connecting;
        boolean s_disconnected;
        boolean s_calling;
        call_state = "";
        if (bWstate != null) {
            s_incoming = bWstate == BWCallState.INCOMING;
            s_early = bWstate == BWCallState.EARLY;
            s_confirmed = bWstate == BWCallState.CONFIRMED;
            s_connecting = bWstate == BWCallState.CONNECTING;
            s_disconnected = bWstate == BWCallState.DISCONNECTED;
            s_calling = bWstate == BWCallState.CALLING;
        } else {
            s_incoming = callState == pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
            s_early = callState == pjsip_inv_state.PJSIP_INV_STATE_EARLY;
            s_confirmed = callState == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED;
            s_connecting = callState == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING;
            s_disconnected = callState == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
            s_calling = callState == pjsip_inv_state.PJSIP_INV_STATE_CALLING;
        }
        if (s_incoming) {
            call_state = user;
            try {
                boolean enabledRingtone = shp.getBoolean("enabledRingtone", true);
                if (enabledRingtone) {
                    // A new ringtone starts only when no player exists or the current one has
                    // stopped, so repeated INCOMING updates do not stack players.
                    if (mediaPlayer == null) {
                        playRingTone(context);
                    } else {
                        if (!(mediaPlayer.isPlaying())) {
                            playRingTone(context);
                        }
                    }
                }
                makeCall.setStatus("incoming");
                but_close.setVisibility(View.GONE);
                but_answer.setVisibility(View.VISIBLE);
                but_busy.setVisibility(View.VISIBLE);
                but_busy.setText("Busy");
                call_tools_container.setVisibility(View.VISIBLE);
                // 61 entries of 1000 ms alternate one second of waiting with one second of
                // vibration. Repeat index 30 loops the pattern from entry 30 until the vibration
                // is cancelled.
                long[] pattern = new long[61];
                for (int i = 0; i < pattern.length; i++) {
                    pattern[i] = 1000;
                }
                boolean enabledVibrator = shp.getBoolean("enabledVibration", true);
                if (enabledVibrator) {
                    vibrator.vibrate(pattern, 30);
                }
            } catch (Exception e) {
                Log.e("clear call", "error at incoming call :" + e.toString() + " ReInit all components");
            }
        } else if (s_calling) {
            // Ring-back is played only for pjsip calls (bWstate is null) and lasts at most 7000 ms
            // per start.
            if (bWstate == null) {
                try {

                    toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
                    toneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, 7000);

                } catch (Exception e) {
                    Log.e(TAG, "Error in Calling", e);
                }
            }
        } else if (s_early) {
            try {
                but_busy.setText("Cancel");
                call_state = "Calling " + user;
                call_tools_container.setVisibility(View.VISIBLE);
                but_busy.setVisibility(View.VISIBLE);
                but_answer.setVisibility(View.GONE);
                but_close.setVisibility(View.GONE);
                vibrator.cancel();
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            } catch (Exception e) {
                Log.e(TAG, "exception on call early ", e);
            }
        } else if (s_confirmed) {

            try {
                but_call_tools_message.setEnabled(false);
                try {
                    if (toneGenerator != null && uCallUtilities.getbWCall() == null) {
                        Log.d(TAG, "TG release 4");
                        toneGenerator.stopTone();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "exception on call confirmed ", e);
                }

                makeCall.setStatus("answered");
                // This timestamp is the start of the duration that hangupCall and the disconnected
                // branch report. Until a call is answered or confirmed it stays at -1.
                answeredTimeInMillis = System.currentTimeMillis();
                call_state = "Connected with " + user;
                but_busy.setText("Hangup");
                isCalling = true;
                but_busy.setVisibility(View.VISIBLE);
                but_answer.setVisibility(View.GONE);
                but_close.setVisibility(View.GONE);
                call_tools_container.setVisibility(View.VISIBLE);
                vibrator.cancel();
                isCalling = true;
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                    mediaPlayer = null;
                }

            } catch (Exception e) {
                Log.e(TAG, "exception on call confirmed ", e);
            }
        } else if (s_connecting) {
            try {

                call_state = "Connecting...";
                but_busy.setText("Hangup");
                but_busy.setEnabled(true);
                but_busy.setVisibility(View.GONE);
                but_answer.setVisibility(View.GONE);
                but_close.setVisibility(View.VISIBLE);
                call_tools_container.setVisibility(View.GONE);
                vibrator.cancel();
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                    mediaPlayer = null;
                }

            } catch (Exception e) {
                Log.e(TAG, " exception on call connecting ", e);
            }
        } else if (s_disconnected) {

            Log.d(TAG, ">>>>>>>>> else if disconnectedExpression block ");

            if (makeCall == null) {
                return;
            }
            isCalling = false;
            try {
                if (toneGenerator != null && uCallUtilities.getbWCall() == null) {
                    Log.d(TAG, "TG release 5");
                    toneGenerator.stopTone();
                }
            } catch (Exception e) {
                Log.e(TAG, " exception on call disconnected ", e);
            }

            // For example, "incoming" becomes "missed" with -1, "rejected" keeps -1, and
            // "answered" gets whole seconds since answeredTimeInMillis. Any other status is left
            // as it is.
            if (makeCall.getStatus().equals("incoming")) {
                makeCall.setStatus("missed");
                makeCall.setDuration(-1);
            } else if (makeCall.getStatus().equals("answered")) {
                long calledLasted = System.currentTimeMillis() - answeredTimeInMillis;
                makeCall.setDuration(calledLasted / 1000);
            } else if (makeCall.getStatus().equals("rejected")) {
                makeCall.setDuration(-1);
            }
            but_close.setText("OK");
            but_close.setEnabled(true);

            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            }

            but_answer.setVisibility(View.GONE);
            but_busy.setVisibility(View.GONE);
            but_close.setVisibility(View.VISIBLE);
            if (DialerActivity.toolbartitle != null) {
                DialerActivity.toolbartitle.setText("");
                DialerActivity.toolbartitle.setHint("Phone Number");
            }
            call_state = "Call disconnected: ";
            call_tools_container.setVisibility(View.GONE);
            audioManager.setMicrophoneMute(false); // a pjsip call is muted on the system microphone
            // Clearing the pjsip reference keeps onDestroy from hanging the call up again.
            uCallUtilities.setVoipCall(null);
            // The callee reports every call that was not rejected, because hangupCall already
            // posted the rejected pjsip ones.
            if (!(amICaller) && !(makeCall.getStatus().equals("rejected"))) {
                Log.d(TAG, ">>>>>>>>> else if disconnectedExpression block >>>> 1 ");

                postParameters[1] = makeCall;
                try {
                    Log.d(TAG, " sendCallInformation 5 ");
                    getSendCallInformationTask().executeOnExecutor(executor, postParameters);
                } catch (IllegalStateException e) {
                    Log.e(TAG, " exception on call disconnected - sending call info  ", e);
                }
            }
            // The caller's side reports here only for BW calls: "answered" goes out with its
            // duration, and "unknown" goes out as "rejected".
            if (amICaller) {
                if (bWstate != null) {
                    Log.d(TAG, ">>>>>>>>> else if disconnectedExpression block >>>> 2 ");

                    if (makeCall.getStatus() == "answered") {
                        Log.d(TAG, ">>>>>>> " + makeCall.toString());
                        makeCall.setFromClear(false);
                        makeCall.setClearCall(false);
                        postParameters[1] = makeCall;
                        try {
                            Log.d(TAG, " sendCallInformation 6 ");
                            getSendCallInformationTask().executeOnExecutor(executor, postParameters);
                        } catch (Exception e) {
                            Log.e(TAG, " exception on call Answered - when sending info ", e);
                        }
                        thisActivity.finish();
                    } else if (makeCall.getStatus() == "unknown") {

                        makeCall.setStatus("rejected");
                        makeCall.setFromClear(false);
                        makeCall.setClearCall(false);
                        postParameters[1] = makeCall;
                        try {
                            Log.d(TAG, " sendCallInformation 7 ");
                            getSendCallInformationTask().executeOnExecutor(executor, postParameters);
                        } catch (Exception e) {
                            Log.e(TAG, " exception on call Unknown - when sending info ", e);
                        }

                    }
                }
            }

            thisActivity.finish();

            // Reset after finishing, so the next call counts as incoming unless amICaller is set
            // again first.
            amICaller = false;
        }
        if (call_state == null) {
            call_state = "null";
        }
        if (CallState != null) {
            CallState.setText(call_state);
        }
    }

    /**
     * Proximity sensor is looked up in inicialiseUIComponents and registered only while the
     * activity is resumed.
     */
    SensorManager mSensorManager;
    Sensor mProximity;

    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        super.onPause();

        mSensorManager.unregisterListener(this);
    }

    /**
     * Downloads the contact's preview picture and shows it both as a cropped 200 image and as a
     * blurred full background.
     */
    private class getProfilePictureRequest extends AsyncTask<Void, Void, String> {
        ClearRestAPI api;
        byte[] bytesReceived = null;

        @Override
        protected void onPreExecute() {
            api = new ClearRestAPI();

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            try {
                // The path combines the local username with the contact id. An IOException leaves
                // bytesReceived null, and onPostExecute then uses the male placeholder.
                bytesReceived = api.downloadFile("/users/" + shp.getString("username", "") + "/contacts/" + userId + "/picture/preview", null, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(String unused) {
            // Bytes that fail to decode fall back to user1 and show a toast. Missing bytes fall
            // back to user_logo_male without a toast.
            callProfileBitmap = null;
            if (bytesReceived != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                callProfileBitmap = BitmapFactory.decodeByteArray(bytesReceived, 0, bytesReceived.length, options);
                bytesReceived = null;
                if (callProfileBitmap == null) {
                    callProfileBitmap = BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.user1);
                    Toast.makeText(getApplicationContext(), "Something went wrong while loading the profile photo.", Toast.LENGTH_SHORT).show();

                }
            } else {
                callProfileBitmap = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.user_logo_male);
            }
            profilePicture.setImageBitmap(uUtilities.getCroppedBitmap(callProfileBitmap, 200));


            RenderScript rs = RenderScript.create(context);
            // blur callProfileBitmap with a radius of 25 and write the result back into it
            final Allocation input = Allocation.createFromBitmap(rs, callProfileBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            final Allocation output = Allocation.createTyped(rs, input.getType());
            final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

            // 25 is the upper limit that ScriptIntrinsicBlur.setRadius accepts, so this is the
            // strongest blur available.
            script.setRadius(25);
            script.setInput(input);
            script.forEach(output);
            output.copyTo(callProfileBitmap);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), callProfileBitmap);
            profileFullPicture.setBackgroundDrawable(bitmapDrawable);
            super.onPostExecute(unused);
        }
    }

    /**
     * Deletes every message of the local user through the REST API. The response is not examined,
     * and afterwards the drawer is closed on the UI thread.
     */
    private class deleteInbox extends AsyncTask<String, String, String> {

        ClearRestAPI restApi;

        @Override
        protected void onPreExecute() {
            restApi = new ClearRestAPI();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... param) {

            restApi.delete("/messages/" + shp.getString("username", ""), null, DeleteInboxResponse.class);

            return null;
        }

        @Override
        protected void onPostExecute(String unused) {
            drawerlayout.closeDrawers();
            super.onPostExecute(unused);

        }
    }

    /**
     * Fetches plan usage for the local user. Only a clean result (no transport error, HTTP 200,
     * body error 0) stores minutesLeft and minutesTotal and seeds the minutesStarted countdown.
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
            if (response.getErrorCode() == 0) {
                switch (response.getResponseCode()) {
                    case 200:
                        GetPlanUsageResponse responseContent = (GetPlanUsageResponse) response.getContent();
                        switch (responseContent.getErrorCode()) {
                            case 0:
                                minutesLeft = responseContent.getMinutesLeft();
                                minutesTotal = responseContent.getTotalMinutes();
                                minutesStarted = minutesLeft;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Runnable that ends the call with GONE when the counted plan minutes run out, by counting
     * down minutesStarted once a minute while isCalling holds.
     */
    public static class CountMinutesLeft implements Runnable {
        @Override
        public void run() {
            // Each pass first takes one minute off minutesStarted and then checks it. With
            // minutesStarted at 3, the passes leave 2 and then 1, sleeping a minute after each,
            // and the third pass reaches 0, hangs up with GONE and ends the loop. The loop runs
            // only while isCalling is true.
            while (isCalling) {
                try {
                    minutesStarted--;
                    if (minutesStarted <= 0) {
                        hangupCall(pjsip_status_code.PJSIP_SC_GONE);
                        break;
                    } else {
                        Thread.sleep(1000 * 60);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Countdown of remaining minutes shared with CountMinutesLeft. getUsageInfo seeds it from
     * minutesLeft.
     */
    public static int minutesStarted = 0;

    /**
     * onReceive has no body, so any broadcast delivered to this receiver is ignored.
     */
    public static class CallReceivedBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
