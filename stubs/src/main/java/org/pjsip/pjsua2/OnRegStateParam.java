// Stand-in for the pjsua2 SIP stack (SWIG binding of the native pjproject library, not available here):
// parameter of Account.onRegState.
package org.pjsip.pjsua2;

public class OnRegStateParam {
    private final pjsip_status_code code;
    private final String reason;
    private final long expiration;

    OnRegStateParam(pjsip_status_code code, String reason, long expiration) {
        this.code = code;
        this.reason = reason;
        this.expiration = expiration;
    }

    /** pj_status_t of the registration; 0 (PJ_SUCCESS) since the request always reaches the server. */
    public int getStatus() { return 0; }

    public pjsip_status_code getCode() { return code; }

    public String getReason() { return reason; }

    public long getExpiration() { return expiration; }
}
