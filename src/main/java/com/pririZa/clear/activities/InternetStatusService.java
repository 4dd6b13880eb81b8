/*
 * Background service that checks internet reachability on its own handler thread and records the
 * result in uUtilities. onStartCommand builds the thread and posts the ping task once. The task
 * reschedules itself after each check until onDestroy removes it and quits the looper.
 */
package com.pririZa.clear.activities;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.pririZa.clear.uUtilities.uUtilities;

import java.net.HttpURLConnection;
import java.net.URL;

public class InternetStatusService extends Service {

    private final String TAG = "InternetStatusService" ;
    private Handler mHandler;
    /**
     * Keeps a second start from creating another thread and ping loop.
     */
    private boolean isRunning = false;

    public InternetStatusService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "stopping service");
        mHandler.removeCallbacks(mPingTask);
        mHandler.getLooper().quit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "starting service");
        if (isRunning) return Service.START_NOT_STICKY;
        HandlerThread hThread = new HandlerThread("InternetStatusService");
        hThread.start();
        mHandler = new Handler(hThread.getLooper());
        isRunning = true;
        mHandler.post(mPingTask);

        // With START_NOT_STICKY, the system does not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    private void checkInternetStatus() {

        HttpURLConnection urlc = null;
        try {
            URL url = new URL("http://clients3.google.com/generate_204");
            urlc = (HttpURLConnection) url.openConnection();
            // Only the connect step is bounded by five seconds. Any exception or non-204 reply
            // marks the internet unavailable.
            urlc.setConnectTimeout(5000);
            urlc.connect();
            if (urlc.getResponseCode() == 204 && urlc.getContentLength() == 0) {  // Successful generate_204 will return code 204 and empty content
                uUtilities.setIsInternetAvailable(true);
            } else {
                Log.d(TAG," >>>>>>>>>> Internet is down ");
                uUtilities.setIsInternetAvailable(false);
            }
        } catch (Exception e) {
            Log.d(TAG," >>>>>>>>>> Internet is down " + e.getMessage());
            uUtilities.setIsInternetAvailable(false);
        } finally {
            urlc.disconnect();
        }
    }

    private Runnable mPingTask = new Runnable() {

        @Override
        public void run() {

            checkInternetStatus();
            // The task is rescheduled after the check finishes, so checks are at least five
            // seconds apart, counted from the end of each one.
            mHandler.postDelayed(this, 5000);
        }
    };

}
