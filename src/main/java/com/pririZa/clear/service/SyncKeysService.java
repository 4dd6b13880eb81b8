package com.pririZa.clear.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.pririZa.clear.Constants;
import com.pririZa.clear.HelperClasses.SecurityHelper;
import com.pririZa.clear.database.entity.SecurityKey;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;
import net.galvilin.clear.AndroidRestClient.ClearRestAPI;
import net.galvilin.clear.AndroidRestClient.Models.SyncKeysResponse;

/**
 * Fetches the keys of every chat this user is in. The server sends each chat key encrypted with
 * the user's RSA public key; it is decrypted with the private key and stored, replacing the key
 * already held for that chat.
 */
public class SyncKeysService extends IntentService {
    private static final String TAG = "SyncKeysService";

    public SyncKeysService() {
        super("SyncKeysService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SecurityHelper.context = getApplicationContext();
        syncKeys(getSharedPreferences(Constants.General.USER_DATA, MODE_PRIVATE).getString("username", ""));
    }

    /** Fetches the user's chat keys and stores those that unwrap with this device's private key. */
    public static void syncKeys(String username) {
        ClearHttpResponse response = new ClearRestAPI().get("/keys/" + username, null, SyncKeysResponse.class);
        if (response.getErrorCode() != 0 || response.getResponseCode() != 200) {
            Log.e(TAG, "Key sync failed: " + response.getResponseCode() + " " + response.getErrorCode());
            return;
        }
        SyncKeysResponse keys = (SyncKeysResponse) response.getContent();
        if (keys == null || keys.getUserSecurityKeys() == null) {
            return;
        }
        for (SecurityKey securityKey : keys.getUserSecurityKeys()) {
            securityKey.setKey(SecurityHelper.decryptWithUserPrivateKey(securityKey.getKey()));
            if (securityKey.getKey() == null || securityKey.getKey().isEmpty()) {
                continue; // not wrapped for this device's key pair: the key held stays
            }
            SecurityHelper.saveConversationSecurityKey(securityKey);
            SecurityHelper.saveGroupSecurityKey(securityKey);
        }
    }
}
