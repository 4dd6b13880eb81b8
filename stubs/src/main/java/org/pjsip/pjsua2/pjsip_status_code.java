// Stand-in for the pjsua2 SIP stack (SWIG binding of the native pjproject library, not available here): SWIG-style enum, SIP status codes (values as in pjsip).
package org.pjsip.pjsua2;

public enum pjsip_status_code {
    PJSIP_SC_OK(200),
    PJSIP_SC_GONE(410),
    PJSIP_SC_BUSY_HERE(486),
    PJSIP_SC_SERVICE_UNAVAILABLE(503),
    PJSIP_SC_DECLINE(603);

    private final int swigValue;

    pjsip_status_code(int swigValue) { this.swigValue = swigValue; }

    public final int swigValue() { return swigValue; }

    public static pjsip_status_code swigToEnum(int swigValue) {
        for (pjsip_status_code e : values()) if (e.swigValue == swigValue) return e;
        throw new IllegalArgumentException("No enum " + pjsip_status_code.class + " with value " + swigValue);
    }
}
