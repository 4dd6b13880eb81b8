// Stand-in for the pjsua2 SIP stack (SWIG binding of the native pjproject library, not available here):
// user agent settings of EpConfig.
package org.pjsip.pjsua2;

public class UaConfig {
    private String userAgent;
    private StringVector stunServer = new StringVector();
    private StringVector nameserver = new StringVector();

    public void setUserAgent(String userAgent) { this.userAgent = userAgent; }

    public void setStunServer(StringVector stunServer) { this.stunServer = stunServer; }

    public void setNameserver(StringVector nameserver) { this.nameserver = nameserver; }
}
