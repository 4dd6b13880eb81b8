package stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Account routes of the backend stand-in (see BackendServer): registration, login and logout,
 * secret questions and password reset, the user's own data, status, privacy level, password,
 * profile picture, keys and Bandwidth identity, user lookups, and the connectivity check.
 * Bodies and answers use the field names of the app's models.
 */
public class AccountRoutes {
    static final String[] QUESTIONS = {"What was the name of your first pet?", "In what city were you born?",
            "What is your mother's maiden name?", "What was the name of your first school?"};
    static final String[] PRIVACY_LEVELS = {"Open", "Standard", "Private"};
    static final String[] STATUSES = {"Available", "Away", "Busy"};

    static void register(BackendServer s) {
        Store st = s.store;

        // InternetStatusService's check: 204 with an empty body
        s.route("GET", "/generate_204", r -> {
            r.exchange.getResponseHeaders().set("Content-Length", "0");
            r.noContent();
        });

        s.route("GET", "/secretquestions", r -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (int i = 0; i < QUESTIONS.length; i++) list.add(map("Id", i + 1, "Text", QUESTIONS[i]));
            r.json(200, list);
        });

        s.route("GET", "/privacylevels", r -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (int i = 0; i < PRIVACY_LEVELS.length; i++) list.add(map("Id", i + 1, "Name", PRIVACY_LEVELS[i]));
            r.json(200, list);
        });

        s.route("GET", "/users/check/([^/]+)", r ->
                r.json(200, map("ResponseNumber", 0, "Exist", st.byUserName(r.group(1)) != null)));

        s.route("GET", "/users/serverPublicKey", r -> r.json(200, st.serverPublicKey()));

        // The user name of a user id, as plain text (used for incoming VoIP calls)
        s.route("GET", "/users/id/(\\d+)", r -> {
            Store.User u = st.byId(r.groupLong(1));
            if (u == null) r.status(404); else r.text(200, u.userName);
        });

        s.route("POST", "/users", r -> {
            JsonObject b = r.json().getAsJsonObject();
            String userName = str(b, "UserName"), password = str(b, "Password"), os = str(b, "DeviceOs");
            int code = 0;
            if (userName == null || userName.contains(" ")) code = 1;
            else if (userName.length() <= 3) code = 2;
            else if (password == null || password.contains(" ")) code = 3;
            else if (password.length() <= 5) code = 4;
            else if (os == null || os.isEmpty()) code = 6;
            else if (!os.equals("android") && !os.equals("ios")) code = 7;
            else if (str(b, "DeviceId") == null || str(b, "DeviceId").isEmpty()) code = 8;
            else if (st.byUserName(userName) != null) code = 9;
            if (code != 0) {
                r.json(200, map("ResponseNumber", code));
                return;
            }
            Store.User u = new Store.User();
            u.id = st.nextId();
            u.userName = userName;
            u.password = password;
            u.firstName = str(b, "FirstName");
            u.lastName = str(b, "LastName");
            u.email = str(b, "Email");
            u.phone = str(b, "Phone");
            u.secretQuestionId = b.has("SecretQuestionId") ? b.get("SecretQuestionId").getAsInt() : 0;
            u.secretAnswer = str(b, "SecretQuestionText");
            u.deviceOs = os;
            u.deviceId = str(b, "DeviceId");
            u.voipPassword = String.valueOf(u.id); // the SIP client registers with the user id as user and password
            u.loggedIn = true;
            st.users.add(u);
            r.json(200, map("ResponseNumber", 0, "userData", clientData(u)));
        });

        s.route("POST", "/users/login", r -> {
            JsonObject b = r.json().getAsJsonObject();
            Store.User u = st.byUserName(str(b, "UserName"));
            if (u == null || !u.password.equals(str(b, "Password"))) {
                r.json(200, map("Id", -1));
                return;
            }
            u.deviceOs = str(b, "DeviceOs");
            if (str(b, "DeviceId") != null && !str(b, "DeviceId").isEmpty()) u.deviceId = str(b, "DeviceId");
            u.loggedIn = true;
            r.json(200, clientData(u));
        });

        s.route("POST", "/users/logout", r -> {
            Store.User u = st.byUserName(str(r.json().getAsJsonObject(), "UserName"));
            if (u == null) {
                r.status(404);
                return;
            }
            u.loggedIn = false;
            u.deviceId = null; // no more pushes to that device
            r.json(200, clientData(u));
        });

        s.route("POST", "/users/([^/]+)/verifySecret", r -> {
            Store.User u = st.byUserName(r.group(1));
            JsonObject b = r.json().getAsJsonObject();
            String answer = str(b, "SecretQuestionText");
            int questionId = b.has("SecretQuestionId") ? b.get("SecretQuestionId").getAsInt() : 0;
            if (u == null || u.secretAnswer == null || answer == null || questionId != u.secretQuestionId
                    || !u.secretAnswer.trim().equalsIgnoreCase(answer.trim())) {
                r.json(200, map("ResponseNumber", 1));
                return;
            }
            u.securityToken = UUID.randomUUID().toString();
            r.json(200, map("ResponseNumber", 0, "SecurityToken", u.securityToken));
        });

        s.route("POST", "/users/([^/]+)/passwordReset", r -> {
            Store.User u = st.byUserName(r.group(1));
            JsonObject b = r.json().getAsJsonObject();
            String newPassword = str(b, "NewPassword");
            if (u == null) {
                r.json(404, map("ResponseNumber", 1));
            } else if (u.securityToken == null || !u.securityToken.equals(str(b, "SecurityToken"))
                    || newPassword == null || newPassword.isEmpty()) {
                r.json(403, map("ResponseNumber", 2));
            } else {
                u.password = newPassword;
                u.securityToken = null;
                r.json(200, map("ResponseNumber", 0));
            }
        });

        s.route("PUT", "/users/([^/]+)/changepassword", r -> {
            Store.User u = st.byUserName(r.group(1));
            JsonObject b = r.json().getAsJsonObject();
            String newPassword = str(b, "NewPassword");
            int code = 0;
            if (u == null) code = 1;
            else if (!u.password.equals(str(b, "OldPassword"))) code = 2;
            else if (newPassword == null || newPassword.isEmpty() || newPassword.contains(" ")) code = 3;
            else u.password = newPassword;
            r.json(200, map("ResponseNumber", code));
        });

        // Partial update: only the fields present in the body change (status, privacy level, names, email, phone)
        s.route("PUT", "/users/([^/]+)", r -> {
            Store.User u = st.byUserName(r.group(1));
            if (u == null) {
                r.json(200, map("ResponseNumber", 1));
                return;
            }
            JsonObject b = r.json().getAsJsonObject();
            int statusId = b.has("StatusId") ? b.get("StatusId").getAsInt() : 0;
            int privacyId = b.has("PrivacyLevelId") ? b.get("PrivacyLevelId").getAsInt() : 0;
            if (b.has("StatusId") && (statusId < 1 || statusId > STATUSES.length)) {
                r.json(200, map("ResponseNumber", 2));
                return;
            }
            if (privacyId < 0 || privacyId > PRIVACY_LEVELS.length) {
                r.json(200, map("ResponseNumber", 3));
                return;
            }
            if (statusId > 0) {
                u.statusId = statusId;
                u.statusName = STATUSES[statusId - 1];
            }
            if (privacyId > 0) {
                u.privacyLevelId = privacyId;
                u.privacyLevelName = PRIVACY_LEVELS[privacyId - 1];
            }
            if (str(b, "FirstName") != null) u.firstName = str(b, "FirstName");
            if (str(b, "LastName") != null) u.lastName = str(b, "LastName");
            if (str(b, "Email") != null) u.email = str(b, "Email");
            if (str(b, "Phone") != null) u.phone = str(b, "Phone");
            r.json(200, map("ResponseNumber", 0, "Type", "UPDATE", "userClientData", clientData(u)));
        });

        s.route("POST", "/users/([^/]+)/picture", r -> {
            Store.User u = st.byUserName(r.group(1));
            BackendServer.Part file = r.part("file"), thumb = r.part("thumbnail");
            int code = 0;
            if (u == null) code = 1;
            else if (file == null || file.bytes.length == 0) code = 2;
            else if (file.filename == null || file.filename.isEmpty()) code = 3;
            else if (!file.filename.contains(".")) code = 4;
            else if (file.contentType == null || !file.contentType.startsWith("image/")) code = 5;
            else if (thumb == null || thumb.filename == null || thumb.filename.isEmpty()) code = 6;
            else if (!thumb.filename.contains(".")) code = 7;
            else if (thumb.contentType == null || !thumb.contentType.startsWith("image/")) code = 8;
            if (code == 0) {
                u.picture = file.bytes;
                u.pictureName = file.filename;
                u.pictureType = file.contentType;
                u.pictureThumb = thumb.bytes;
            }
            r.json(200, map("ResponseNumber", code, "Type", "PROFILE"));
        });

        s.route("GET", "/users/([^/]+)/picture/(download|preview)", r -> {
            Store.User u = st.byUserName(r.group(1));
            byte[] b = u == null ? null : r.group(2).equals("download") ? u.picture : u.pictureThumb;
            if (b == null) r.status(404);
            else r.bytes(200, b, r.group(2).equals("download") ? u.pictureType : "image/jpeg");
        });

        // The user id of a user name, as plain text
        s.route("GET", "/users/([^/]+)/id", r -> {
            Store.User u = st.byUserName(r.group(1));
            if (u == null) r.status(404); else r.text(200, String.valueOf(u.id));
        });

        s.route("PUT", "/users/([^/]+)/publicKey", r -> {
            Store.User u = st.byUserName(r.group(1));
            JsonElement key = r.json();
            if (u == null || !key.isJsonPrimitive()) {
                r.json(200, map("ResponseNumber", 1));
                return;
            }
            u.publicKey = key.getAsString();
            r.json(200, map("ResponseNumber", 0));
        });

        s.route("PUT", "/users/([^/]+)/bandwidth", r -> {
            Store.User u = st.byUserName(r.group(1));
            if (u == null) {
                r.json(200, map("ResponseNumber", 1));
                return;
            }
            JsonObject b = r.json().getAsJsonObject();
            u.bwPhoneNumber = str(b, "PhoneNumber");
            u.bwEndpointId = str(b, "EndpointId");
            u.bwSipUri = str(b, "sipUri");
            r.json(200, map("ResponseNumber", 0));
        });
    }

    /** The user's own data as the app's UserClientData. */
    static Map<String, Object> clientData(Store.User u) {
        return map("Id", u.id, "UserName", u.userName, "FirstName", u.firstName, "LastName", u.lastName,
                "Email", u.email, "Phone", u.phone, "JoinDate", u.joinDate,
                "PrivacyLevelId", u.privacyLevelId, "PrivacyLevelName", u.privacyLevelName,
                "StatusId", u.statusId, "StatusName", u.statusName,
                "PlanId", u.planId, "PlanName", u.planName, "PlanPrice", u.planPrice, "VoipPassword", u.voipPassword);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
