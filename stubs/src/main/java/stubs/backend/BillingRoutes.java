package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Plan and billing routes of the backend stand-in (see BackendServer). A user starts on the Free
 * plan; a plan becomes paid only through a payment: a Braintree nonce (POST .../payment), or a card
 * stored by such a payment (PUT /plans/{u}/change). A nonce is good once; one that says "declined"
 * is refused. Deleting the stored card cancels the subscription. Usage counts the SMS sent and the
 * minutes of phone (Bandwidth) calls answered since the plan began.
 */
public class BillingRoutes {
    static class Plan {
        final int id, messages, minutes;
        final String name, description;
        final double price;
        Plan(int id, String name, String description, double price, int messages, int minutes) {
            this.id = id; this.name = name; this.description = description; this.price = price;
            this.messages = messages; this.minutes = minutes;
        }
    }

    static final Plan[] PLANS = {
            new Plan(2, "Basic", "100 text messages and 100 minutes of calls to phone numbers a month", 9.99, 100, 100),
            new Plan(3, "Premium", "1000 text messages and 1000 minutes of calls to phone numbers a month", 19.99, 1000, 1000),
            new Plan(1, "Free", "Messages and calls between app users", 0, 0, 0),
    };

    static final String[] COUNTRIES = {"United States", "US", "Canada", "CA", "United Kingdom", "GB", "Germany", "DE",
            "France", "FR", "Italy", "IT", "Spain", "ES", "Australia", "AU", "Mexico", "MX", "India", "IN"};

    static Plan plan(String name) {
        for (Plan p : PLANS) if (p.name.equalsIgnoreCase(String.valueOf(name))) return p;
        return null;
    }

    static void setPlan(Data d, Store.User u, Plan p) {
        u.planId = p.id;
        u.planName = p.name;
        u.planPrice = p.price;
        d.planSince.put(Data.lc(u.userName), Data.now());
    }

    /** SMS sent (i = 1) or phone-call minutes (i = 2) of the user since its plan began. */
    static int used(Data d, Store.User u, int i) {
        long since = d.planSince.getOrDefault(Data.lc(u.userName), 0L), n = 0;
        for (long[] x : d.usage.getOrDefault(Data.lc(u.userName), new ArrayList<>())) if (x[0] >= since) n += x[i];
        return (int) n;
    }

    static int messagesLeft(BackendServer s, Store.User u) {
        Plan p = plan(u.planName);
        return p == null ? 0 : Math.max(0, p.messages - used(Data.of(s), u, 1));
    }

    static void register(BackendServer s) {
        Store store = s.store;

        s.route("GET", "/plans/all", r -> {
            JsonArray arr = new JsonArray();
            for (Plan p : PLANS) arr.add(Data.o("Name", p.name, "Description", p.description, "Price", p.price));
            r.json(200, arr);
        });

        s.route("GET", "/plans/([^/]+)/current", r -> {
            Store.User u = store.byUserName(r.group(1));
            if (u == null) { r.status(404); return; }
            r.json(200, Data.o("UserName", u.userName, "PlanId", u.planId, "PlanPrice", u.planPrice, "PlanName", u.planName));
        });

        s.route("GET", "/plans/([^/]+)/plan/usage", r -> {
            Data d = Data.of(s);
            Store.User u = store.byUserName(r.group(1));
            Plan p = u == null ? null : plan(u.planName);
            if (p == null) { r.json(200, Data.code(1)); return; }
            r.json(200, Data.o("ResponseNumber", 0, "planName", p.name, "TotalMessages", p.messages,
                    "MessagesLeft", Math.max(0, p.messages - used(d, u, 1)), "TotalMinutes", p.minutes,
                    "MinutesLeft", Math.max(0, p.minutes - used(d, u, 2))));
        });

        // PaymentInformation with a stored card: 1 unknown user, 4 no such plan, 5 the current
        // plan, 6 no such stored card.
        s.route("PUT", "/plans/([^/]+)/change", r -> {
            Data d = Data.of(s);
            Store.User u = store.byUserName(r.group(1));
            if (u == null) { r.json(200, Data.code(1)); return; }
            JsonObject b = Data.obj(r);
            Plan p = plan(Data.s(b, "PlanName"));
            int code = p == null ? 4 : p.name.equals(u.planName) ? 5
                    : !d.paymentMethods.getOrDefault(Data.lc(u.userName), new ArrayList<>()).contains(Data.s(b, "paymentMethodIdentifier")) ? 6 : 0;
            if (code == 0) setPlan(d, u, p);
            r.json(200, Data.o("ResponseNumber", code, "PlanName", u.planName));
        });

        s.route("GET", "/billing/token", r -> r.json(200, Data.o("ResponseNumber", 0, "token", "sandbox_" + UUID.randomUUID())));

        // PaymentInformation with a nonce: 1 unknown user, 4 no such paid plan, 6 the nonce was
        // refused. PlanName is always the user's plan after the call.
        s.route("POST", "/billing/([^/]+)/payment", r -> {
            Data d = Data.of(s);
            Store.User u = store.byUserName(r.group(1));
            if (u == null) { r.json(200, Data.code(1)); return; }
            JsonObject b = Data.obj(r);
            Plan p = plan(Data.s(b, "PlanName"));
            String nonce = Data.s(b, "Nonce");
            int code = p == null || p.price <= 0 ? 4
                    : Data.blank(nonce) || d.usedNonces.contains(nonce) || nonce.toLowerCase().contains("declined") ? 6 : 0;
            if (code == 0) {
                d.usedNonces.add(nonce);
                // The card's identifier: the nonce's last 4 digits when it ends with them.
                String id = nonce.matches(".*\\d{4}") ? nonce.substring(nonce.length() - 4) : String.valueOf(store.nextId());
                List<String> cards = d.paymentMethods.computeIfAbsent(Data.lc(u.userName), k -> new ArrayList<>());
                cards.remove(id);
                cards.add(0, id);
                setPlan(d, u, p);
            }
            r.json(200, Data.o("ResponseNumber", code, "PlanName", u.planName));
        });

        s.route("GET", "/billing/([^/]+)/paymentMethod", r -> {
            JsonArray arr = new JsonArray();
            for (String id : Data.of(s).paymentMethods.getOrDefault(Data.lc(r.group(1)), new ArrayList<>())) {
                arr.add(Data.o("PaymentMethod", "Credit Card", "PaymentMethodIdentifier", id));
            }
            r.json(200, arr);
        });

        // Deleting the stored card ends the subscription: the user is back on the Free plan.
        s.route("DELETE", "/billing/([^/]+)/paymentMethod/([^/]+)", r -> {
            Data d = Data.of(s);
            Store.User u = store.byUserName(r.group(1));
            List<String> cards = u == null ? null : d.paymentMethods.get(Data.lc(u.userName));
            if (cards == null || !cards.remove(r.group(2))) { r.json(200, Data.code(1)); return; }
            if (cards.isEmpty()) setPlan(d, u, plan("Free"));
            r.json(200, Data.code(0));
        });

        s.route("GET", "/billing/([^/]+)/?", r -> {
            Store.User u = store.byUserName(r.group(1));
            JsonObject billing = u == null ? null : Data.of(s).billing.get(Data.lc(u.userName));
            r.json(200, u == null ? Data.code(1) : billing == null ? Data.code(2) : Data.o("ResponseNumber", 0, "Billing", billing));
        });

        s.route("PUT", "/billing/([^/]+)/billing", r -> {
            Data d = Data.of(s);
            Store.User u = store.byUserName(r.group(1));
            if (u == null) { r.json(200, Data.code(1)); return; }
            JsonObject b = Data.obj(r), old = d.billing.get(Data.lc(u.userName));
            b.addProperty("Id", old != null ? old.get("Id").getAsLong() : store.nextId());
            b.addProperty("UserName", u.userName);
            d.billing.put(Data.lc(u.userName), b);
            r.json(200, Data.o("ResponseNumber", 0, "Billing", b));
        });

        s.route("GET", "/countries", r -> {
            JsonArray arr = new JsonArray();
            for (int i = 0; i < COUNTRIES.length; i += 2) arr.add(Data.o("Id", i / 2 + 1, "Name", COUNTRIES[i], "Code", COUNTRIES[i + 1]));
            r.json(200, arr);
        });
    }
}
