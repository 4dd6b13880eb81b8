// Stand-in for the pjsua2 SIP stack (SWIG binding of the native pjproject library, not available here):
// registration settings of an AccountConfig (defaults as in pjsua2).
package org.pjsip.pjsua2;

public class AccountRegConfig {
    private String registrarUri = "";
    private long timeoutSec = 300;
    private long retryIntervalSec = 300;

    public String getRegistrarUri() { return registrarUri; }

    public void setRegistrarUri(String registrarUri) { this.registrarUri = registrarUri; }

    public long getTimeoutSec() { return timeoutSec; }

    public void setTimeoutSec(long timeoutSec) { this.timeoutSec = timeoutSec; }

    public void setRetryIntervalSec(long retryIntervalSec) { this.retryIntervalSec = retryIntervalSec; }
}
