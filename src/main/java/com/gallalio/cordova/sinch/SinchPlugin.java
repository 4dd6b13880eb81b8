/*
 * Exposes three actions to the JavaScript side through Cordova: start sends the user ID to
 * SinchClientService, call places an outgoing call through the running service instance and opens
 * the call screen, and stop stops the service, which terminates the client. Results go back
 * through the callback context, and an unknown action returns false.
 */
package com.gallalio.cordova.sinch;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sinch.android.rtc.calling.Call;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class SinchPlugin extends CordovaPlugin
{
    public static final String START = "start";
    public static final String STOP  = "stop";
    public static final String CALL  = "call";

    public static final String TAG   = SinchPlugin.class.getSimpleName();

    private Context            context;

    @Override
    public boolean execute( String action, JSONArray args, final CallbackContext callbackContext ) throws JSONException
    {

        boolean actionValid = true;
        Log.d( TAG, "action: " + action );
        // Refreshed on every call; the application context is used to start services and
        // activities.
        context = cordova.getActivity().getApplicationContext();
        if( START.equals( action ) )
        {
            // getString(0) throws JSONException when the argument is missing, which leaves execute
            // before the service is started.
            final String userID  = args.getString( 0 );
            // The service is started on a worker thread and success is reported right away, before
            // the client has registered.
            cordova.getThreadPool().execute( new Runnable()
            {
                @Override
                public void run()
                {
                    Intent sinchService = new Intent( context, SinchClientService.class );
                    sinchService.putExtra( "USER_ID", userID );
                    context.startService( sinchService );
                }
            } );
        
            callbackContext.success();
        }
        else if( CALL.equals( action ) )
        {
            final String remoteUserId = args.getString( 0 );
            Call call = null;

            Log.d( TAG, "begin call for:" + remoteUserId );
            // When the service is not running or placing the call failed, an error is reported.
            if( remoteUserId != null && SinchClientService.sSinchClientService != null )
            {
                call = SinchClientService.sSinchClientService.call( remoteUserId );
                // Set even when the call is null, which clears any earlier call.
                CurrentCall.currentCall = call;
                if( call != null )
                    cordova.getActivity().runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Launched on the UI thread with FLAG_ACTIVITY_NEW_TASK, since the
                            // context is the application context.
                            Intent callScreen = new Intent( context, CallScreenActivity.class );
                            callScreen.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                            context.startActivity( callScreen );
                        }
                    } );
            }
            if( call != null )
                callbackContext.success();
            else
                callbackContext.error( "The call was not placed." );
        }
        else if( STOP.equals( action ) )
        {
            Intent sinchService = new Intent( context, SinchClientService.class );
            // Stopping the service runs its onDestroy, which terminates the client.
            context.stopService( sinchService );
            callbackContext.success();
        }
        else
        {
            // Returning false makes Cordova report the action as invalid.
            actionValid = false;
        }
        return actionValid;
    }
}
