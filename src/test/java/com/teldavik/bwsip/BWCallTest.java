/*
 * Drives a SIP call through BWPhone under Robolectric. The phone is set to TCP and initialized,
 * and an account connects. A call's delegate feeds each state change into a queue that the test
 * polls with a timeout. The phone is closed after each test.
 */
package com.teldavik.bwsip;

import static org.junit.Assert.assertEquals;

import com.teldavik.bwsip.constants.BWCallState;
import com.teldavik.bwsip.constants.BWTransport;
import com.teldavik.bwsip.delegates.BWCallDelegate;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A phone call placed and hung up reports CALLING, then DISCONNECTED, to its delegate. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.teldavik.bwsip") // Robolectric then skips BWPhone's System.loadLibrary
public class BWCallTest {

    @After
    public void closePhone() {
        // Closing after each test lets the next one set the transport and initialize the phone
        // again.
        BWPhone.getInstance().close();
    }

    @Test
    public void placedAndHungUpCallWalksItsStates() throws Exception {
        BWPhone phone = BWPhone.getInstance();
        // Set before initialize, so the phone starts with TCP.
        phone.setTransportType(BWTransport.TCP);
        phone.initialize();
        BWAccount account = new BWAccount(phone);
        account.setRegistrar("realm.example");
        account.setCredentials("user", "secret");
        account.connect();

        // The delegate may be called from another thread, so states pass through a thread-safe
        // queue. Each poll waits up to five seconds.
        final BlockingQueue<BWCallState> states = new LinkedBlockingQueue<BWCallState>();
        BWCall call = new BWCall(account);
        call.setDelegate(new BWCallDelegate() {
            @Override
            public void onCallStateChanged(BWCall c) {
                // Reads getLastState inside the callback, so each change adds one entry and the
                // polls see the changes in order.
                states.add(c.getLastState());
            }

            @Override
            public void onIncomingDTMF(BWCall c, String digit) {
            }
        });
        call.setRemoteUri("+15551234567@realm.example");
        call.makeCall();
        assertEquals(BWCallState.CALLING, states.poll(5, TimeUnit.SECONDS));

        call.hangupCall();
        assertEquals(BWCallState.DISCONNECTED, states.poll(5, TimeUnit.SECONDS));
        // After hangup the account must no longer hold the call.
        assertEquals(0, account.calls.size());
    }
}
