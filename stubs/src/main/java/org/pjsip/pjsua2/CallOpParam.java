// Stand-in for the pjsua2 SIP stack (SWIG binding of the native pjproject library, not available here):
// parameters of a call operation. A null status code means the default one.
package org.pjsip.pjsua2;

public class CallOpParam {
    private pjsip_status_code statusCode;

    public CallOpParam() {
    }

    public CallOpParam(boolean useDefaultCallSetting) {
    }

    public pjsip_status_code getStatusCode() { return statusCode; }

    public void setStatusCode(pjsip_status_code statusCode) { this.statusCode = statusCode; }
}
