package com.teldavik.bwsip.delegates;

import com.teldavik.bwsip.BWCall;

public interface BWCallDelegate {

    /**
     * Call state callback.
     *
     * @param call the call which state has changed
     */
    void onCallStateChanged(BWCall call);

    /**
     * DTMF callback.
     *
     * @param call  The call where the DTMF was detected.
     * @param digit The DTMF digit of the signal.
     */
    void onIncomingDTMF(BWCall call, String digit);
}
