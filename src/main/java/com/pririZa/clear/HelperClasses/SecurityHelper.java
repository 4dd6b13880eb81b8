/*
 * Static helpers for the app's encryption. RSA work with the user's key pair and the server's
 * public key goes through RsaUtils, while each chat has an AES key stored as a SecurityKey row
 * matched by chat id and chat type. Encrypting or decrypting a chat message looks the row up by
 * type, builds an AES key from its string and applies it. Any failure is logged, a key sync
 * service is started and an empty string is returned. The static context must be set before
 * initKeys or any RSA helper runs, since each passes it on or reads it.
 */
package com.pririZa.clear.HelperClasses;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pririZa.clear.database.entity.SecurityKey;
import com.pririZa.clear.encryption.AesUtils;
import com.pririZa.clear.encryption.RsaUtils;
import com.pririZa.clear.service.SyncKeysService;
import com.pririZa.clear.uUtilities.uAsyncTasks;
import com.google.common.hash.Hashing;

import java.nio.charset.Charset;
import java.util.List;

public class SecurityHelper {
    /**
     * Shared by every method. refreshKeys skips starting the service while it is null, but the RSA
     * helpers hand it to RsaUtils as is.
     */
    public static Context context;
    private static String TAG = "SecurityHelper";

    /**
     * Incoming chat types are compared ignoring case, but rows are always queried with these exact
     * strings.
     */
    public static String CHAT_TYPE_CONVERSATION = "conversation";
    public static String CHAT_TYPE_GROUP = "group_chat";

    public static String encryptWithServerKey(String plainText) {
        RsaUtils rsaUtils = new RsaUtils(context);
        return rsaUtils.encryptStringWithServerKey(plainText);
    }

    public static String decryptWithUserPrivateKey(String encryptedText) {
        RsaUtils rsaUtils = new RsaUtils(context);
        return rsaUtils.decryptString(encryptedText);
    }

    /**
     * Upsert for conversation keys. A key of another type is ignored; if a row already exists for
     * the chat id, only its key is replaced; otherwise the given object is saved as a new row.
     */
    public static void saveConversationSecurityKey(SecurityKey securityKey){
        if (!securityKey.getChatType().equalsIgnoreCase(CHAT_TYPE_CONVERSATION)) {
            return;
        }
        SecurityKey existingKey = findSecurityKeyByConversationId(securityKey.getChatId());
        if (existingKey == null) {
            securityKey.save();
        } else {
            existingKey.setKey(securityKey.getKey());
            existingKey.save();
        }
    }

    /**
     * Saves a new row directly, without the lookup the SecurityKey overload does, so each call
     * adds a row. findSecurityKeyByConversationId then returns the first row the query yields.
     */
    public static void saveConversationSecurityKey(long convId, String securityKey){
        SecurityKey secKey = new SecurityKey();
        secKey.setKey(securityKey);
        secKey.setChatId(convId);
        secKey.setChatType(CHAT_TYPE_CONVERSATION);
        secKey.save();
    }

    /**
     * The same upsert as for conversations, limited to group keys.
     */
    public static void saveGroupSecurityKey(SecurityKey securityKey){
        if (!securityKey.getChatType().equalsIgnoreCase(CHAT_TYPE_GROUP)) {
            return;
        }
        SecurityKey existingKey = findSecurityKeyByGroupId(securityKey.getChatId());
        if (existingKey == null) {
            securityKey.save();
        } else {
            existingKey.setKey(securityKey.getKey());
            existingKey.save();
        }
    }

    /**
     * Saves the key a group was created with, through the upsert above: one row per group.
     */
    public static void saveGroupSecurityKey(long groupId, String securityKey){
        SecurityKey secKey = new SecurityKey();
        secKey.setKey(securityKey);
        secKey.setChatId(groupId);
        secKey.setChatType(CHAT_TYPE_GROUP);
        saveGroupSecurityKey(secKey);
    }

    public static SecurityKey findSecurityKeyByGroupId(long groupId) {
        // The chat id is passed as text by concatenation, so 42 becomes "42". A null or empty
        // result gives null; otherwise the first row is returned.
        List<SecurityKey> list = SecurityKey.find(SecurityKey.class,
                        "chat_id = ? and chat_type = ? ", groupId + "", CHAT_TYPE_GROUP);
        if (list == null || list.size() == 0) {
            return null;
        }
        return list.get(0);
    }

    public static SecurityKey findSecurityKeyByConversationId(long convId) {
        List<SecurityKey> list = SecurityKey.find(SecurityKey.class,
                "chat_id = ? and chat_type = ? ", convId + "", CHAT_TYPE_CONVERSATION);
        if (list == null || list.size() == 0) {
            return null;
        }
        return list.get(0);
    }

    private static String encryptMessageWithKey(String keyString, String plainText) {
        // AesKey is an inner class, so an AesUtils instance is built only to construct the key
        // from the stored string.
        AesUtils.AesKey aesKey = new AesUtils().new AesKey(keyString);
        return aesKey.encrypt(plainText);
    }

    /**
     * Any exception inside the try yields "" and a key sync, including the null key when no row
     * exists or chatType matches neither constant. For example, "group_chat" with no row for
     * chatId 7 leaves securityKey null, getKey throws, and the method returns "".
     */
    public static String encryptMessageWithChatId(String chatType, long chatId, String plainText) {
        String encryptedMessage = "";
        try {
            SecurityKey securityKey = null;
            if (chatType.equalsIgnoreCase(CHAT_TYPE_CONVERSATION)) {
                securityKey = findSecurityKeyByConversationId(chatId);
            } else if (chatType.equalsIgnoreCase(CHAT_TYPE_GROUP)) {
                securityKey = findSecurityKeyByGroupId(chatId);
            }
            encryptedMessage = encryptMessageWithKey(securityKey.getKey(), plainText);
        }catch (Exception ex) {
            Log.e(TAG, "Error decrypting message " + ex.getMessage() + " " + chatType + " " + chatId, ex);
            refreshKeys();
        }
        return encryptedMessage;
    }

    private static String decryptMessageWithKey(String keyString, String encryptedText) {
        AesUtils.AesKey aesKey = new AesUtils().new AesKey(keyString);
        return aesKey.decrypt(encryptedText);
    }

    /**
     * Mirrors encryptMessageWithChatId with decryption: the same lookup by type, and the same
     * empty result and key sync on any failure.
     */
    public static String decryptMessageWithChatId(String chatType, long chatId, String encryptedText) {
        String decryptedMessage = "";
        try {
            SecurityKey securityKey = null;
            if (chatType.equalsIgnoreCase(CHAT_TYPE_CONVERSATION)) {
                securityKey = findSecurityKeyByConversationId(chatId);
            } else if (chatType.equalsIgnoreCase(CHAT_TYPE_GROUP)) {
                securityKey = findSecurityKeyByGroupId(chatId);
            }
            decryptedMessage = decryptMessageWithKey(securityKey.getKey(), encryptedText);
        }catch (Exception ex) {
            Log.e(TAG, "Error decrypting message " + ex.getMessage() + " " + chatType + " " + chatId, ex);
            refreshKeys();
        }
        return decryptedMessage;
    }

    /**
     * Starts the key sync service. It does nothing while context is null, so a failure before
     * context is set is only logged.
     */
    public static void refreshKeys(){
        if (context != null) {
            Intent intent = new Intent(context, SyncKeysService.class);
            context.startService(intent);
        }
    }

    /**
     * Returns a fresh AES key as a String, the type that setKey and the AesKey constructor above
     * take.
     */
    public static String generateAesKeyString() {
        AesUtils aesUtils = new AesUtils();
        AesUtils.AesKey aesKey = aesUtils.generateAesKey();
        return aesKey.getAesKeyString();
    }

    /**
     * Runs three checks in order. It creates the RSA key pair if missing, sends the public key
     * with the stored username (empty if none) unless it is already flagged as sent, and fetches
     * the server key if none is saved. Both network steps are AsyncTasks, so this returns before
     * they finish and the server key can still be null right after.
     */
    public static void initKeys(){
        RsaUtils rsaUtils = new RsaUtils(context);
        if (!rsaUtils.keyPairExists()) {
            rsaUtils.init();
        }

        if (!rsaUtils.checkIfPublicKeySentToServer()) {
            String username = context.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).getString("username", "");
            uAsyncTasks.SendRsaPublicKeyToServerTask sendKeyTask = new uAsyncTasks.SendRsaPublicKeyToServerTask(context);
            sendKeyTask.execute(username, rsaUtils.getPublicKey());
        }

        if (rsaUtils.getServerPublicKey() == null) {
            uAsyncTasks.GetServerPublicKeyTask getKeyTask = new uAsyncTasks.GetServerPublicKeyTask(context);
            getKeyTask.execute();
        } else {
            Log.d(TAG, "Server key = " + rsaUtils.getServerPublicKey());
        }
    }

    public static void saveServerPublicKey(String serverKey) {
        RsaUtils rsaUtils = new RsaUtils(context);
        rsaUtils.saveServerPublicKey(serverKey);
    }

    /**
     * Encrypts a fixed string with the server key and only logs the result.
     */
    public static void test() {
        String plainText = "This is a test message 2 ";
        String encryptedText = encryptWithServerKey(plainText);
        Log.d(TAG, " encry = " + encryptedText);
    }

    public static void setPublickKeySentToServerFlag(boolean flag) {
        RsaUtils rsaUtils = new RsaUtils(context);
        rsaUtils.savePublicKeySentFlag(flag);
    }

    /**
     * Returns the SHA-1 of the input, encoded with the platform default charset, as a 40-character
     * lowercase hex string. The same text can hash differently on devices whose default charsets
     * differ.
     */
    public static String hash(String input) {
        return Hashing.sha1()
                .hashString(input, Charset.defaultCharset())
                .toString();
    }
}
