/*
 * Holds process-wide static state for two SIP stacks and the routines that set them up and place
 * calls: a pjsua2 one (account config, account, phone, current call, connected flag) and a BW one
 * (user, phone, account, call, tone, registration state). initVoipService needs voipSipPhone set
 * first; it reuses the phone's first account or creates one, then rewrites its credentials and
 * proxy and registers again. makeVoipCall dials through that account and stores the call, which
 * notifyLocalSipCallState clears on disconnect, while notifyLocalSipRegState sets ConnectedSip
 * from registration results. registerBwPhone must leave an initialized bWPhone before
 * registerBwAccount can attach or refresh an account.
 */
package com.pririZa.clear.uUtilities;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.teldavik.androidreference.data.User;
import com.teldavik.androidreference.utils.SaveManager;
import com.teldavik.bwsip.BWAccount;
import com.teldavik.bwsip.BWCall;
import com.teldavik.bwsip.BWPhone;
import com.teldavik.bwsip.BWTone;
import com.teldavik.bwsip.constants.BWOutputRoute;
import com.teldavik.bwsip.constants.BWTransport;
import com.teldavik.bwsip.delegates.BWAccountDelegate;
import com.pririZa.clear.Constants;
import com.pririZa.clear.activities.CallActivity;

import java.util.HashMap;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.app.ClearCall;
import org.pjsip.pjsua2.app.ClearSipAccount;
import org.pjsip.pjsua2.app.ClearSipPhone;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

public class uCallUtilities {
    private static String TAG="uCallUtilities";
    private static User bwUser;
    private static BWPhone bWPhone;
    private static BWAccount bWAccount;
    private static BWCall bWCall;
    private static BWTone bWTone;
    private static Constants.RegistrationState bWRegState;

    private static AccountConfig voipSipAccountConfig;
    private static ClearSipAccount voipSipAccount;
    private static ClearSipPhone voipSipPhone;
    /**
     * Null means no outgoing call is tracked; makeVoipCall refuses to dial while this is non-null,
     * and only notifyLocalSipCallState or a failed makeCall sets it back to null.
     */
    private static ClearCall voipSipCall = null;
    private static Constants.RegistrationState voipSipRegState;
    /**
     * Set true or false by notifyLocalSipRegState from the registrar's status code, and forced
     * false when modifying or registering the account throws in initVoipService.
     */
    private static boolean ConnectedSip = false;

    public static User getBwUser() {return bwUser;}

    public static void setBwUser(User mbwuser) {bwUser=mbwuser;}

    public static BWPhone getbWPhone(){return bWPhone;}

    public static void setbWPhone(BWPhone mbwPhone) {
        bWPhone=mbwPhone;
    }

    public static BWTone getbWTone() {return bWTone;}

    public static void setbWTone(BWTone mbwTone) { bWTone=mbwTone; }

    public static BWAccount getbWAccount() { return bWAccount;}

    public static void setbWAccount(BWAccount mbWAccount) {bWAccount = mbWAccount;}

    public static BWCall getbWCall() {return bWCall;}

    public static void setbWCall(BWCall mbWCall) {bWCall=mbWCall;}

    public static Constants.RegistrationState getbWRegState() {return bWRegState;}

    public static void setbWRegState(Constants.RegistrationState mbWregState) {bWRegState=mbWregState;}


    public static ClearSipPhone getVoipPhone(){return voipSipPhone;}

    public static void setVoipPhone(ClearSipPhone mVoipSipPhone) { voipSipPhone = mVoipSipPhone; }

    public static ClearCall getVoipCall() {return voipSipCall;}

    public static void setVoipCall(ClearCall mVoipSipCall) { voipSipCall=mVoipSipCall; }

    public static ClearSipAccount getVoipAccount() { return voipSipAccount;}

    public static void setVoipAccount(ClearSipAccount mVoipSipAccount) { voipSipAccount = mVoipSipAccount; }

    public static AccountConfig getVoipAccountConfig() {return voipSipAccountConfig;}

    public static void setVoipAccountConfig(AccountConfig mVoipSipAccountConfig) {voipSipAccountConfig=mVoipSipAccountConfig;}

    public static boolean isConnectedSip() {return ConnectedSip;}

    public static void setConnectedSip(boolean connectedSip) {ConnectedSip = connectedSip;}

    public static Constants.RegistrationState getVoipRegState() {return voipSipRegState;}

    public static void setVoipRegState(Constants.RegistrationState localSipRegState){ voipSipRegState=localSipRegState;}






    /**
     * The numeric userId becomes both the digest user name and the user part of the identity URI,
     * and password becomes the single credential; voipSipPhone must already be set, since its
     * account list is read at once.
     */
    public static void initVoipService(final int userId, String username, String password){
        String SipUsername =String.valueOf(userId);
        // With an empty account list the cached account is put back on the phone, or, if there is
        // none, a fresh config is built and added and registration starts; either way that account
        // becomes the default.
        if(voipSipPhone.accList.size() == 0){
            if (voipSipAccount != null) {
                voipSipPhone.accList.add(voipSipAccount);
            }
            else{
                voipSipAccountConfig = new AccountConfig();
                voipSipAccountConfig.setIdUri("sip:"+userId+"@203.0.113.10");
                voipSipAccountConfig.getNatConfig().setIceEnabled(true);
                voipSipAccountConfig.getRegConfig().setRegistrarUri("sip:203.0.113.10:5070;transport=tcp");
                // A failed registration is retried after 30 seconds.
                voipSipAccountConfig.getRegConfig().setRetryIntervalSec(30);
                voipSipAccountConfig.getSipConfig().getProxies().add("sip:203.0.113.10:5070;transport=tcp");
                voipSipAccount=voipSipPhone.addAcc(voipSipAccountConfig);
                try {
                    voipSipAccount.setRegistration(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                voipSipAccount.setDefault();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else{
            // Otherwise the phone's first account is reused and its live cfg becomes the config
            // edited below.
            voipSipAccount=voipSipPhone.accList.get(0);
            voipSipAccountConfig=voipSipAccount.cfg;
        }
        //first remove all credentials and proxies

        AuthCredInfoVector creds = voipSipAccountConfig.getSipConfig().getAuthCreds();
        // Clearing first keeps exactly one credential however often this runs; the "*" realm lets
        // it answer a challenge from any realm.
        creds.clear();
        creds.add(new AuthCredInfo("Digest", "*", SipUsername, 0, password));

        StringVector proxies = voipSipAccountConfig.getSipConfig().getProxies();
        // The proxy list is emptied here and refilled at the add below, so it ends with one entry
        // even though the new-account branch already added one.
        proxies.clear();
        voipSipAccountConfig.getNatConfig().setIceEnabled(true);


        if (voipSipAccount != null) {
            //set user name password and sip server Address
            // this method will update the registration
            try {
                voipSipAccountConfig.setIdUri("sip:" + userId + "@203.0.113.10");
                voipSipAccountConfig.getRegConfig().setRetryIntervalSec(30);
                voipSipAccountConfig.getSipConfig().getProxies().add("sip:203.0.113.10:5070;transport=tcp");
                // modify pushes the edited config to the live account; setRegistration(true) then
                // re-registers, and any exception marks the stack as not connected.
                voipSipAccount.modify(voipSipAccountConfig);
                try {
                    voipSipAccount.setDefault();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e("spi acc", voipSipAccount + "6");
                voipSipAccount.setRegistration(true);
            }
            catch (Exception ex){
                Log.e("Clear", "Exception : " + ex.toString());
                Log.e("spi acc", voipSipAccount + "7");
                ConnectedSip = false;
            }
        }

    }

    /**
     * The ContactId passed to CallActivity is contactId when present, else id, while id is always
     * used for the dialed SIP URI.
     */
    public static void makeVoipCall(String contactId,String id,String user,Context context,Activity activity){
        if(voipSipCall != null){
            Log.e("tag1","in uCallUtilities if");
        }
        else {
            // The callee is sent a wakeup notification and the call screen is opened before the
            // SIP call is attempted.
            new uAsyncTasks.WakeupNotificationTask(context).execute(user);
            final HashMap<String, String> bundle = new HashMap<String, String>();
            bundle.put("UserToCall", user);
            if(contactId!=null){
                Log.e("tag2","in uCallUtilities if");
                bundle.put("ContactId", contactId);
            }else {
                Log.e("tag3","in uCallUtilities else");
                bundle.put("ContactId", id);
            }
            uUtilities.sendToActivity(bundle,context,activity, CallActivity.class);
            String buddy_uri = "<sip:"+id+"@203.0.113.10:5070>";
            Log.e("tag call",""+buddy_uri);
            // These logs dereference voipSipAccount and the first account's first credential, so
            // initVoipService must have run before any call is made.
            Log.e("VoipSipAcc = ", voipSipAccount.cfg.getRegConfig().getRegistrarUri());
            Log.e("VoipSipAcc 2 = ",""+voipSipPhone.accList.get(0).cfg.getRegConfig().getRegistrarUri());
            Log.e("VoipSipAcc 3 = ",""+voipSipPhone.accList.get(0).cfg.getSipConfig().getAuthCreds().get(0).getUsername());


            try {

                // Call id -1 tells pjsua2 this is a new outgoing call, not one already known to
                // the library.
                ClearCall call = new ClearCall(voipSipAccount, -1);
                CallOpParam prm = new CallOpParam(true);

                // Set before makeCall so the call screen treats this side as the caller.
                CallActivity.amICaller = true;

                call.makeCall(buddy_uri, prm);
                // The call is stored only after makeCall returns; if it throws, voipSipCall stays
                // null and a later attempt can dial again.
                voipSipCall = call;

            } catch (Exception e) {
                Log.e("tag3","in uCallUtilities catch");
                Log.e("CLear dialer2 ",  " call to " + buddy_uri + " failed . code = " + e.toString(), e);
                voipSipCall = null;
            }

        }
    }


    /**
     * Expiration 0 marks an unregistration. The class is the status code divided by 100: 200 gives
     * 2, so "successful" and connected; 408 gives 4, so failed and disconnected. A successful
     * unregistration also sets ConnectedSip true.
     */
    public void notifyLocalSipRegState(pjsip_status_code code, String reason, int expiration) {
        String msg_str = "";
        if (expiration == 0) msg_str += "Unregistration";
        else msg_str += "Registration";
        if (code.swigValue()/100 == 2) {
            msg_str += " successful";
            ConnectedSip = true;
        }
        else {
            msg_str += " failed: " + reason + " , trying to recconect";
            ConnectedSip = false;
        }
        Log.e("Clear LocalSip", "notifyLocalSipRegState= " + msg_str);
    }

    /**
     * Events for other calls are ignored by comparing call ids; once the tracked call reaches
     * DISCONNECTED the slot is cleared so makeVoipCall can dial again. If getInfo throws, ci stays
     * null and the call is kept.
     */
    public void notifyLocalSipCallState(ClearCall call) {
        if (voipSipCall == null) return;
        if (call.getId() != voipSipCall.getId()) return;
        CallInfo ci = null;
        try {
            ci = call.getInfo();
        } catch (Exception e) {}
        if (ci != null && ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
            voipSipCall = null;
    }


    /* Bandwidth functions*/

    public static void registerBwPhone(Context context) {
        Log.d(TAG, "registerBwPhone " + bWPhone);

        // The phone is rebuilt only when absent or not initialized; the existing singleton is
        // closed first and a close failure is only logged.
        if (bWPhone == null || !bWPhone.isInitialized()) {
            try {
                BWPhone.getInstance().close();
            } catch (Exception e) {
                //catch the exception on close
                //dont care about that, just continue;
                try {
                    Log.e(TAG, "Error in registering NW phone --> " + e.getMessage(), e);
                } catch (Exception ex) {
                    Log.e("CLEAR Call", "Failed to start phone instance error : " + ex.toString());
                    return;
                }
            }
            try {
                Log.e("TAG registerBwPhone","tag 5 ");
                bWPhone = BWPhone.getInstance();
                // When more than one account exists, the second STUN server entry is replaced.
                if (bWPhone != null && bWPhone.accounts != null) {
                    if (bWPhone.accounts.size() > 1) {
                        bWPhone.stunServers.set(1, "stun.l.google.com:19302");
                    }
                }
                // Log level and TCP transport are set before initialize so they take effect; the
                // tone player and earpiece routing are set up only after it succeeds.
                bWPhone.setLogLevel(2);
                bWPhone.setTransportType(BWTransport.TCP);
                Log.e("TAG registerBwPhone","tag 8 ");
                bWPhone.initialize();
                bWTone = new BWTone();
                bWPhone.setAudioOutputRoute(context, BWOutputRoute.EARPIECE);

            } catch (Exception e) {
                //catch the exception on initialization
                Log.e("CLEAR Call", "Failed to start phone instance error : " + e.toString());
            }
        }
    }

    /**
     * Nothing is registered without connectivity, where a toast is shown instead, or without a
     * saved username; bWPhone must already be non-null, because its isInitialized is called
     * directly.
     */
    public static void registerBwAccount(Context context, Activity activity) {
        Log.d(TAG, "registerBwAccount()");
        if (!uUtilities.isInternetAvailable()) {
            Log.d("uCallUtilities", "INET check 2");
            Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_SHORT).show();
        } else {
            String username = SaveManager.getUsername(context);
            if (username != null) {
                // registerBwPhone only logs its failures, so initialization is checked again
                // before touching accounts.
                if (getbWPhone().isInitialized()== false) {
                    registerBwPhone(context);
                }
                if (getbWPhone().isInitialized()) {
                    // With no accounts, a new one is built with the activity as its delegate, so
                    // the activity must implement BWAccountDelegate or the cast throws; realm and
                    // credentials come from SaveManager, with a retry interval of 15 and a
                    // registration interval of 60 before connect.
                    if (getbWPhone().accounts.size() <= 0) {
                        setbWAccount(new BWAccount(getbWPhone()));
                        getbWAccount().setDelegate((BWAccountDelegate) activity);
                        getbWAccount().setIceEnabled(true);
                        getbWAccount().setRegistrar(SaveManager.getRealm(activity));
                        getbWAccount().setCredentials(SaveManager.getCredUsername(activity), SaveManager.getPassword(activity));
                        getbWAccount().setRegistrationRetryInterval(15);
                        getbWAccount().setRegistrationInterval(60);
                        getbWAccount().connect();
                    } else {
                        // An existing first account is reused, gets the saved realm and
                        // credentials again and has its registration refreshed.
                        setbWAccount(getbWPhone().accounts.get(0));
                        getbWAccount().setRegistrar(SaveManager.getRealm(activity));
                        getbWAccount().setCredentials(SaveManager.getCredUsername(activity), SaveManager.getPassword(activity));
                        getbWAccount().updateRegistration(true);
                    }
                }
            }
        }
    }
}
