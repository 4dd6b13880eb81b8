// Stand-in for the pjsua2 SIP stack (SWIG binding of the native pjproject library, not available here): SWIG-style enum, library states (values as in pjsua).
package org.pjsip.pjsua2;

public enum pjsua_state {
    PJSUA_STATE_NULL(0),
    PJSUA_STATE_CREATED(1),
    PJSUA_STATE_INIT(2),
    PJSUA_STATE_RUNNING(4);

    private final int swigValue;

    pjsua_state(int swigValue) { this.swigValue = swigValue; }

    public final int swigValue() { return swigValue; }
}
