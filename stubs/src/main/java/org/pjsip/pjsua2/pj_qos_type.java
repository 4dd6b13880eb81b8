// Stand-in for the pjsua2 SIP stack (SWIG binding of the native pjproject library, not available here): SWIG-style enum, QoS traffic types (values as in pjlib).
package org.pjsip.pjsua2;

public enum pj_qos_type {
    PJ_QOS_TYPE_VOICE(3);

    private final int swigValue;

    pj_qos_type(int swigValue) { this.swigValue = swigValue; }

    public final int swigValue() { return swigValue; }
}
