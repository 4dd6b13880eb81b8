// Stand-in for the pjsua2 SIP stack (SWIG binding of the native pjproject library, not available here):
// a call. States are kept by the stand-in server in Endpoint (see there) and reported to
// onCallState. A Call made with an existing call id (an incoming call) is bound to that call.
package org.pjsip.pjsua2;

public class Call {
    private final Account account;
    private int id;

    public Call(Account account, int callId) {
        this.account = account;
        id = callId;
        Endpoint ep = Endpoint.current();
        Endpoint.Session s = ep == null ? null : ep.calls.get(callId);
        if (s != null)
            s.owner = this;
    }

    public int getId() {
        return id;
    }

    public CallInfo getInfo() throws Exception {
        Endpoint.Session s = Endpoint.session(id);
        return new CallInfo(s.state, s.localUri, s.remoteUri);
    }

    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
        if (id != -1)
            throw new Exception("Call " + id + " was already made (PJ_EINVALIDOP)");
        Endpoint ep = account.valid();
        Endpoint.Session s = ep.newSession(account, dstUri, false);
        s.owner = this;
        id = s.id;
        ep.setState(s, pjsip_inv_state.PJSIP_INV_STATE_CALLING);
    }

    /** Answers an incoming call: 1xx gives EARLY, 2xx (or no code) CONFIRMED, others reject it. */
    public void answer(CallOpParam prm) throws Exception {
        Endpoint.Session s = Endpoint.session(id);
        if (!s.incoming || (s.state != pjsip_inv_state.PJSIP_INV_STATE_INCOMING
                && s.state != pjsip_inv_state.PJSIP_INV_STATE_EARLY))
            throw new Exception("Call " + id + " cannot be answered (PJ_EINVALIDOP)");
        int code = prm.getStatusCode() == null ? 200 : prm.getStatusCode().swigValue();
        Endpoint.current().setState(s, code < 200 ? pjsip_inv_state.PJSIP_INV_STATE_EARLY
                : code < 300 ? pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
                : pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
    }

    public void hangup(CallOpParam prm) throws Exception {
        Endpoint.Session s = Endpoint.session(id);
        Endpoint.current().setState(s, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
    }

    /** The stand-in has no audio, so a call has no media. */
    public Media getMedia(int medIdx) throws Exception {
        Endpoint.session(id);
        return null;
    }

    public void dialDtmf(String digits) throws Exception {
        Endpoint.Session s = Endpoint.session(id);
        if (s.state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)
            throw new Exception("Call " + id + " has no active media (PJ_EINVALIDOP)");
        Endpoint.current().log(4, "Call " + id + " sent DTMF " + digits);
    }

    public void onCallState(OnCallStateParam prm) {
    }
}
