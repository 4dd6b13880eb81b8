/*
 * Runs as a sticky Android service that owns one calling client for the current user, kept in
 * static fields so it outlives a single service instance. onStartCommand decides whether to build,
 * replace, restart or keep the client, using the USER_ID extra or, when the system restarts the
 * service with no intent, the user ID saved in shared preferences. start builds and configures the
 * client, hooks an incoming-call listener that stores the call in CurrentCall and opens the
 * incoming call screen, then starts it; stop terminates and drops it. The static instance lets
 * SinchPlugin place outgoing calls through call.
 */
package com.gallalio.cordova.sinch;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.sinch.android.rtc.ClientRegistration;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.SinchClientListener;
import com.sinch.android.rtc.SinchError;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.calling.CallClientListener;

public class SinchClientService extends Service
{
    /**
     * Set in onCreate and cleared in onDestroy; SinchPlugin reads it to reach call(), so it is
     * null whenever the service is not running.
     */
    public static SinchClientService sSinchClientService = null;
    /**
     * The one client for the process; null before the first start and after stop.
     */
    private static SinchClient      sSinchClient         = null;
    private final static String     TAG                  = SinchClientService.class.getSimpleName();
    /**
     * Preferences key under which the last user ID is saved for restarts with a null intent.
     */
    private static final String     OLD_USER_ID          = "OldUserID";
    /**
     * Current user in memory; static, so it survives a service recreated in the same process, but
     * it is null after the process dies and is then read back from preferences.
     */
    private static String           sUserID              = null;

    private Context                 context              = null;

    private static final String     PREFS_NAME           = "SinchClient";

    @Override
    public void onCreate()
    {
        // Must be set here because onStartCommand, start and call all read it.
        context = getApplicationContext();
        sSinchClientService = this;
        super.onCreate();

    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // Opened on each start command so the null-intent branch can read the saved user and the
        // other branches can write it.
        SharedPreferences pref = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
        if( intent != null )
        {
            String userID = intent.getStringExtra( "USER_ID" );
            if( userID != null )
            {
                if( sSinchClient != null )
                {
                    // If the user is the same and a client exists, nothing happens. A stopped
                    // client is gone (stop() drops it), so the branch below builds a new one.
                    if( !userID.equals( sUserID ) )
                    {
                        System.out.println( "----stoping old sinch client-----" );
                        // The client belongs to another user, so it is terminated and a new one is
                        // built for the new ID.
                        stop();
                        sSinchClient = null;
                        start( userID );
                        // clear() wipes every key in this preferences file before the new ID is
                        // stored, so the file keeps just the latest user ID.
                        pref.edit().clear().putString( OLD_USER_ID, userID ).apply();
                        sUserID = userID;
                    }
                }
                else
                {
                    start( userID );
                    pref.edit().clear().putString( OLD_USER_ID, userID ).apply();
                    sUserID = userID;
                }
            }
        }
        else
        {
            System.out.println( "SinchClientService.onStartCommand()" + "-----with intent null--------" );
            // Android delivers a null intent when it recreates a START_STICKY service after
            // killing it, so the previous client or user has to be recovered here.
            if( sSinchClient != null )
            {
                System.out.println( "----starting old sinchclient-----" );
                // Reuse the surviving client, restarting it only if it is not running.
                if( !sSinchClient.isStarted() )
                {
                    sSinchClient.start();
                }
            }
            else
            {
                System.out.println( "SinchClientService.onStartCommand()" + "-----with intent and sinchclient null--------" );
                // Fall back to the ID saved by an earlier start when the in-memory one was lost
                // with the process.
                if( sUserID == null )
                    sUserID = pref.getString( OLD_USER_ID, null );
                if( sUserID != null )
                    start( sUserID );
                else
                    System.out.println( "SinchClientService.onStartCommand()" + "----------------start(sUserID);-----------"
                            + "sUserID----is---------null-------------" );
            }
        }
        // START_STICKY asks Android to recreate the service after it is killed, which leads to the
        // null-intent branch above.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Terminates the client and clears the instance so SinchPlugin's call action reports an
        // error instead of using a stopped service.
        stop();
        sSinchClientService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind( Intent intent )
    {
        // The service is only started, never bound; returning null tells Android that binding is
        // not supported.
        return null;
    }

    private void start( String userID )
    {
        // Builds against the production host with the key and secret from SinchUtility; the
        // builder takes the user ID, so each client serves one user.
        sSinchClient = Sinch.getSinchClientBuilder().context( context ).applicationKey( SinchUtility.APPLICATION_KEY )
                .applicationSecret( SinchUtility.APPLICATION_SECRET ).environmentHost( SinchUtility.PRODUCTION_ENVIRONMENT_HOST ).userId( userID )
                .build();

        // Only calling is enabled; messaging and push are switched off, and the connection is kept
        // while the app is in the background.
        sSinchClient.setSupportMessaging( false );
        sSinchClient.setSupportPushNotifications( false );
        sSinchClient.setSupportCalling( true );
        sSinchClient.setSupportActiveConnectionInBackground( true );

        // calllistener
        sSinchClient.getCallClient().addCallClientListener( new CallClientListener()
        {
            @Override
            public void onIncomingCall( CallClient callClient, final Call call )
            {
                // The call is put in the shared slot before the screen is launched.
                CurrentCall.currentCall = call;
                Intent intent = new Intent( context, IncomingCallScreenActivity.class );
                // Required because the activity is started from the application context, not from
                // an activity.
                intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                context.startActivity( intent );
            }
        } );

        // loglistener
        sSinchClient.addSinchClientListener( new SinchClientListener()
        {

            @Override
            public void onRegistrationCredentialsRequired( SinchClient client, ClientRegistration clientRegistration )
            {
                // No credentials are supplied here; the request is only logged.
                Log.d( TAG, "SinchClient registration credentials required." );
            }

            @Override
            public void onLogMessage( int level, String area, String message )
            {
                Log.d( TAG, "SinchClient log: " + level + "," + area + "," + message );
            }

            @Override
            public void onClientStopped( SinchClient client )
            {
                Log.d( TAG, "SinchClient stopped" );
            }

            @Override
            public void onClientStarted( SinchClient client )
            {
                Log.d( TAG, "SinchClient started" );
            }

            @Override
            public void onClientFailed( SinchClient client, SinchError error )
            {
                Log.d( TAG, "SinchClient error: " + error );
            }
        } );
        // The listeners are added first so they are in place by the time the client starts;
        // start() comes last, after all configuration.
        sSinchClient.startListeningOnActiveConnection();
        sSinchClient.start();
    }

    /**
     * Initiate call to the given remote user
     * 
     * @param remoteUserId
     *            The user to whom the call should go
     */
    public Call call( String remoteUserId )
    {
        // Stays null when there is no client or when placing the call throws, and SinchPlugin then
        // reports an error.
        Call call = null;
        if( sSinchClient != null )
        {
            try
            {
                // Restarts a client left stopped before placing the call.
                if( !sSinchClient.isStarted() )
                {
                    sSinchClient.start();
                }
                call = sSinchClient.getCallClient().callUser( remoteUserId );
            }
            catch( IllegalStateException e )
            {
                // An IllegalStateException from the client is shown to the user as a long toast
                // with its message.
                Toast toast = Toast.makeText( context, e.getMessage(), Toast.LENGTH_LONG );
                toast.show();
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }
        return call;
    }


    private void stop()
    {
        // Any client is terminated, started or still starting, and dropped: a terminated client
        // cannot be used again, so the next start builds a new one.
        if( sSinchClient != null )
        {
            System.out.println( "-------stoping  sinch client-----" );
            // Stops listening before terminating, the reverse of the order used in start.
            sSinchClient.stopListeningOnActiveConnection();
            sSinchClient.terminate();
            sSinchClient = null;
            System.out.println( "-------stoped  sinch client-----" );
        }
    }

    private boolean isStarted()
    {
        // Reports false when there is no client rather than failing.
        boolean issinchclientStarted = false;
        if( sSinchClient != null )
            issinchclientStarted = sSinchClient.isStarted();
        return issinchclientStarted;
    }
}
