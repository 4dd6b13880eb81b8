// Stand-in for the pjsua2 SIP stack (SWIG binding of the native pjproject library, not available here):
// settings of an Account.
package org.pjsip.pjsua2;

public class AccountConfig {
    private String idUri = "";
    private final AccountRegConfig regConfig = new AccountRegConfig();
    private final AccountSipConfig sipConfig = new AccountSipConfig();
    private final AccountNatConfig natConfig = new AccountNatConfig();

    public String getIdUri() { return idUri; }

    public void setIdUri(String idUri) { this.idUri = idUri; }

    public AccountRegConfig getRegConfig() { return regConfig; }

    public AccountSipConfig getSipConfig() { return sipConfig; }

    public AccountNatConfig getNatConfig() { return natConfig; }
}
