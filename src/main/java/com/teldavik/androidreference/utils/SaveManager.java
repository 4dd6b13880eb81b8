/*
 * Stores one User as a JSON string under a single key in a private preferences file. Every getter
 * reads and parses that JSON again, so nothing is cached and a saveUser is seen by the next call.
 * Each getter returns null when no user, endpoint or credentials are stored.
 */
package com.teldavik.androidreference.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.teldavik.androidreference.data.User;

/**
 * Keeps the calling server's user (with its SIP credentials) in the app's preferences.
 */
public class SaveManager {
    /**
     * Name of the preferences file; changing it orphans a user saved under the old name.
     */
    private static final String PREFERENCES = "SaveManager";
    /**
     * The one key holding the whole user as JSON.
     */
    private static final String USER = "user";

    public static void saveUser(Context context, User user) {
        // commit writes to storage before returning, so a getUser right after reads the new value;
        // its boolean result is not checked.
        preferences(context).edit().putString(USER, new Gson().toJson(user)).commit();
    }

    /**
     * The saved user, or null if there is none.
     */
    public static User getUser(Context context) {
        String json = preferences(context).getString(USER, null);
        // A fresh Gson parse of the whole object on each call, including the nested endpoint and
        // credentials.
        return json == null ? null : new Gson().fromJson(json, User.class);
    }

    public static void removeUser(Context context) {
        // After this, getUser and every getter built on it return null.
        preferences(context).edit().remove(USER).commit();
    }

    public static String getUsername(Context context) {
        User user = getUser(context);
        return user == null ? null : user.getUserName();
    }

    public static String getNumber(Context context) {
        User user = getUser(context);
        return user == null ? null : user.getPhoneNumber();
    }

    public static String getRealm(Context context) {
        User.Credentials credentials = getCredentials(context);
        return credentials == null ? null : credentials.getRealm();
    }

    public static String getCredUsername(Context context) {
        User.Credentials credentials = getCredentials(context);
        return credentials == null ? null : credentials.getUserName();
    }

    public static String getPassword(Context context) {
        User.Credentials credentials = getCredentials(context);
        return credentials == null ? null : credentials.getPassword();
    }

    private static User.Credentials getCredentials(Context context) {
        User user = getUser(context);
        // The endpoint is checked first because a stored user may have none; a missing credentials
        // object also gives null.
        return user == null || user.getEndpoint() == null ? null : user.getEndpoint().getCredentials();
    }

    private static SharedPreferences preferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
