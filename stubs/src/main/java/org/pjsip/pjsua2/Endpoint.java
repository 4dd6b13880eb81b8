// Stand-in for the pjsua2 SIP stack (SWIG binding of the native pjproject library, not available here):
// the library instance (one per process, as in pjsua2), together with the SIP server its accounts
// talk to. There is no network and no audio; no address in the app is ever contacted.
// - A REGISTER (Account.create with a registrar, Account.setRegistration) is answered 200 OK:
//   Account.onRegState runs on the caller's thread with the expiration asked for (0 when
//   unregistering).
// - A call placed (Call.makeCall) goes to CALLING (Call.onCallState), then EARLY when the remote
//   side rings, and stays there until the remote side answers (CONFIRMED) or either side hangs up
//   (DISCONNECTED). Answering an incoming call with 200 gives CONFIRMED, hanging up gives
//   DISCONNECTED.
// The host (a run or a test) plays the remote side with these public methods:
//   Endpoint.instance().incomingCall(toUri, fromUri): calls the registered account whose id URI
//     has the same user@host as toUri; the account gets onIncomingCall(OnIncomingCallParam),
//     the call is INCOMING and its CallInfo remote URI is fromUri. Returns the call id.
//   Endpoint.instance().remoteRinging(callId): the called party's phone rings (180): a call placed
//     here goes from CALLING to EARLY.
//   Endpoint.instance().remoteAnswer(callId): the called party answers a call placed here.
//   Endpoint.instance().remoteHangup(callId): the other party hangs up.
package org.pjsip.pjsua2;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Endpoint {
    private static Endpoint instance;

    private volatile pjsua_state state = pjsua_state.PJSUA_STATE_NULL;
    private LogConfig logConfig;
    private int nextTransportId, nextCallId;
    private final AudDevManager audDevManager = new AudDevManager();
    final List<Account> accounts = new CopyOnWriteArrayList<Account>();
    final Map<Integer, Session> calls = new ConcurrentHashMap<Integer, Session>();

    /** The server side of one call. */
    static final class Session {
        int id;
        Account account;
        boolean incoming;
        String localUri, remoteUri;
        pjsip_inv_state state;
        Call owner;
    }

    public Endpoint() throws Exception {
        synchronized (Endpoint.class) {
            if (instance != null)
                throw new Exception("Endpoint already exists (PJ_EEXISTS)");
            instance = this;
        }
    }

    public static synchronized Endpoint instance() throws Exception {
        if (instance == null)
            throw new Exception("Endpoint has not been created");
        return instance;
    }

    static synchronized Endpoint current() {
        return instance;
    }

    /** The instance, if the library is running. */
    static Endpoint running() throws Exception {
        Endpoint ep = current();
        if (ep == null || ep.state != pjsua_state.PJSUA_STATE_RUNNING)
            throw new Exception("Library is not running (PJ_EINVALIDOP)");
        return ep;
    }

    public void libCreate() throws Exception {
        expectState(state == pjsua_state.PJSUA_STATE_NULL);
        state = pjsua_state.PJSUA_STATE_CREATED;
    }

    public void libInit(EpConfig cfg) throws Exception {
        expectState(state == pjsua_state.PJSUA_STATE_CREATED);
        logConfig = cfg.getLogConfig();
        state = pjsua_state.PJSUA_STATE_INIT;
    }

    public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
        expectState(state == pjsua_state.PJSUA_STATE_INIT || state == pjsua_state.PJSUA_STATE_RUNNING);
        log(4, "SIP " + type + " transport created");
        return nextTransportId++;
    }

    public void libStart() throws Exception {
        expectState(state == pjsua_state.PJSUA_STATE_INIT);
        state = pjsua_state.PJSUA_STATE_RUNNING;
        log(3, "pjsua started");
    }

    public pjsua_state libGetState() {
        return state;
    }

    public void libDestroy() throws Exception {
        state = pjsua_state.PJSUA_STATE_NULL;
        accounts.clear();
        calls.clear();
        log(3, "pjsua destroyed");
    }

    public void delete() {
        synchronized (Endpoint.class) {
            if (instance == this)
                instance = null;
        }
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    public int incomingCall(String toUri, String fromUri) throws Exception {
        running();
        Account target = null;
        for (Account account : accounts)
            if (account.isRegistered() && aor(account.idUri()).equals(aor(toUri)))
                target = account;
        if (target == null)
            throw new Exception("480 Temporarily Unavailable: no registered account for " + toUri);
        Session s = newSession(target, fromUri, true);
        target.onIncomingCall(new OnIncomingCallParam(s.id));
        return s.id;
    }

    public void remoteRinging(int callId) throws Exception {
        Session s = session(callId);
        if (s.incoming || s.state != pjsip_inv_state.PJSIP_INV_STATE_CALLING)
            throw new Exception("Call " + callId + " is not calling (PJ_EINVALIDOP)");
        setState(s, pjsip_inv_state.PJSIP_INV_STATE_EARLY);
    }

    public void remoteAnswer(int callId) throws Exception {
        Session s = session(callId);
        if (s.incoming || (s.state != pjsip_inv_state.PJSIP_INV_STATE_CALLING
                && s.state != pjsip_inv_state.PJSIP_INV_STATE_EARLY))
            throw new Exception("Call " + callId + " is not waiting for an answer (PJ_EINVALIDOP)");
        setState(s, pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
    }

    public void remoteHangup(int callId) throws Exception {
        setState(session(callId), pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
    }

    synchronized Session newSession(Account account, String remoteUri, boolean incoming) {
        Session s = new Session();
        s.id = nextCallId++;
        s.account = account;
        s.incoming = incoming;
        s.localUri = account.idUri();
        s.remoteUri = remoteUri;
        s.state = incoming ? pjsip_inv_state.PJSIP_INV_STATE_INCOMING : pjsip_inv_state.PJSIP_INV_STATE_NULL;
        calls.put(s.id, s);
        return s;
    }

    static Session session(int callId) throws Exception {
        Endpoint ep = current();
        Session s = ep == null ? null : ep.calls.get(callId);
        if (s == null)
            throw new Exception("Call " + callId + " not found (PJ_EINVAL)");
        return s;
    }

    /** Moves a call to a new state and reports it to the Call bound to it; a disconnected call is gone afterwards. */
    void setState(Session s, pjsip_inv_state newState) {
        if (s.state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
            return;
        s.state = newState;
        log(4, "Call " + s.id + " state changed to " + newState);
        if (s.owner != null)
            s.owner.onCallState(new OnCallStateParam());
        if (newState == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
            calls.remove(s.id);
    }

    void log(int level, String msg) {
        LogConfig cfg = logConfig;
        if (cfg != null && cfg.writer != null && level <= cfg.level)
            cfg.writer.write(new LogEntry(level, msg));
    }

    private void expectState(boolean ok) throws Exception {
        if (!ok)
            throw new Exception("Invalid operation in library state " + state + " (PJ_EINVALIDOP)");
    }

    /** user@host of a SIP URI, without display name, brackets, scheme or parameters. */
    private static String aor(String uri) {
        String u = uri.substring(uri.indexOf('<') + 1).replaceFirst("^sips?:", "");
        return u.split("[>;]")[0];
    }
}
