/*
 * Service with no binding or state that, when started, only logs and shows a long toast through
 * the legacy onStart callback, which the default onStartCommand still calls.
 */
package com.pririZa.clear.activities;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

public class OnstartUpService extends Service {

    private static final String TAG = "OnStartUp Service";

    public OnstartUpService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent,int startId){
        Log.d(TAG, "Service started");
        Toast.makeText(getApplicationContext(), "broadcastcame", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Service destroyed");
    }

}
