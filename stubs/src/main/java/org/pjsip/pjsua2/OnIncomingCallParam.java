// Stand-in for the pjsua2 SIP stack (SWIG binding of the native pjproject library, not available here):
// parameter of Account.onIncomingCall.
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
    private final int callId;

    OnIncomingCallParam(int callId) {
        this.callId = callId;
    }

    public int getCallId() { return callId; }
}
