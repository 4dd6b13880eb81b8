// Stand-in for the pjsua2 SIP stack (SWIG binding of the native pjproject library, not available here):
// one tone of a ToneGenerator.
package org.pjsip.pjsua2;

public class ToneDesc {
    private short freq1, freq2, on_msec, off_msec;

    public void setFreq1(short value) { freq1 = value; }

    public void setFreq2(short value) { freq2 = value; }

    public void setOn_msec(short value) { on_msec = value; }

    public void setOff_msec(short value) { off_msec = value; }
}
