// Stand-in for the pjsua2 SIP stack (SWIG binding of the native pjproject library, not available here): SWIG-style enum, transport types (values as in pjsip).
package org.pjsip.pjsua2;

public enum pjsip_transport_type_e {
    PJSIP_TRANSPORT_UDP(1),
    PJSIP_TRANSPORT_TCP(2),
    PJSIP_TRANSPORT_TLS(3);

    private final int swigValue;

    pjsip_transport_type_e(int swigValue) { this.swigValue = swigValue; }

    public final int swigValue() { return swigValue; }
}
