/*
 * Main inbox screen that, when created, takes a shared partial wake lock, copies the stored
 * credentials into uUtilities, starts the internet ping service, calls the phone registration
 * helpers and fetches the user's current plan. On the first run only, it asks whether to import
 * the phone's contacts, uploads them and then opens the contacts screen. As the call and account
 * delegate, it looks up a caller id for each incoming call and opens CallActivity, re-registers
 * after a failed registration, and passes call state changes to CallActivity on the UI thread. The
 * static context and activity fields let callbacks and background tasks reach this instance.
 */
package com.pririZa.clear.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import com.teldavik.bwsip.BWAccount;
import com.teldavik.bwsip.BWCall;
import com.teldavik.bwsip.constants.BWSipResponse;
import com.teldavik.bwsip.delegates.BWAccountDelegate;
import com.teldavik.bwsip.delegates.BWCallDelegate;
import com.pririZa.clear.AbstractClasses.uActivity;
import com.pririZa.clear.Constants;
import com.pririZa.clear.uUtilities.uAsyncTasks;
import com.pririZa.clear.uUtilities.uCallUtilities;
import com.pririZa.clear.uUtilities.uUtilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;
import net.galvilin.clear.AndroidRestClient.ClearRestAPI;
import net.galvilin.clear.AndroidRestClient.Models.ImportContactsByPhone;
import net.galvilin.clear.AndroidRestClient.Models.ImportContactsResponse;
import net.galvilin.clear.AndroidRestClient.Models.UserPlanData;

import org.pjsip.pjsua2.app.ClearSipPhone;

public class InboxActivity extends uActivity implements BWCallDelegate,BWAccountDelegate {

    /**
     * Application context and this activity are set in onCreate. They are static so delegate
     * callbacks and background tasks can reach the current inbox, and each new inbox overwrites
     * them.
     */
    public static Context context;
    public static Activity thisActivity;
    /**
     * Phone contacts gathered when the user accepts the import prompt. Import_contacts posts this
     * list, so it must be filled before that task starts.
     */
    List<ImportContactsByPhone> List_of_contacts;
    /**
     * Static, so one wake lock object is shared by every inbox instance and outlives each of them.
     */
    public static android.os.PowerManager.WakeLock wakeLock;
    ThreadPoolExecutor executor;
    private String TAG="InboxActivity";
    boolean fromLogin=false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (wakeLock.isHeld())
            wakeLock.release(); // this inbox's hold (the logout may have released it already)
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (wakeLock == null) // one counted lock: each open inbox holds it once
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
        // No timeout is given, so the CPU stays awake until a matching release.
        wakeLock.acquire();

        context = getApplicationContext();
        thisActivity=this;

        Log.e("INBOX ACT","1");
        // The stored username, user id and SIP password are copied before anything below reads
        // them. Missing keys give an empty string or id 0.
        uUtilities.setUsername(shp.getString("username",""));
        uUtilities.setUserId(shp.getInt("user_id",0));
        uUtilities.setSipPassword(shp.getString("sipPassword",""));
        // Starting the service again only re-enters onStartCommand, whose isRunning guard keeps a
        // single ping loop.
        startService(new android.content.Intent(this, InternetStatusService.class));

        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Log.e("INBOX ACT","2");

        try {

            // Runs on the default AsyncTask executor, while the other tasks here use the shared
            // pool executor.
            new GetUserCurrentPlan().execute();

            uCallUtilities.registerBwPhone(context);
            //Start Clear Sip registration
            if (uCallUtilities.getVoipPhone() == null) {
                uCallUtilities.setVoipPhone(new ClearSipPhone());
            }

            executor =  uUtilities.getPoolExecutor();

            // The flag is written before the dialog shows, so the import prompt appears only once,
            // whatever the user answers and whether or not the upload succeeds.
            if(!shp.getBoolean("FirstTime",false)){
                shpeditor.putBoolean("FirstTime", true);
                shpeditor.commit();

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle("Would you like to import your contacts?");
                alertDialogBuilder
                        .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                //Importing Contacts
                                Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,null, null, null);
                                // Every phone row is read, so a contact with several numbers
                                // becomes several entries. The display name goes into the first
                                // name and the last name stays empty.
                                List_of_contacts=new ArrayList<>();
                                while (phones.moveToNext())
                                {
                                    ImportContactsByPhone Contact=new ImportContactsByPhone();
                                    Contact.setFirstName(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
                                    Contact.setLastName("");
                                    Contact.setPhoneNumber(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                                    List_of_contacts.add(Contact);
                                    Log.v("Clear","full = "+phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));

                                }
                                phones.close();
                                // The list is complete and the cursor closed before the upload
                                // task is queued on the shared pool.
                                new Import_contacts().executeOnExecutor(executor);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("No",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }


        }catch (Exception e){
            // A failure in the block above is only logged, so onCreate still runs the VoIP
            // registration task and sets the layout.
            Log.e(TAG,"error in InboxActivity 1");
        }

        new uAsyncTasks.registerForVoip().execute();


        setContentView(R.layout.activity_inbox);

    }


    @Override
    public void onIncomingDTMF(BWCall bwCall, String s) {

    }

    @Override
    public void onIncomingCall(BWCall bwCall) {
        // The call is stored globally and this activity becomes its delegate, so
        // onCallStateChanged receives its changes. Setting amICaller to false marks the call as
        // incoming for CallActivity.
        uCallUtilities.setbWCall(bwCall);
        uCallUtilities.getbWCall().setDelegate((BWCallDelegate) thisActivity);
        CallActivity.amICaller = false;
        String remoteInfo = bwCall.getRemoteUri();
        Log.e("Local URI", bwCall.getLocalUri()+"-----"+bwCall.getRemoteUri()+"  ");
        // Takes the user part of the remote URI: "sip:user42@host:5060" splits on ':' into ["sip",
        // "user42@host", "5060"], then element 1 splits on '@' and "user42" is kept. The URI must
        // hold a ':' before the user part.
        String[] infoSplitted1 = remoteInfo.split(":");
        String[] infoSplitted2 =infoSplitted1[1].split("@");



        String user = infoSplitted2[0];


        //Call By USERNAME
        {
            // The lookup runs on the pool, and its result, not the raw SIP user, is what
            // CallActivity receives.
            new GetCallerIdTask().executeOnExecutor(uUtilities.getPoolExecutor(),user);
        }

    }

    @Override
    public void onRegStateChanged(BWAccount bwAccount) {
        Log.d(TAG, "BWAccount reg state changed : lastState = "+bwAccount.getLastState());
        // There are three outcomes. OK marks the account registered. Service unavailable is only
        // logged, which leaves the state unchanged and starts no retry. Any other state
        // re-registers at once and marks the account not registered.
        if (bwAccount.getLastState().equals(BWSipResponse.OK)) {
            Log.d(TAG, "BWAccount reg success");
            uCallUtilities.setbWRegState(Constants.RegistrationState.REGISTERED);
        } else if (bwAccount.getLastState().equals(BWSipResponse.SERVICE_UNAVAILABLE)) {
            Log.e(TAG, "Internet not available");
        } else {
            Log.d(TAG, "BWAccount reg retrying");
            uCallUtilities.registerBwAccount(context, thisActivity);
            uCallUtilities.setbWRegState(Constants.RegistrationState.NOT_REGISTERED);
        }
    }

    @Override
    public void onCallStateChanged(final BWCall bwCall) {
        Log.d(TAG, "BWCall = "+bwCall.getLastState()+" "+bwCall);
        // The work is handed to the UI thread, where CallActivity.updateCallState runs with a null
        // second argument.
        Thread thread = new Thread() {
            public void run() { synchronized(this)
            {
                thisActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(bwCall == null || bwCall != uCallUtilities.getbWCall())
                            return; // a call hung up and cleared here already: its last state is not shown again
                                CallActivity.updateCallState(bwCall.getLastState(),null);
                    }
                });
            }
            }
        };

        thread.start();
    }

    /**
     * Fetches the user's current plan and, on success, stores its name under "PlanName". Any
     * failure leaves the stored name unchanged.
     */
    private class GetUserCurrentPlan extends AsyncTask<Void, Void, String> {
        ClearHttpResponse clearHttpResponse;
        ClearRestAPI api;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            api = new ClearRestAPI();

        }

        @Override
        protected String doInBackground(Void... params) {
            // The response is kept in the field because the task returns no result for
            // onPostExecute to use.
            clearHttpResponse= api.get("/plans/"+shp.getString("username","")+"/current",null,UserPlanData.class);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Success needs both error code 0 and HTTP 200, and null content writes nothing.
            if (clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode() == 200) {
                UserPlanData userPlanData=(UserPlanData) clearHttpResponse.getContent();
                if(userPlanData!=null){
                    shpeditor.putString("PlanName",userPlanData.getPlanName());
                    shpeditor.commit();
                }

            }
        }
    }

    /**
     * Looks up the caller id for a SIP user name and then opens CallActivity with it.
     */
    private class GetCallerIdTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... username) {
            String callerId="";
            StringBuffer response = new StringBuffer();
            try {
                // The user name is URL-encoded because it is placed in the request path.
                URL url = new URL("http://server.example:8080/clear-server-bw/callback/callerId/"+Uri.encode(username[0]));
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(con.getInputStream()));
                String inputLine;


                // Lines are joined without separators, so a multi-line body becomes one string.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                // Drops the first two characters of the body, so "xy5551234" gives "5551234". A
                // body shorter than two characters throws, is caught, and leaves the id empty.
                callerId=response.toString().substring(2);
            }catch (Exception ex){
                // Any network or parsing failure returns an empty caller id rather than null.
                Log.e(TAG,"Error getting callerId ",ex);
            }
            return callerId;
        }
        @Override
        protected void onPostExecute(String callerId) {
            // CallActivity opens even when the lookup failed, with an empty "UserToCall".
            HashMap<String,String> map=new HashMap<String, String>();
            map.put("UserToCall",callerId);
            Log.e("user ",callerId);
            uUtilities.sendToActivity(map,context,thisActivity,CallActivity.class);
        }
    }

    /**
     * Uploads List_of_contacts for the stored user. On success it refreshes the contacts list and
     * opens ContactsActivity. Otherwise it shows a toast with the response code and request path.
     */
    private class Import_contacts extends AsyncTask<Void, Void, String> {
        ClearRestAPI api;
        ClearHttpResponse clearHttpResponse;
        ImportContactsResponse response;

        @Override
        protected void onPreExecute() {
            api = new ClearRestAPI();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {

            clearHttpResponse = api.post("/users/"+shp.getString("username","")+"/importcontacts", List_of_contacts,null, ImportContactsResponse.class);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            if (clearHttpResponse.getErrorCode() == 0 && clearHttpResponse.getResponseCode() == 200) {
                response = (ImportContactsResponse) clearHttpResponse.getContent();

                // The refresh is queued on the shared pool, and ContactsActivity starts at once
                // without waiting for it.
                new uAsyncTasks.GetListOfContacts().executeOnExecutor(executor);
                uUtilities.sendToActivity(null,context,InboxActivity.this,ContactsActivity.class);

            }else{
                Toast.makeText(getApplicationContext(),"No internet connection available!,no Contacts Imported!"+clearHttpResponse.getResponseCode()+" path= /users/"+shp.getString("username","")+"/importcontacts",Toast.LENGTH_LONG).show();
            }

            super.onPostExecute(result);
        }
    }
}
