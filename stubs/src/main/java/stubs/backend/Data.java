package stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * State of the backend stand-in's message, group, contact, billing and call routes (one per server,
 * through Store.ext), with the small helpers they share. Names of users are kept as Store spells
 * them; a party that is no app user (an SMS or phone-call peer) is kept as its last 10 digits.
 */
class Data {
    static final int PAGE = 10; // items per conversation page (the app pages on scrolling past 9 rows)

    /** A 1:1 message, SMS or call record. */
    static class Msg {
        long id, sentAt, seenAt, deleteAfter, duration;
        int itemType = 1; // Constants.ItemType: 1 message, 2 call
        String sender, receiver, senderContent, receiverContent, status;
        FileRec file;
        final Set<String> hiddenFor = new HashSet<>();
    }

    /** The conversation of two parties; phone when one of them is no app user. */
    static class Conv {
        long id;
        String a, b, key; // key: the conversation's AES key as the sender made it (Base64)
        boolean phone;
        final List<Msg> items = new ArrayList<>(); // oldest first
    }

    static class GMsg {
        long id, sentAt, deleteAfter;
        String sender, content;
        FileRec file;
        final Set<String> seenBy = new HashSet<>();
    }

    static class Group {
        long id, createdAt;
        String admin, name, key;
        final Map<String, String> members = new LinkedHashMap<>(); // user name -> added by
        final List<GMsg> msgs = new ArrayList<>(); // oldest first
    }

    static class FileRec {
        long id, chatId;
        String name, originalName, mime;
        byte[] bytes, thumb;
    }

    static class Con {
        long id;
        String owner, contactUserName, customUserName, firstName, lastName, workEmail, homeEmail, phone;
        byte[] picture, pictureThumb;
    }

    static class Bw {
        String sipUser, password, realm, number, endpointId, sipUri;
    }

    final List<Conv> convs = new ArrayList<>();
    final List<Group> groups = new ArrayList<>();
    final Map<Long, FileRec> files = new HashMap<>();
    final List<Con> contacts = new ArrayList<>();
    final Map<String, Set<String>> blocked = new HashMap<>(); // owner -> blocked user names (lower case)
    final Map<String, JsonObject> billing = new HashMap<>(); // user -> UserBilling
    final Map<String, List<String>> paymentMethods = new HashMap<>(); // user -> card identifiers
    final Map<String, Long> planSince = new HashMap<>(); // user -> when the current plan started
    final Map<String, List<long[]>> usage = new HashMap<>(); // user -> {when, SMS, call minutes}
    final Set<String> usedNonces = new HashSet<>();
    final Map<String, Bw> bw = new HashMap<>(); // user -> Bandwidth user

    static Data of(BackendServer s) { return s.store.ext(Data.class); }

    static long now() { return System.currentTimeMillis(); }

    static String lc(String s) { return s == null ? null : s.toLowerCase(); }

    /** An app user's name as Store spells it, else the digits of a phone number, else the text. */
    static String party(Store store, String s) {
        Store.User u = store.byUserName(s);
        if (u != null) return u.userName;
        String d = Store.digits(s);
        return d.isEmpty() ? s : d;
    }

    /** Counts SMS or phone-call minutes against the user's plan (kept apart from the deletable messages). */
    void use(String user, long sms, long minutes) {
        usage.computeIfAbsent(lc(user), k -> new ArrayList<>()).add(new long[]{now(), sms, minutes});
    }

    static boolean same(String a, String b) { return a != null && b != null && a.equalsIgnoreCase(b); }

    // --- JSON helpers ---

    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : BackendServer.GSON.toJsonTree(v));
        }
        return o;
    }

    static JsonObject code(int n) { return o("ResponseNumber", n); }

    static JsonObject obj(BackendServer.Req r) {
        JsonElement e = r.json();
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static long l(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

    /** Text the app encrypted with one AES key (AesUtils: ECB, Base64) under another; as it is without both. */
    static String rekey(String text, String from, String to) {
        if (text == null || from == null || to == null || from.equals(to)) return text;
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getMimeDecoder().decode(from), "AES"));
            byte[] plain = c.doFinal(Base64.getMimeDecoder().decode(text));
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getMimeDecoder().decode(to), "AES"));
            return Base64.getEncoder().encodeToString(c.doFinal(plain));
        } catch (Exception e) {
            return text;
        }
    }

    // --- shared lookups ---

    Conv conv(String x, String y) {
        for (Conv c : convs) if ((same(c.a, x) && same(c.b, y)) || (same(c.a, y) && same(c.b, x))) return c;
        return null;
    }

    Conv convOrNew(Store store, String x, String y) {
        Conv c = conv(x, y);
        if (c == null) {
            c = new Conv();
            c.id = store.nextId();
            c.a = x;
            c.b = y;
            c.phone = store.byUserName(x) == null || store.byUserName(y) == null;
            convs.add(c);
        }
        return c;
    }

    Group group(long id) {
        for (Group g : groups) if (g.id == id) return g;
        return null;
    }

    static String member(Group g, String user) {
        for (String m : g.members.keySet()) if (m.equalsIgnoreCase(user)) return m;
        return null;
    }

    /** The owner's contact for a party (an app user's name or a phone number), or null. */
    Con contactFor(String owner, String party) {
        String d = Store.digits(party);
        for (Con c : contacts) {
            if (!same(c.owner, owner)) continue;
            if (same(c.contactUserName, party)) return c;
            if (!d.isEmpty() && d.equals(party) && d.equals(Store.digits(c.phone))) return c;
        }
        return null;
    }

    long contactId(String owner, String party) {
        Con c = contactFor(owner, party);
        return c == null ? -1 : c.id;
    }

    /** A name to show for a party: the owner's contact's name, or "". */
    String shownName(String owner, String party) {
        Con c = contactFor(owner, party);
        if (c == null) return "";
        if (!blank(c.customUserName)) return c.customUserName;
        return ((c.firstName == null ? "" : c.firstName) + " " + (c.lastName == null ? "" : c.lastName)).trim();
    }

    /** Removes the self-destructing messages whose time is up: 1:1 counted from when they were seen, group from sending. */
    void purge() {
        long t = now();
        for (Conv c : convs) c.items.removeIf(m -> m.deleteAfter > 0 && m.seenAt > 0 && m.seenAt + m.deleteAfter * 1000 <= t && drop(m.file));
        for (Group g : groups) g.msgs.removeIf(m -> m.deleteAfter > 0 && m.sentAt + m.deleteAfter * 1000 <= t && drop(m.file));
    }

    /** Forgets a message's file; true, so it can sit in a removeIf condition. */
    boolean drop(FileRec f) {
        if (f != null) files.remove(f.id);
        return true;
    }

    static long remaining(long deleteAfter, long from) {
        if (deleteAfter <= 0) return 0;
        if (from == 0) return deleteAfter;
        return Math.max(0, deleteAfter - (now() - from) / 1000);
    }

    static JsonObject fileJson(FileRec f) {
        return f == null ? null : o("MimeType", f.mime, "Id", f.id, "Name", f.name, "OriginalName", f.originalName);
    }

    /**
     * Takes the request's "file" and "thumbnail" parts (ClearRestAPI.postMessageWithFile). Returns 0
     * (with rec[0] the stored file, or null when none was sent) or the SendMessageToGroupResponse
     * code: 2 no file name, 3 no extension, 4 no thumbnail name, 5 thumbnail without extension,
     * 6 thumbnail not an image, 7 empty file.
     */
    int upload(Store store, BackendServer.Req r, long chatId, FileRec[] rec) {
        BackendServer.Part f = r.part("file"), t = r.part("thumbnail");
        if (f == null) return 0;
        if (blank(f.filename)) return 2;
        if (f.filename.lastIndexOf('.') <= 0) return 3;
        if (t != null && blank(t.filename)) return 4;
        if (t != null && t.filename.lastIndexOf('.') <= 0) return 5;
        if (t != null && (t.contentType == null || !t.contentType.startsWith("image/"))) return 6;
        if (f.bytes.length == 0) return 7;
        FileRec x = new FileRec();
        x.id = store.nextId();
        x.chatId = chatId;
        x.originalName = f.filename;
        x.name = "FILE_" + x.id + f.filename.substring(f.filename.lastIndexOf('.')).replaceAll("[^.A-Za-z0-9]", "");
        x.mime = f.contentType;
        x.bytes = f.bytes;
        x.thumb = t == null ? null : t.bytes;
        files.put(x.id, x);
        rec[0] = x;
        return 0;
    }

    /** Answers a stored file: the full file, or its preview (the thumbnail, or the image itself). */
    static void sendFile(BackendServer.Req r, FileRec f, String mode) throws java.io.IOException {
        byte[] b = f == null ? null : "download".equals(mode) ? f.bytes
                : f.thumb != null ? f.thumb : f.mime != null && f.mime.startsWith("image/") ? f.bytes : null;
        if (b == null) r.status(404);
        else r.bytes(200, b, "download".equals(mode) && f.mime != null ? f.mime : "image/jpeg");
    }
}
