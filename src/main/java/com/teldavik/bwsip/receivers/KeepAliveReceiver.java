/*
 * Connects the keep-alive alarm to KeepAliveService: each broadcast this receiver gets starts that
 * service, which then renews the account registrations.
 */
package com.teldavik.bwsip.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teldavik.bwsip.services.KeepAliveService;

public class KeepAliveReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent i = new Intent(context, KeepAliveService.class);
        context.startService(i);
    }
}
