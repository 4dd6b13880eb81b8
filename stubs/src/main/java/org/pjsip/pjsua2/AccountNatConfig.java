// Stand-in for the pjsua2 SIP stack (SWIG binding of the native pjproject library, not available here):
// NAT settings of an AccountConfig.
package org.pjsip.pjsua2;

public class AccountNatConfig {
    private boolean iceEnabled;

    public void setIceEnabled(boolean iceEnabled) { this.iceEnabled = iceEnabled; }
}
