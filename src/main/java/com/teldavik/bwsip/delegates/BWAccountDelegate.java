package com.teldavik.bwsip.delegates;

import com.teldavik.bwsip.BWAccount;
import com.teldavik.bwsip.BWCall;

public interface BWAccountDelegate {

    /**
     * Account registration state callback.
     *
     * @param account the account.
     */
    void onRegStateChanged(BWAccount account);

    /**
     * Incoming call callback.
     *
     * @param call the incoming call.
     */
    void onIncomingCall(BWCall call);
}
