// Stand-in for the pjsua2 SIP stack (SWIG binding of the native pjproject library, not available here): SWIG-style enum, QoS parameter flags (values as in pjlib).
package org.pjsip.pjsua2;

public enum pj_qos_flag {
    PJ_QOS_PARAM_HAS_DSCP(1);

    private final int swigValue;

    pj_qos_flag(int swigValue) { this.swigValue = swigValue; }

    public final int swigValue() { return swigValue; }
}
