// Stand-in for the pjsua2 SIP stack (SWIG binding of the native pjproject library, not available here): SWIG-style enum, media types (values as in pjmedia).
package org.pjsip.pjsua2;

public enum pjmedia_type {
    PJMEDIA_TYPE_AUDIO(1);

    private final int swigValue;

    pjmedia_type(int swigValue) { this.swigValue = swigValue; }

    public final int swigValue() { return swigValue; }
}
