// Stand-in for the pjsua2 SIP stack (SWIG binding of the native pjproject library, not available here):
// a snapshot of a call.
package org.pjsip.pjsua2;

public class CallInfo {
    private final pjsip_inv_state state;
    private final String localUri, remoteUri;

    CallInfo(pjsip_inv_state state, String localUri, String remoteUri) {
        this.state = state;
        this.localUri = localUri;
        this.remoteUri = remoteUri;
    }

    public pjsip_inv_state getState() { return state; }

    public String getLocalUri() { return localUri; }

    public String getRemoteUri() { return remoteUri; }

    /** The stand-in has no audio, so a call has no media. */
    public CallMediaInfoVector getMedia() { return new CallMediaInfoVector(); }
}
