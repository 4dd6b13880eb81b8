package stubs.backend;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * In-memory state of the backend stand-in (see BackendServer): the users, an id counter, the
 * server's RSA key pair, and one instance per class of any other route module's state ({@link #ext}).
 * Route handlers run serialised on this object.
 */
public class Store {
    /** Same transformation as the app's RsaUtils. */
    public static final String RSA = "RSA/ECB/PKCS1Padding";

    public static class User {
        public long id;
        public String userName, password; // password: SHA-1 hex as the app sends it
        public String firstName, lastName, email, phone;
        public int statusId = 1;
        public String statusName = "Available";
        public int privacyLevelId = 1;
        public String privacyLevelName = "Open";
        public int secretQuestionId;
        public String secretAnswer;
        public String securityToken; // issued by verifySecret, consumed by passwordReset
        public long planId = 1;
        public String planName = "Free";
        public double planPrice = 0;
        public String deviceOs, deviceId; // deviceId = push registration id
        public String publicKey; // the user's RSA public key, X.509 Base64
        public String bwPhoneNumber, bwSipUri, bwEndpointId; // Bandwidth (PSTN) identity, from PUT /users/{u}/bandwidth
        public String voipPassword;
        public Date joinDate = new Date();
        public boolean loggedIn;
        public byte[] picture, pictureThumb; // own profile picture and its preview
        public String pictureName, pictureType;
    }

    public final List<User> users = new ArrayList<>();
    public final KeyPair serverKeys;
    private long lastId;
    private final Map<Class<?>, Object> exts = new HashMap<>();

    public Store() {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            serverKeys = kpg.genKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new id, unique across everything this store hands out. */
    public long nextId() { return ++lastId; }

    /** The one instance of a route module's state class (made with its no-arg constructor). */
    public <T> T ext(Class<T> type) {
        try {
            Object o = exts.get(type);
            if (o == null) exts.put(type, o = type.getDeclaredConstructor().newInstance());
            return type.cast(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public User byUserName(String userName) {
        if (userName == null) return null;
        for (User u : users) if (u.userName.equalsIgnoreCase(userName)) return u;
        return null;
    }

    public User byId(long id) {
        for (User u : users) if (u.id == id) return u;
        return null;
    }

    /** Matches on the last 10 digits, so "+1 (555)-123-4567" and "5551234567" are the same. */
    public User byPhone(String phone) {
        String p = digits(phone);
        if (p.isEmpty()) return null;
        for (User u : users) if (!digits(u.phone).isEmpty() && digits(u.phone).equals(p)) return u;
        return null;
    }

    public static String digits(String phone) {
        String d = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        return d.length() > 10 ? d.substring(d.length() - 10) : d;
    }

    /** The server's public key as the app stores it: X.509, Base64. */
    public String serverPublicKey() {
        return Base64.getEncoder().encodeToString(serverKeys.getPublic().getEncoded());
    }

    /** Unwraps text the app wrapped with the server key (RsaUtils.encryptStringWithServerKey); null if it can't. */
    public String unwrap(String base64) {
        try {
            Cipher c = Cipher.getInstance(RSA);
            c.init(Cipher.DECRYPT_MODE, serverKeys.getPrivate());
            return new String(c.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** Wraps text with the user's public key, for RsaUtils.decryptString; null without a key. */
    public String wrapFor(User u, String plain) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getMimeDecoder().decode(u.publicKey)));
            Cipher c = Cipher.getInstance(RSA);
            c.init(Cipher.ENCRYPT_MODE, key);
            return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }
}
