/*
 * Registers a new user on the calling server over HTTP and turns the JSON answer into a User;
 * every failure, whether a status outside 2xx or an exception, is logged and ends in a null
 * result.
 */
package com.teldavik.androidreference.data;

import android.app.Activity;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pririZa.clear.Constants;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ClientApi {

    /**
     * Creates the user on the calling server (POST {BW_API_BASE}users with
     * {"userName": ..., "password": ...}) and returns the user it answers with, or null if the
     * request fails. Blocking: call it off the main thread.
     */
    public static User createBWUser(Activity activity, String username, String password) {
        try {
            // The base is joined to "users" as plain text, so it must end with a slash for the
            // path to come out right.
            HttpURLConnection conn = (HttpURLConnection) new URL(Constants.BW_API_BASE + "users").openConnection();
            conn.setRequestMethod("POST");
            // Without this flag getOutputStream below throws instead of opening the request body.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            JsonObject body = new JsonObject();
            body.addProperty("userName", username);
            body.addProperty("password", password);
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            // Integer division keeps only the status class: 201 gives 2 and goes on, 409 gives 4
            // and returns null.
            if (code / 100 != 2) {
                Log.e("ClientApi", "Creating the user failed: HTTP " + code);
                return null;
            }
            Reader in = new InputStreamReader(conn.getInputStream(), "UTF-8");
            // Gson fills User by field name (userName, phoneNumber, endpoint) and skips fields
            // User does not declare.
            User user = new Gson().fromJson(in, User.class);
            in.close();
            return user;
        } catch (Exception e) {
            Log.e("ClientApi", "Error creating the user", e);
            return null;
        }
    }
}
