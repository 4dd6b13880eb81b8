package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import stubs.backend.Data.FileRec;
import stubs.backend.Data.GMsg;
import stubs.backend.Data.Group;

/**
 * Group chat routes of the backend stand-in (see BackendServer). A group's members are app users;
 * its admin is its creator. Answer codes are the ones the app's screens show.
 */
public class GroupRoutes {
    static void register(BackendServer s) {
        Store store = s.store;

        // NewGroup: 1 unknown creator, 2 fewer than 2 others, 3 a participant with neither name nor
        // phone, 4 an unknown user name, 7 a phone number of no app user.
        s.route("POST", "/groups", r -> {
            Data d = Data.of(s);
            JsonObject b = Data.obj(r);
            Store.User admin = store.byUserName(Data.s(b, "AdminUserName"));
            if (admin == null) { r.json(200, Data.code(1)); return; }
            List<String> others = new ArrayList<>();
            JsonElement ps = b.get("Participants");
            if (ps != null && ps.isJsonArray()) for (JsonElement e : ps.getAsJsonArray()) {
                JsonObject p = e.getAsJsonObject();
                String name = Data.s(p, "UserName"), phone = Data.s(p, "PhoneNumber");
                Store.User u = !Data.blank(name) ? store.byUserName(name) : !Data.blank(phone) ? store.byPhone(phone) : null;
                if (u == null) { r.json(200, Data.code(!Data.blank(name) ? 4 : !Data.blank(phone) ? 7 : 3)); return; }
                if (u != admin && !others.contains(u.userName)) others.add(u.userName);
            }
            if (others.size() < 2) { r.json(200, Data.code(2)); return; }
            Group g = new Group();
            g.id = store.nextId();
            g.createdAt = Data.now();
            g.admin = admin.userName;
            g.name = Data.s(b, "Name");
            g.members.put(admin.userName, admin.userName);
            for (String o : others) g.members.put(o, admin.userName);
            if (!Data.blank(Data.s(b, "securityKey"))) g.key = store.unwrap(Data.s(b, "securityKey"));
            d.groups.add(g);
            r.json(200, Data.o("ResponseNumber", 0, "GroupId", g.id));
        });

        // NewGroupMessage ("data" part) with an optional file: 1 not a member, 2-7 file problems (Data.upload).
        s.route("POST", "/groups/(\\d+)/messages", r -> {
            Data d = Data.of(s);
            Group g = d.group(r.groupLong(1));
            JsonObject b = Data.obj(r);
            String sender = g == null ? null : Data.member(g, String.valueOf(Data.s(b, "SenderUserName")));
            if (sender == null) { r.json(200, Data.code(1)); return; }
            FileRec[] f = new FileRec[1];
            int err = d.upload(store, r, g.id, f);
            if (err != 0) { r.json(200, Data.code(err)); return; }
            GMsg m = new GMsg();
            m.id = store.nextId();
            m.sentAt = Data.now();
            m.sender = sender;
            m.content = Data.s(b, "Content");
            m.deleteAfter = Data.l(b, "DeleteAfterSeconds");
            m.file = f[0];
            m.seenBy.add(Data.lc(sender));
            g.msgs.add(m);
            r.json(200, Data.code(0));
        });

        s.route("GET", "/groups/(\\d+)/messages/file/(\\d+)/(preview|download)", r -> {
            Data d = Data.of(s);
            FileRec f = d.files.get(r.groupLong(2));
            Data.sendFile(r, f != null && f.chatId == r.groupLong(1) ? f : null, r.group(3));
        });

        // A page of the group's messages, newest first; seen=true marks them all seen by the user.
        s.route("GET", "/groups/(\\d+)/messages/([^/]+)", r -> {
            Data d = Data.of(s);
            d.purge();
            Group g = d.group(r.groupLong(1));
            String me = g == null ? null : Data.member(g, r.group(2));
            JsonArray arr = new JsonArray();
            if (me != null) {
                int page = r.query("page") == null ? 1 : Math.max(1, Integer.parseInt(r.query("page")));
                for (int i = g.msgs.size() - 1 - (page - 1) * Data.PAGE, n = 0; i >= 0 && n < Data.PAGE; i--, n++) {
                    GMsg m = g.msgs.get(i);
                    Store.User u = store.byUserName(m.sender);
                    arr.add(Data.o("Id", m.id, "UserId", u == null ? -1 : u.id, "ContactId", d.contactId(me, m.sender),
                            "GroupId", g.id, "SenderUserName", m.sender, "Content", m.content,
                            "RelatedFileId", m.file == null ? 0 : m.file.id, "RelatedFile", Data.fileJson(m.file),
                            "SecondsPassed", (Data.now() - m.sentAt) / 1000, "SecondsRemaining", Data.remaining(m.deleteAfter, m.sentAt)));
                }
                if ("true".equals(r.query("seen"))) for (GMsg m : g.msgs) m.seenBy.add(Data.lc(me));
            }
            r.json(200, Data.o("Messages", arr));
        });

        // Unread: the user's messages that some other member has not yet seen (the inbox asks it,
        // as for conversations, for a row whose last message is the user's own and unseen).
        s.route("GET", "/groups/(\\d+)/messages/([^/]+)/unread", r -> {
            Group g = Data.of(s).group(r.groupLong(1));
            String me = g == null ? null : Data.member(g, r.group(2));
            if (me == null) { r.json(200, Data.code(1)); return; }
            long n = g.msgs.stream().filter(m -> Data.same(m.sender, me)
                    && g.members.keySet().stream().anyMatch(x -> !m.seenBy.contains(Data.lc(x)))).count();
            r.json(200, Data.o("ResponseNumber", 0, "UnreadMessages", n));
        });

        // Its sender or the admin deletes a group message: 1 no group, 2 not a member, 3 no message, 4 not allowed.
        s.route("DELETE", "/groups/(\\d+)/messages/([^/]+)/(\\d+)", r -> {
            Data d = Data.of(s);
            Group g = d.group(r.groupLong(1));
            if (g == null) { r.json(200, Data.code(1)); return; }
            String me = Data.member(g, r.group(2));
            if (me == null) { r.json(200, Data.code(2)); return; }
            for (GMsg m : g.msgs) {
                if (m.id != r.groupLong(3)) continue;
                if (!Data.same(m.sender, me) && !Data.same(g.admin, me)) { r.json(200, Data.code(4)); return; }
                d.drop(m.file);
                g.msgs.remove(m);
                r.json(200, Data.code(0));
                return;
            }
            r.json(200, Data.code(3));
        });

        // The members (the asking one included): 1 no group, 2 not a member.
        s.route("GET", "/groups/(\\d+)/([^/]+)/participants", r -> {
            Data d = Data.of(s);
            Group g = d.group(r.groupLong(1));
            if (g == null) { r.json(200, Data.code(1)); return; }
            String me = Data.member(g, r.group(2));
            if (me == null) { r.json(200, Data.code(2)); return; }
            JsonArray arr = new JsonArray();
            g.members.forEach((name, addedBy) -> {
                Store.User u = store.byUserName(name);
                arr.add(Data.o("Id", u.id, "GroupId", g.id, "UserName", u.userName, "FirstName", u.firstName,
                        "LastName", u.lastName, "PhoneNumber", u.phone, "AddedBy", addedBy, "ContactId", d.contactId(me, name)));
            });
            r.json(200, Data.o("ResponseNumber", 0, "Participants", arr));
        });

        // List<AddParticipant>: any member adds; 1 no group or not a member, 2 nobody could be added.
        s.route("POST", "/groups/(\\d+)/participants/([^/]+)", r -> {
            Data d = Data.of(s);
            Group g = d.group(r.groupLong(1));
            String me = g == null ? null : Data.member(g, r.group(2));
            if (me == null) { r.json(200, Data.code(1)); return; }
            JsonArray failed = new JsonArray();
            int added = 0;
            JsonElement list = r.json();
            if (list.isJsonArray()) for (JsonElement e : list.getAsJsonArray()) {
                JsonObject p = e.getAsJsonObject();
                String name = Data.s(p, "UserName"), phone = Data.s(p, "PhoneNumber");
                Store.User u = !Data.blank(name) ? store.byUserName(name) : store.byPhone(phone);
                if (u == null || Data.member(g, u.userName) != null) {
                    failed.add(Data.o("UserName", Data.blank(name) ? phone : name));
                } else {
                    g.members.put(u.userName, me);
                    added++;
                }
            }
            r.json(200, Data.o("ResponseNumber", added == 0 ? 2 : 0, "FailedParticipants", failed));
        });

        // The admin removes a member (by user id): 1 not the admin, 2 only 3 members left, 3 no group,
        // 4 not a member, 5 the admin itself.
        s.route("DELETE", "/groups/(\\d+)/participants/(\\d+)/([^/]+)", r -> {
            Data d = Data.of(s);
            Group g = d.group(r.groupLong(1));
            if (g == null) { r.json(200, Data.code(3)); return; }
            if (!Data.same(g.admin, r.group(3))) { r.json(200, Data.code(1)); return; }
            if (g.members.size() <= 3) { r.json(200, Data.code(2)); return; }
            Store.User u = store.byId(r.groupLong(2));
            String m = u == null ? null : Data.member(g, u.userName);
            if (m == null) { r.json(200, Data.code(4)); return; }
            if (Data.same(m, g.admin)) { r.json(200, Data.code(5)); return; }
            g.members.remove(m);
            r.json(200, Data.code(0));
        });

        // Only the admin deletes the group (with its files): 1 not the admin, 3 no group, 4 not a member.
        s.route("DELETE", "/groups/(\\d+)/([^/]+)", r -> {
            Data d = Data.of(s);
            Group g = d.group(r.groupLong(1));
            if (g == null) { r.json(200, Data.code(3)); return; }
            String me = Data.member(g, r.group(2));
            if (me == null) { r.json(200, Data.code(4)); return; }
            if (!Data.same(g.admin, me)) { r.json(200, Data.code(1)); return; }
            for (GMsg m : g.msgs) d.drop(m.file);
            d.groups.remove(g);
            r.json(200, Data.code(0));
        });
    }
}
