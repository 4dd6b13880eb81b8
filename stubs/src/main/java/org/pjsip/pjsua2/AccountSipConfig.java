// Stand-in for the pjsua2 SIP stack (SWIG binding of the native pjproject library, not available here):
// SIP settings of an AccountConfig.
package org.pjsip.pjsua2;

public class AccountSipConfig {
    private final AuthCredInfoVector authCreds = new AuthCredInfoVector();
    private final StringVector proxies = new StringVector();

    public AuthCredInfoVector getAuthCreds() { return authCreds; }

    public StringVector getProxies() { return proxies; }
}
