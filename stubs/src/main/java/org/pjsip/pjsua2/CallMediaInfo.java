// Stand-in for the pjsua2 SIP stack (SWIG binding of the native pjproject library, not available here):
// one media of a call. Never created by the stand-in, which has no audio.
package org.pjsip.pjsua2;

public class CallMediaInfo {
    private pjmedia_type type;
    private pjsua_call_media_status status;

    public pjmedia_type getType() { return type; }

    public pjsua_call_media_status getStatus() { return status; }
}
