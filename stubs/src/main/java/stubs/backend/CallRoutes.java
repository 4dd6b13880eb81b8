package stubs.backend;

import com.google.gson.JsonObject;

import java.util.Arrays;

import stubs.backend.Data.Bw;
import stubs.backend.Data.Conv;
import stubs.backend.Data.Msg;

/**
 * Call routes of the backend stand-in (see BackendServer): the call records (they show in the
 * inbox and chat as calls, and phone calls count against the plan's minutes), and the calling
 * (Bandwidth) server's user creation and caller-id lookup.
 */
public class CallRoutes {
    static final String REALM = "bw.sip.example";

    static void register(BackendServer s) {
        Store store = s.store;

        // MakeCall, answered with Constants.MakeCallErrorCode: 1 caller is receiver, 2 answered
        // without a duration, 3 unknown status, 4 unknown Clear caller (of a phone call: no app
        // user on either side), 5 unknown Clear receiver, 7 a phone call by a user without a
        // Bandwidth user. The app sends FromClear false for phone calls either way, so the app
        // user of a phone call (whose minutes it counts) is the party that is one.
        s.route("POST", "/calls", r -> {
            Data d = Data.of(s);
            JsonObject b = Data.obj(r);
            String caller = Data.s(b, "Caller"), receiver = Data.s(b, "Receiver"), status = Data.s(b, "Status");
            boolean clearCall = b.has("ClearCall") && b.get("ClearCall").getAsBoolean();
            long duration = Data.l(b, "Duration");
            Store.User cu = store.byUserName(caller), ru = store.byUserName(receiver);
            Store.User payer = cu != null ? cu : ru;
            int code = !Arrays.asList("incoming", "outgoing", "missed", "answered", "rejected", "disconnected", "finished", "unknown").contains(status) ? 3
                    : Data.same(caller, receiver) ? 1
                    : payer == null || (clearCall && cu == null) ? 4
                    : clearCall && ru == null ? 5
                    : "answered".equals(status) && duration <= 0 ? 2
                    : !clearCall && d.bw.get(Data.lc(payer.userName)) == null ? 7 : 0;
            if (code == 0) {
                Msg m = new Msg();
                m.id = store.nextId();
                m.itemType = 2;
                m.sentAt = Data.now();
                m.sender = Data.party(store, caller);
                m.receiver = Data.party(store, receiver);
                m.status = status;
                m.duration = duration;
                m.seenAt = "missed".equals(status) || "rejected".equals(status) ? 0 : m.sentAt;
                m.senderContent = m.receiverContent = "answered".equals(status) ? "incoming call" : status + " call";
                Conv c = d.convOrNew(store, m.sender, m.receiver);
                c.items.add(m);
                if (!clearCall && "answered".equals(status)) d.use(payer.userName, 0, (duration + 59) / 60);
            }
            r.json(200, Data.code(code));
        });

        // The calling server's user: made for an app user on a paid plan, answered as
        // com.teldavik.androidreference.data.User.
        s.route("POST", "/clear-server-bw/users", r -> {
            Data d = Data.of(s);
            JsonObject b = Data.obj(r);
            Store.User u = store.byUserName(Data.s(b, "userName"));
            BillingRoutes.Plan p = u == null ? null : BillingRoutes.plan(u.planName);
            if (p == null || p.price <= 0) { r.status(u == null ? 404 : 403); return; }
            Bw w = d.bw.computeIfAbsent(Data.lc(u.userName), k -> new Bw());
            if (w.sipUser == null) {
                w.sipUser = "u-" + u.id;
                w.endpointId = "re-" + store.nextId();
                String digits = Store.digits(u.phone);
                w.number = "+1" + (digits.length() == 10 ? digits : String.format("555%07d", u.id));
            }
            w.password = Data.s(b, "password");
            r.json(200, Data.o("userName", u.userName, "phoneNumber", w.number, "endpoint", Data.o("id", w.endpointId,
                    "sipUri", "sip:" + w.sipUser + "@" + REALM,
                    "credentials", Data.o("userName", w.sipUser, "password", w.password, "realm", REALM))));
        });

        // Caller id of an incoming Bandwidth call: the caller's number ("+1" and 10 digits) for the
        // SIP user of the remote URI, whether a Bandwidth user of this server or a phone number.
        s.route("GET", "/clear-server-bw/callback/callerId/(.+)", r -> {
            String x = r.group(1);
            for (java.util.Map.Entry<String, Bw> e : Data.of(s).bw.entrySet()) {
                if (x.equals(e.getValue().sipUser)) { r.text(200, e.getValue().number); return; }
            }
            for (Store.User u : store.users) {
                if (u.bwSipUri != null && u.bwSipUri.startsWith("sip:" + x + "@") && u.bwPhoneNumber != null) {
                    r.text(200, "+1" + Store.digits(u.bwPhoneNumber));
                    return;
                }
            }
            String digits = Store.digits(x);
            if (digits.length() == 10) r.text(200, "+1" + digits);
            else r.status(404);
        });

        // Wake-up before a VoIP call: both must be app users.
        s.route("POST", "/users/([^/]+)/wakeup/([^/]+)", r ->
                r.json(200, Data.code(store.byUserName(r.group(1)) == null || store.byUserName(r.group(2)) == null ? 1 : 0)));
    }
}
