/*
 * Resolves text typed in the dialer to a user id over REST in the background and starts a VoIP
 * call, attaching the local contact id when a loaded contact has that user id.
 */
package com.pririZa.clear.activities;

import android.os.AsyncTask;

import com.pririZa.clear.uUtilities.uCallUtilities;
import com.pririZa.clear.uUtilities.uUtilities;

import net.galvilin.clear.AndroidRestClient.ClearRestAPI;
import net.galvilin.clear.AndroidRestClient.Models.Contact;

import java.util.ArrayList;

class GetUserIdAndMakeVoipCall extends AsyncTask<String, Void, Void> {

    final DialerActivity activity;

    GetUserIdAndMakeVoipCall(DialerActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(String... params) {
        // The typed text goes into the URL path unchanged.
        String id = uUtilities.rawGet(ClearRestAPI.APIBaseUrl + "/users/" + params[0] + "/id");
        if (id == null || !id.matches("\\d+")) return null; // no such user: no call
        // Reads DialerActivity's static contact list, treating null as empty; the call starts on
        // this background thread.
        for (Contact contact : DialerActivity.ListOfContacts != null ? DialerActivity.ListOfContacts : new ArrayList<Contact>()) {
            if (contact.getUserId() == Long.parseLong(id)) {
                uCallUtilities.makeVoipCall(String.valueOf(contact.getId()), id, params[0], DialerActivity.context, DialerActivity.thisActivity);
                return null;
            }
        }
        // no matching contact: call the user without a contact id
        uCallUtilities.makeVoipCall(null, id, params[0], DialerActivity.context, DialerActivity.thisActivity);
        return null;
    }
}
