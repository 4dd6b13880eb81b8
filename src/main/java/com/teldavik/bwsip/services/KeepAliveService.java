/*
 * Keeps BWPhone account registrations alive using AlarmManager. An alarm broadcast reaches
 * KeepAliveReceiver, which starts this service. Each start renews every account whose registration
 * is active and stops the service when none are. scheduleAlarm and cancelAlarms build the same
 * PendingIntent on phone.context, so one clears what the other sets.
 * getShortestRegistrationInterval gives the smallest registrar interval among active accounts.
 */
package com.teldavik.bwsip.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.teldavik.bwsip.BWAccount;
import com.teldavik.bwsip.BWPhone;
import com.teldavik.bwsip.receivers.KeepAliveReceiver;

import java.util.Calendar;

public class KeepAliveService extends Service {

    /**
     * The shared phone singleton, fetched in onCreate before any onStartCommand reads its
     * accounts.
     */
    private BWPhone phone;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is only ever started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        phone = BWPhone.getInstance();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i("BWSip - Keep Alive", "Starting...");

        int count = renewRegistrations();

        // When no account needed renewal there is nothing to keep alive, so the service stops
        // itself.
        if (count == 0) {

            Log.i("BWSip - Keep Alive", "Stopped!");
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private int renewRegistrations() {

        int count = 0;

        // Refresh the registration of all active accounts
        for (BWAccount account : phone.accounts) {

            // Only accounts with an active registration are renewed and counted.
            if (account.isRegistrationActive()) {

                account.updateRegistration(true);
                count++;
            }
        }

        if (count > 0) {
            Log.i("BWSip - Keep Alive", String.valueOf(count) + " registration(s) renewed");
        }

        return count;
    }

    /**
     * Finds the shortest registration interval.
     *
     * @return the shortest interval.
     */
    public static int getShortestRegistrationInterval() {

        // 0 means no active account has been seen yet. The first active account replaces it and
        // smaller intervals win after that, so 600, 300 and 900 give 300, and no active account
        // gives 0.
        int shortestRegInterval = 0;
        BWPhone phone = BWPhone.getInstance();

        for (BWAccount account : phone.accounts) {

            if (account.isRegistrationActive()) {

                int accountRegInterval = account.getRegistrationRegistrarInterval();

                if (shortestRegInterval == 0) {
                    shortestRegInterval = accountRegInterval;
                }

                if (accountRegInterval < shortestRegInterval) {
                    shortestRegInterval = accountRegInterval;
                }
            }
        }

        return shortestRegInterval;
    }

    public static void cancelAlarms() {

        BWPhone phone = BWPhone.getInstance();

        Intent i = new Intent(phone.context, KeepAliveReceiver.class);
        // Same target class and request code 0 as in scheduleAlarm, so the PendingIntents match
        // and cancel removes the pending alarm.
        PendingIntent pi = PendingIntent.getBroadcast(phone.context, 0, i, 0);
        AlarmManager alarmManager = (AlarmManager) phone.context.getSystemService(phone.context.ALARM_SERVICE);
        alarmManager.cancel(pi);
    }

    public static void scheduleAlarm(int registrationInterval) {

        BWPhone phone = BWPhone.getInstance();

        Intent i = new Intent(phone.context, KeepAliveReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(phone.context, 0, i, 0);
        // An interval of 300 sets the alarm five minutes from now. RTC_WAKEUP wakes the device,
        // and setting it again with the same PendingIntent replaces the earlier one-shot alarm.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.SECOND, registrationInterval);
        AlarmManager alarmManager = (AlarmManager) phone.context.getSystemService(phone.context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
        Log.i("BWSip - Keep Alive", "Will run again at " + cal.getTime().toString());
    }
}
