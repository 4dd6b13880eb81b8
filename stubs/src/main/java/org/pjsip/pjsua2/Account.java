// Stand-in for the pjsua2 SIP stack (SWIG binding of the native pjproject library, not available here):
// a SIP account. Registration is answered by the stand-in server in Endpoint (200 OK, reported to
// onRegState on the caller's thread); incoming calls are handed to onIncomingCall by
// Endpoint.incomingCall (see there).
package org.pjsip.pjsua2;

public class Account {
    private Endpoint endpoint;
    private AccountConfig cfg;
    private volatile boolean registered;

    public void create(AccountConfig cfg) throws Exception {
        Endpoint ep = Endpoint.running();
        this.cfg = cfg;
        endpoint = ep;
        ep.accounts.add(this);
        ep.log(4, "Account " + cfg.getIdUri() + " added");
        // As in pjsua2, an account with a registrar registers when it is added.
        if (!cfg.getRegConfig().getRegistrarUri().isEmpty())
            setRegistration(true);
    }

    public void modify(AccountConfig cfg) throws Exception {
        valid();
        this.cfg = cfg;
    }

    public void setRegistration(boolean renew) throws Exception {
        Endpoint ep = valid();
        if (cfg.getRegConfig().getRegistrarUri().isEmpty())
            throw new Exception("Account " + cfg.getIdUri() + " has no registrar (PJSIP_ENOREGISTRAR)");
        registered = renew;
        long expiration = renew ? cfg.getRegConfig().getTimeoutSec() : 0;
        ep.log(4, (renew ? "Registration" : "Unregistration") + " of " + cfg.getIdUri()
                + " at " + cfg.getRegConfig().getRegistrarUri() + ": 200 OK");
        onRegState(new OnRegStateParam(pjsip_status_code.PJSIP_SC_OK, "OK", expiration));
    }

    public void setDefault() throws Exception {
        valid();
    }

    /** Removes the account from the library, as deleting it does in pjsua2 (no callback). */
    public void delete() {
        if (endpoint != null)
            endpoint.accounts.remove(this);
        endpoint = null;
        registered = false;
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    boolean isRegistered() {
        return registered;
    }

    String idUri() {
        return cfg.getIdUri();
    }

    /** The running library this account was added to, if it is still there. */
    Endpoint valid() throws Exception {
        Endpoint ep = endpoint;
        if (ep == null || ep != Endpoint.current() || ep.libGetState() != pjsua_state.PJSUA_STATE_RUNNING
                || !ep.accounts.contains(this))
            throw new Exception("Account is not valid (PJ_EINVAL)");
        return ep;
    }
}
