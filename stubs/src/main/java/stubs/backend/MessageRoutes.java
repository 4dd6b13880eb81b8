package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import stubs.backend.Data.Conv;
import stubs.backend.Data.FileRec;
import stubs.backend.Data.GMsg;
import stubs.backend.Data.Group;
import stubs.backend.Data.Msg;

/**
 * Message routes of the backend stand-in (see BackendServer): the inbox, 1:1 conversations, SMS,
 * message files and the key sync.
 *
 * Key sync (SyncKeysService): GET /keys/{username} answers
 * {"ResponseNumber":0,"userSecurityKeys":[{"key":"...","chatId":12,"chatType":"conversation"|"group_chat"}]}
 * with one entry for every conversation and group of the user whose key the server holds; "key" is
 * the chat's AES key string wrapped with the user's RSA public key (RsaUtils.decryptString unwraps
 * it). A chat's key arrives with its first message (SendMessage.securityKey) or with the group
 * (NewGroup.securityKey), wrapped with the server's public key; the first one that unwraps is kept.
 * The app keeps one key per conversation, yet Compose sends every message under a key of its own
 * (and keeps the one it holds for a conversation that exists), as a chat does before the key sync
 * has brought the conversation's key: such a message is re-encrypted under the conversation's key.
 */
public class MessageRoutes {
    static void register(BackendServer s) {
        Store store = s.store;

        s.route("GET", "/messages/conversation", r -> {
            Data d = Data.of(s);
            d.purge();
            String me = Data.party(store, r.query("first")), other = Data.party(store, r.query("second"));
            Conv c = d.conv(me, other);
            List<Msg> items = new ArrayList<>();
            if (c != null) {
                for (Msg m : c.items) {
                    if ("true".equals(r.query("seen")) && Data.same(m.receiver, me) && m.seenAt == 0) m.seenAt = Data.now();
                    if (!m.hiddenFor.contains(Data.lc(me))) items.add(0, m);
                }
            }
            int page = r.query("page") == null ? 1 : Math.max(1, Integer.parseInt(r.query("page")));
            JsonArray arr = new JsonArray();
            for (int i = (page - 1) * Data.PAGE; i < Math.min(items.size(), page * Data.PAGE); i++) {
                Msg m = items.get(i);
                arr.add(Data.o("Id", m.id, "Sender", m.sender, "Receiver", m.receiver, "SenderContent", m.senderContent,
                        "ReceiverContent", m.receiverContent, "ReceiverDeleted", m.hiddenFor.contains(Data.lc(m.receiver)),
                        "Seen", m.seenAt > 0, "State", m.status, "RelatedFile", Data.fileJson(m.file),
                        "SecondsPassed", (Data.now() - m.sentAt) / 1000, "SecondsRemaining", Data.remaining(m.deleteAfter, m.seenAt),
                        "ConversationType", c.phone ? "phone" : "clear", "ItemType", m.itemType));
            }
            Store.User u = store.byUserName(other);
            r.json(200, Data.o("ConversationId", c == null ? 0 : c.id, "ContactId", d.contactId(me, other),
                    "UserId", u == null ? -1 : u.id, "Items", arr));
        });

        s.route("DELETE", "/messages/conversation", r -> {
            Data d = Data.of(s);
            String me = Data.party(store, r.query("first"));
            Conv c = d.conv(me, Data.party(store, r.query("second")));
            if (c == null) { r.json(200, Data.code(1)); return; }
            for (Msg m : c.items) m.hiddenFor.add(Data.lc(me));
            forget(d, c);
            r.json(200, Data.code(0));
        });

        // Unread: the messages "first" sent that "second" has not yet seen (the inbox asks it for
        // a row whose last message is the user's own and unseen).
        s.route("GET", "/messages/unread", r -> {
            Data d = Data.of(s);
            String me = Data.party(store, r.query("first")), other = Data.party(store, r.query("second"));
            Conv c = d.conv(me, other);
            int n = 0;
            if (c != null) for (Msg m : c.items) {
                if (m.itemType == 1 && Data.same(m.sender, me) && m.seenAt == 0 && !m.hiddenFor.contains(Data.lc(other))) n++;
            }
            r.json(200, Data.o("ResponseNumber", 0, "UnreadMessages", n));
        });

        // A message (SendMessage as the "data" part) with an optional file and thumbnail.
        s.route("POST", "/messages/file", r -> {
            Data d = Data.of(s);
            JsonObject b = Data.obj(r);
            Store.User from = store.byUserName(Data.s(b, "SenderUserName")), to = store.byUserName(Data.s(b, "ReceiverUserName"));
            if (to == null) { r.json(200, Data.o("ResponseNumber", 1, "ResponseMessage", "NO_USERNAME_FOUND")); return; }
            if (from == null || from == to) { r.json(200, Data.o("ResponseNumber", 2, "ResponseMessage", "INVALID_SENDER")); return; }
            Conv c = d.convOrNew(store, from.userName, to.userName);
            FileRec[] f = new FileRec[1];
            int err = d.upload(store, r, c.id, f);
            if (err != 0) { r.json(200, Data.o("ResponseNumber", 3, "ResponseMessage", "INVALID_FILE")); return; }
            String key = Data.blank(Data.s(b, "securityKey")) ? null : store.unwrap(Data.s(b, "securityKey"));
            if (c.key == null) c.key = key;
            Msg m = new Msg();
            m.id = store.nextId();
            m.sentAt = Data.now();
            m.sender = from.userName;
            m.receiver = to.userName;
            m.senderContent = Data.rekey(Data.s(b, "SenderContent"), key, c.key);
            m.receiverContent = Data.rekey(Data.s(b, "ReceiverContent"), key, c.key);
            m.deleteAfter = Data.l(b, "DeleteAfterSeconds");
            m.file = f[0];
            c.items.add(m);
            r.json(200, Data.o("ResponseNumber", 0, "ResponseMessage", "OK", "MessageId", m.id, "conversationId", c.id));
        });

        s.route("GET", "/messages/file/(\\d+)/(preview|download)", r -> {
            Data.sendFile(r, Data.of(s).files.get(r.groupLong(1)), r.group(2));
        });

        // SMS to a phone number. A number of an app user is answered with that user (the app
        // then opens a Clear chat); otherwise the plan must have messages left.
        s.route("POST", "/messages/sms", r -> {
            Data d = Data.of(s);
            JsonObject b = Data.obj(r);
            Store.User from = store.byUserName(Data.s(b, "From"));
            String to = Store.digits(Data.s(b, "To"));
            if (from == null) { r.json(200, Data.code(1)); return; }
            if (to.isEmpty()) { r.json(200, Data.code(3)); return; }
            if (to.equals(Store.digits(from.phone))) { r.json(200, Data.code(2)); return; }
            Store.User clear = store.byPhone(to);
            if (clear != null) {
                r.json(200, Data.o("ResponseNumber", 0, "ClearUser", true, "UserName", clear.userName,
                        "CustomUserName", d.shownName(from.userName, clear.userName)));
                return;
            }
            if (BillingRoutes.plan(from.planName) == null || BillingRoutes.plan(from.planName).price <= 0) { r.json(200, Data.code(9)); return; }
            if (BillingRoutes.messagesLeft(s, from) <= 0) { r.json(200, Data.code(3)); return; }
            Conv c = d.convOrNew(store, from.userName, to);
            Msg m = new Msg();
            m.id = store.nextId();
            m.sentAt = m.seenAt = Data.now();
            m.sender = from.userName;
            m.receiver = to;
            m.senderContent = m.receiverContent = Data.s(b, "Content");
            c.items.add(m);
            d.use(from.userName, 1, 0);
            r.json(200, Data.o("ResponseNumber", 0, "ClearUser", false, "UserName", to, "CustomUserName", d.shownName(from.userName, to)));
        });

        s.route("GET", "/keys/([^/]+)", r -> {
            Data d = Data.of(s);
            Store.User u = store.byUserName(r.group(1));
            if (u == null) { r.json(200, Data.code(1)); return; }
            JsonArray keys = new JsonArray();
            for (Conv c : d.convs) {
                String w = c.key == null || !(Data.same(c.a, u.userName) || Data.same(c.b, u.userName)) ? null : store.wrapFor(u, c.key);
                if (w != null) keys.add(Data.o("key", w, "chatId", c.id, "chatType", "conversation"));
            }
            for (Group g : d.groups) {
                String w = g.key == null || Data.member(g, u.userName) == null ? null : store.wrapFor(u, g.key);
                if (w != null) keys.add(Data.o("key", w, "chatId", g.id, "chatType", "group_chat"));
            }
            r.json(200, Data.o("ResponseNumber", 0, "userSecurityKeys", keys));
        });

        // The inbox: the last item of each conversation and group of the user, newest first.
        s.route("GET", "/messages/([^/]+)", r -> {
            Data d = Data.of(s);
            d.purge();
            Store.User me = store.byUserName(r.group(1));
            if (me == null) { r.json(200, Data.o("ResponseNumber", 1, "Inbox", new JsonArray())); return; }
            List<Object[]> rows = new ArrayList<>(); // {time, Inbox}
            for (Conv c : d.convs) {
                if (!Data.same(c.a, me.userName) && !Data.same(c.b, me.userName)) continue;
                Msg m = null;
                for (Msg x : c.items) if (!x.hiddenFor.contains(Data.lc(me.userName))) m = x;
                if (m == null) continue;
                String other = Data.same(c.a, me.userName) ? c.b : c.a;
                Store.User ou = store.byUserName(other);
                int type = c.phone ? (m.itemType == 2 ? 5 : 4) : (m.itemType == 2 ? 3 : 1);
                String content = m.itemType == 2 ? String.valueOf(Math.max(0, m.duration)) : m.file == null ? null : m.file.originalName;
                JsonObject msg = Data.o("Id", m.id, "SenderUserName", m.sender, "ReceiverUserName", m.receiver,
                        "SenderContent", m.senderContent, "ReceiverContent", m.receiverContent,
                        "ReceiverDeleted", m.hiddenFor.contains(Data.lc(m.receiver)), "Seen", m.seenAt > 0,
                        "RelatedFileId", m.file == null ? 0 : m.file.id, "RelatedFile", Data.fileJson(m.file),
                        "SecondsPassed", (Data.now() - m.sentAt) / 1000, "SecondsRemaining", Data.remaining(m.deleteAfter, m.seenAt),
                        "chatId", c.id);
                rows.add(new Object[]{m.sentAt, Data.o("UserName", other, "StatusName", ou == null ? "" : ou.statusName,
                        "Message", msg, "ConversationType", type, "GroupId", -1, "InboxItemContent", content,
                        "Participants", c.phone ? d.shownName(me.userName, other) : "", "UserId", ou == null ? -1 : ou.id,
                        "ContactId", d.contactId(me.userName, other))});
            }
            for (Group g : d.groups) {
                if (Data.member(g, me.userName) == null) continue;
                GMsg m = g.msgs.isEmpty() ? null : g.msgs.get(g.msgs.size() - 1);
                String sender = m == null ? g.admin : m.sender;
                boolean seen = true;
                if (m != null) for (String x : g.members.keySet()) {
                    if (Data.same(sender, me.userName) ? !Data.same(x, sender) && !m.seenBy.contains(Data.lc(x)) : Data.same(x, me.userName) && !m.seenBy.contains(Data.lc(x))) seen = false;
                }
                StringBuilder names = new StringBuilder();
                for (String x : g.members.keySet()) if (!Data.same(x, me.userName)) names.append(names.length() == 0 ? "" : ", ").append(x);
                Store.User su = store.byUserName(sender);
                JsonObject msg = Data.o("Id", m == null ? 0 : m.id, "SenderUserName", sender, "ReceiverUserName", me.userName,
                        "SenderContent", m == null ? "" : m.content, "ReceiverContent", m == null ? "" : m.content, "Seen", seen,
                        "RelatedFileId", m == null || m.file == null ? 0 : m.file.id, "RelatedFile", Data.fileJson(m == null ? null : m.file),
                        "SecondsPassed", (Data.now() - (m == null ? g.createdAt : m.sentAt)) / 1000,
                        "SecondsRemaining", m == null ? 0 : Data.remaining(m.deleteAfter, m.sentAt), "chatId", g.id);
                rows.add(new Object[]{m == null ? g.createdAt : m.sentAt, Data.o("UserName", sender,
                        "StatusName", su == null ? "" : su.statusName, "Message", msg, "ConversationType", 2, "GroupId", g.id,
                        "InboxItemContent", m == null || m.file == null ? null : m.file.originalName,
                        "Participants", g.name != null && !g.name.isEmpty() ? g.name : names.toString(),
                        "UserId", su == null ? -1 : su.id, "ContactId", d.contactId(me.userName, sender))});
            }
            rows.sort((x, y) -> Long.compare((Long) y[0], (Long) x[0]));
            JsonArray inbox = new JsonArray();
            for (Object[] row : rows) inbox.add((JsonObject) row[1]);
            r.json(200, Data.o("ResponseNumber", 0, "Inbox", inbox));
        });

        // Deletes the whole inbox of the user: every conversation is hidden for it.
        s.route("DELETE", "/messages/([^/]+)", r -> {
            Data d = Data.of(s);
            Store.User me = store.byUserName(r.group(1));
            if (me == null) { r.json(200, Data.code(1)); return; }
            for (Conv c : new ArrayList<>(d.convs)) {
                if (!Data.same(c.a, me.userName) && !Data.same(c.b, me.userName)) continue;
                for (Msg m : c.items) m.hiddenFor.add(Data.lc(me.userName));
                forget(d, c);
            }
            r.json(200, Data.code(0));
        });

        // One message: its sender deletes it for both, its receiver only for itself.
        s.route("DELETE", "/messages/([^/]+)/(\\d+)", r -> {
            Data d = Data.of(s);
            String me = Data.party(store, r.group(1));
            for (Conv c : d.convs) {
                for (Msg m : c.items) {
                    if (m.id != r.groupLong(2)) continue;
                    if (Data.same(m.sender, me)) { d.drop(m.file); c.items.remove(m); }
                    else if (Data.same(m.receiver, me)) m.hiddenFor.add(Data.lc(me));
                    else { r.json(200, Data.code(2)); return; }
                    forget(d, c);
                    r.json(200, Data.code(0));
                    return;
                }
            }
            r.json(200, Data.code(1));
        });
    }

    /** Drops the items both parties deleted, and the conversation when none is left. */
    static void forget(Data d, Conv c) {
        // In a phone conversation only the app user's side can delete.
        c.items.removeIf(m -> (c.phone ? !m.hiddenFor.isEmpty()
                : m.hiddenFor.contains(Data.lc(c.a)) && m.hiddenFor.contains(Data.lc(c.b))) && d.drop(m.file));
        if (c.items.isEmpty()) d.convs.remove(c);
    }
}
