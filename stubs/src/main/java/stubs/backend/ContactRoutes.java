package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.HashSet;

import stubs.backend.Data.Con;

/**
 * Contact routes of the backend stand-in (see BackendServer): each user's contact list, contact
 * photos, blocking, and the import of phone contacts. A contact whose user name or phone number is
 * an app user's is linked to that user (UserId, ContactUserName, StatusName); others are
 * phone-only (UserId -1).
 */
public class ContactRoutes {
    static void register(BackendServer s) {
        Store store = s.store;

        // Sorted by first name: the app's letter index counts runs of the same first letter.
        s.route("GET", "/users/([^/]+)/contacts/?", r -> {
            Data d = Data.of(s);
            JsonArray arr = new JsonArray();
            d.contacts.stream().filter(c -> Data.same(c.owner, r.group(1)))
                    .sorted(Comparator.comparing((Con c) -> c.firstName == null ? "" : c.firstName, String.CASE_INSENSITIVE_ORDER))
                    .forEach(c -> arr.add(json(store, c)));
            r.json(200, arr);
        });

        // AddContact ("data" part) with an optional photo: 1 unknown owner or user name, 2 no first
        // name, 3 no last name, 4 yourself, 5 blocked by that user, 6 already in the list (user),
        // 7 already in the list (phone).
        s.route("POST", "/users/([^/]+)/contacts/?", r -> {
            Data d = Data.of(s);
            Store.User me = store.byUserName(r.group(1));
            JsonObject b = Data.obj(r);
            String name = Data.s(b, "UserName"), phone = Data.s(b, "PhoneNumber");
            Store.User u = Data.blank(name) ? store.byPhone(phone) : store.byUserName(name);
            int code = me == null || !Data.blank(name) && u == null ? 1
                    : Data.blank(Data.s(b, "FirstName")) ? 2 : Data.blank(Data.s(b, "LastName")) ? 3
                    : u == me ? 4
                    : u != null && d.blocked.getOrDefault(Data.lc(u.userName), new HashSet<>()).contains(Data.lc(me.userName)) ? 5
                    : u != null && d.contactFor(me.userName, u.userName) != null ? 6
                    : !Store.digits(phone).isEmpty() && d.contactFor(me.userName, Store.digits(phone)) != null ? 7 : 0;
            if (code != 0) { r.json(200, Data.code(code)); return; }
            Con c = new Con();
            c.id = store.nextId();
            c.owner = me.userName;
            c.contactUserName = u == null ? null : u.userName;
            c.firstName = Data.s(b, "FirstName");
            c.lastName = Data.s(b, "LastName");
            c.workEmail = Data.s(b, "WorkEmail");
            c.homeEmail = Data.s(b, "PersonalEmail");
            c.phone = phone;
            d.contacts.add(c);
            JsonObject photo = r.part("file") == null ? null : picture(r, c);
            r.json(200, Data.o("ResponseNumber", 0, "NewContact", json(store, c), "AddPhotoResponse", photo));
        });

        s.route("GET", "/users/([^/]+)/contacts/(-?\\d+)", r -> {
            Con c = find(Data.of(s), r);
            r.json(200, c == null ? new JsonObject() : json(store, c));
        });

        // Contact: 1 no such contact, 2 no first name, 3 no last name.
        s.route("PUT", "/users/([^/]+)/contacts/(-?\\d+)", r -> {
            Con c = find(Data.of(s), r);
            JsonObject b = Data.obj(r);
            int code = c == null ? 1 : Data.blank(Data.s(b, "FirstName")) ? 2 : Data.blank(Data.s(b, "LastName")) ? 3 : 0;
            if (code != 0) { r.json(200, Data.code(code)); return; }
            c.customUserName = Data.s(b, "CustomUserName");
            c.firstName = Data.s(b, "FirstName");
            c.lastName = Data.s(b, "LastName");
            c.workEmail = Data.s(b, "WorkEmail");
            c.homeEmail = Data.s(b, "HomeEmail");
            c.phone = Data.s(b, "PhoneNumber");
            if (c.contactUserName == null) {
                Store.User u = store.byPhone(c.phone);
                if (u != null && !Data.same(u.userName, c.owner)) c.contactUserName = u.userName;
            }
            r.json(200, Data.code(0));
        });

        s.route("DELETE", "/users/([^/]+)/contacts/(-?\\d+)", r -> {
            Con c = find(Data.of(s), r);
            if (c == null) { r.status(404); return; }
            Data.of(s).contacts.remove(c);
            r.json(200, Data.code(0));
        });

        s.route("POST", "/users/([^/]+)/contacts/(-?\\d+)/picture", r -> {
            Con c = find(Data.of(s), r);
            r.json(200, c == null ? Data.code(1) : picture(r, c));
        });

        // The contact's own photo, else the linked user's profile picture.
        s.route("GET", "/users/([^/]+)/contacts/(-?\\d+)/picture/(preview|download)", r -> {
            Con c = find(Data.of(s), r);
            Store.User u = c == null ? null : store.byUserName(c.contactUserName);
            boolean full = r.group(3).equals("download");
            byte[] b = c == null ? null : c.picture != null ? (full ? c.picture : c.pictureThumb)
                    : u == null ? null : full ? u.picture : u.pictureThumb;
            if (b == null) r.status(404);
            else r.bytes(200, b, "image/jpeg");
        });

        // 1 unknown user, 2 no such app user to block (or yourself), 4 already blocked.
        s.route("POST", "/users/([^/]+)/block/([^/]+)", r -> {
            Data d = Data.of(s);
            Store.User me = store.byUserName(r.group(1)), u = store.byUserName(r.group(2));
            int code = me == null ? 1 : u == null || u == me ? 2
                    : !d.blocked.computeIfAbsent(Data.lc(me.userName), k -> new HashSet<>()).add(Data.lc(u.userName)) ? 4 : 0;
            r.json(200, Data.code(code));
        });

        s.route("DELETE", "/users/([^/]+)/block/([^/]+)", r -> {
            Data d = Data.of(s);
            Store.User me = store.byUserName(r.group(1));
            boolean removed = me != null && d.blocked.getOrDefault(Data.lc(me.userName), new HashSet<>()).remove(Data.lc(r.group(2)));
            r.json(200, Data.code(me == null ? 1 : removed ? 0 : 2));
        });

        // List<ImportContactsByPhone>: each number becomes a contact, linked when it is an app
        // user's; numbers that are empty, the user's own or already in the list fail.
        s.route("POST", "/users/([^/]+)/importcontacts", r -> {
            Data d = Data.of(s);
            Store.User me = store.byUserName(r.group(1));
            if (me == null) { r.json(200, Data.code(1)); return; }
            JsonArray failed = new JsonArray();
            int requested = 0, ok = 0, found = 0;
            JsonElement list = r.json();
            if (list.isJsonArray()) for (JsonElement e : list.getAsJsonArray()) {
                requested++;
                JsonObject p = e.getAsJsonObject();
                String phone = Store.digits(Data.s(p, "PhoneNumber"));
                Store.User u = store.byPhone(phone);
                if (phone.isEmpty() || u == me || d.contactFor(me.userName, phone) != null
                        || u != null && d.contactFor(me.userName, u.userName) != null) {
                    failed.add(p);
                    continue;
                }
                Con c = new Con();
                c.id = store.nextId();
                c.owner = me.userName;
                c.contactUserName = u == null ? null : u.userName;
                c.firstName = Data.s(p, "FirstName");
                c.lastName = Data.s(p, "LastName");
                c.phone = phone;
                d.contacts.add(c);
                ok++;
                if (u != null) found++;
            }
            r.json(200, Data.o("ResponseNumber", 0, "Success", ok, "Failed", failed.size(), "FailedImport", failed,
                    "PhoneNumbersRequested", requested, "UsersFound", found));
        });
    }

    static Con find(Data d, BackendServer.Req r) {
        for (Con c : d.contacts) if (c.id == r.groupLong(2) && Data.same(c.owner, r.group(1))) return c;
        return null;
    }

    /** The emails and phone number are always strings ("" when not given, e.g. for imported contacts). */
    static JsonObject json(Store store, Con c) {
        Store.User u = store.byUserName(c.contactUserName);
        return Data.o("Id", c.id, "UserId", u == null ? -1 : u.id, "UserName", c.owner, "CustomUserName", c.customUserName,
                "ContactUserName", c.contactUserName, "FirstName", c.firstName, "LastName", c.lastName,
                "WorkEmail", str(c.workEmail), "HomeEmail", str(c.homeEmail), "PhoneNumber", str(c.phone),
                "StatusName", u == null ? "" : u.statusName);
    }

    static String str(String s) { return s == null ? "" : s; }

    /**
     * Stores the "file" and "thumbnail" parts as the contact's photo: 2 no photo, 3 no name, 4 no
     * extension, 5 not an image, 6 no thumbnail name, 7 thumbnail without extension, 8 thumbnail
     * not an image.
     */
    static JsonObject picture(BackendServer.Req r, Con c) {
        BackendServer.Part f = r.part("file"), t = r.part("thumbnail");
        int code = f == null || f.bytes.length == 0 ? 2 : Data.blank(f.filename) ? 3 : f.filename.lastIndexOf('.') <= 0 ? 4
                : f.contentType == null || !f.contentType.startsWith("image/") ? 5
                : t == null ? 0 : Data.blank(t.filename) ? 6 : t.filename.lastIndexOf('.') <= 0 ? 7
                : t.contentType == null || !t.contentType.startsWith("image/") ? 8 : 0;
        if (code == 0) {
            c.picture = f.bytes;
            c.pictureThumb = t == null ? f.bytes : t.bytes;
        }
        return Data.code(code);
    }
}
