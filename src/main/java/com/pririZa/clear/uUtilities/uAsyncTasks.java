package com.pririZa.clear.uUtilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.pririZa.clear.Constants;
import com.pririZa.clear.activities.ContactsActivity;
import com.pririZa.clear.activities.DialerActivity;
import com.pririZa.clear.encryption.RsaUtils;
import com.teldavik.androidreference.data.User;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;
import net.galvilin.clear.AndroidRestClient.ClearHttpResponseList;
import net.galvilin.clear.AndroidRestClient.ClearRestAPI;
import net.galvilin.clear.AndroidRestClient.Models.Contact;
import net.galvilin.clear.AndroidRestClient.Models.ContactThumbnail;
import net.galvilin.clear.AndroidRestClient.Models.UpdateUserBandwidthDataResponse;
import net.galvilin.clear.AndroidRestClient.Models.UserBandwidthData;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * Background jobs started from several screens. Each runs its REST call in doInBackground and
 * touches the shared caches in uUtilities only on the UI thread.
 */
public class uAsyncTasks {
    private static String TAG = "uAsyncTasks";

    private static Bitmap decode(byte[] bytes) {
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static boolean ok(ClearHttpResponse response) {
        return response.getErrorCode() == 0 && response.getResponseCode() == 200;
    }

    /**
     * Loads the user's contacts and their preview pictures into uUtilities (a contact without a
     * picture gets an entry with a null bitmap), then refreshes the contact lists if they are open.
     */
    public static class GetListOfContacts extends AsyncTask<Void, Void, List<Contact>> {
        private final HashMap<Long, ContactThumbnail> thumbnails = new HashMap<>();

        @Override
        protected List<Contact> doInBackground(Void... params) {
            ClearRestAPI api = new ClearRestAPI();
            String user = uUtilities.getUsername();
            ClearHttpResponseList response = api.getList("/users/" + user + "/contacts", null,
                    new TypeToken<List<Contact>>() {}.getType());
            if (response.getErrorCode() != 0 || response.getResponseCode() != 200) {
                Log.e(TAG, "Contacts not loaded: " + response.getErrorCode() + " " + response.getResponseCode());
                return null;
            }
            List<Contact> contacts = (List<Contact>) response.getContent();
            for (Contact contact : contacts) {
                ContactThumbnail thumbnail = new ContactThumbnail();
                thumbnail.setContactId(contact.getId());
                try {
                    thumbnail.setThumbnail(decode(api.downloadFile("/users/" + user + "/contacts/" + contact.getId() + "/picture/preview", null, null)));
                } catch (IOException e) {
                    Log.e(TAG, "No picture for contact " + contact.getId(), e);
                }
                thumbnails.put(contact.getId(), thumbnail);
            }
            return contacts;
        }

        @Override
        protected void onPostExecute(List<Contact> contacts) {
            if (contacts == null) {
                return;
            }
            uUtilities.getContactThumbnails().putAll(thumbnails);
            uUtilities.setContactList(contacts);
            // Each throws when its screen has not been created yet; there is nothing to refresh then.
            try {
                ContactsActivity.getContacts();
            } catch (Exception e) {
                Log.d(TAG, "Contacts screen not open");
            }
            try {
                DialerActivity.getContacts();
            } catch (Exception e) {
                Log.d(TAG, "Dialer screen not open");
            }
        }
    }

    /**
     * After a "profilepicturechanged" push: fetches that user's new preview picture and puts it
     * wherever the user is shown (own picture, contact thumbnails, inbox thumbnails).
     */
    public static class GetProfilePicture extends AsyncTask<String, Void, Bitmap> {
        private String userName;

        @Override
        protected Bitmap doInBackground(String... params) {
            userName = params[0];
            try {
                return decode(new ClearRestAPI().downloadFile("/users/" + userName + "/picture/preview", null, null));
            } catch (IOException e) {
                Log.e(TAG, "No picture for " + userName, e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap picture) {
            if (userName == null) {
                return;
            }
            if (userName.equals(uUtilities.getUsername())) {
                uUtilities.setMyProfilePicture(picture);
            }
            if (uUtilities.getContactList() != null) {
                for (Contact contact : uUtilities.getContactList()) {
                    if (userName.equals(contact.getContactUserName())) {
                        ContactThumbnail thumbnail = new ContactThumbnail();
                        thumbnail.setContactId(contact.getId());
                        thumbnail.setThumbnail(picture);
                        uUtilities.addContactThumbnail(contact.getId(), thumbnail);
                    }
                }
            }
            ContactThumbnail inboxThumbnail = uUtilities.getInboxThumbnails().get(userName);
            if (inboxThumbnail != null) {
                inboxThumbnail.setThumbnail(picture);
            }
        }
    }

    /**
     * Tells the server the Bandwidth (PSTN) identity of the BW user set in uCallUtilities: its
     * phone number and SIP URI (the BW user carries no endpoint id).
     */
    public static class UpdateUserBandwidthInfo extends AsyncTask<String, Void, ClearHttpResponse> {
        @Override
        protected ClearHttpResponse doInBackground(String... params) {
            User bwUser = uCallUtilities.getBwUser();
            User.Credentials credentials = bwUser.getEndpoint().getCredentials();
            UserBandwidthData data = new UserBandwidthData();
            data.setPhoneNumber(bwUser.getPhoneNumber());
            data.setSipUri("sip:" + credentials.getUserName() + "@" + credentials.getRealm());
            return new ClearRestAPI().put("/users/" + uUtilities.getUsername() + "/bandwidth", data, null,
                    UpdateUserBandwidthDataResponse.class);
        }

        @Override
        protected void onPostExecute(ClearHttpResponse response) {
            if (!ok(response) || ((UpdateUserBandwidthDataResponse) response.getContent()).getErrorCode() != 0) {
                Log.e(TAG, "Bandwidth info not updated: " + response.getErrorCode() + " " + response.getResponseCode());
            }
        }
    }

    /**
     * Asks the server to push a wake-up to the callee, so its app is up to take the VoIP call
     * that follows.
     */
    public static class WakeupNotificationTask extends AsyncTask<String, Void, ClearHttpResponse> {
        private final Context context;

        public WakeupNotificationTask(Context context) {
            this.context = context;
        }

        @Override
        protected ClearHttpResponse doInBackground(String... params) {
            String me = context.getSharedPreferences(Constants.General.USER_DATA, Context.MODE_PRIVATE).getString("username", "");
            return new ClearRestAPI().post("/users/" + me + "/wakeup/" + params[0], null, null,
                    ClearHttpResponse.class);
        }

        @Override
        protected void onPostExecute(ClearHttpResponse response) {
            if (!ok(response)) {
                Log.e(TAG, "Wake-up not sent: " + response.getErrorCode() + " " + response.getResponseCode());
            }
        }
    }

    /** Registers this user's account with the app's own SIP server (the VoIP phone InboxActivity made). */
    public static class registerForVoip extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if (uCallUtilities.getVoipPhone() != null) {
                uCallUtilities.initVoipService(uUtilities.getUserId(), uUtilities.getUsername(), uUtilities.getSipPassword());
            }
            return null;
        }
    }

    /** Fetches the server's RSA public key (Base64) and keeps it where RsaUtils reads it. */
    public static class GetServerPublicKeyTask extends AsyncTask<Void, Void, ClearHttpResponse> {
        private final Context context;

        public GetServerPublicKeyTask(Context context) {
            this.context = context;
        }

        @Override
        protected ClearHttpResponse doInBackground(Void... params) {
            return new ClearRestAPI().get("/users/serverPublicKey", null, String.class);
        }

        @Override
        protected void onPostExecute(ClearHttpResponse response) {
            if (ok(response) && response.getContent() != null) {
                new RsaUtils(context).saveServerPublicKey((String) response.getContent());
            } else {
                Log.e(TAG, "Server key not received: " + response.getErrorCode() + " " + response.getResponseCode());
            }
        }
    }

    /**
     * Sends the user's RSA public key (params: username, Base64 key) and records that it was sent,
     * so SecurityHelper.initKeys does not send it again.
     */
    public static class SendRsaPublicKeyToServerTask extends AsyncTask<String, Void, ClearHttpResponse> {
        private final Context context;

        public SendRsaPublicKeyToServerTask(Context context) {
            this.context = context;
        }

        @Override
        protected ClearHttpResponse doInBackground(String... params) {
            return new ClearRestAPI().put("/users/" + params[0] + "/publicKey", params[1], null,
                    ClearHttpResponse.class);
        }

        @Override
        protected void onPostExecute(ClearHttpResponse response) {
            if (ok(response) && ((ClearHttpResponse) response.getContent()).getErrorCode() == 0) {
                new RsaUtils(context).savePublicKeySentFlag(true);
            } else {
                Log.e(TAG, "Public key not sent: " + response.getErrorCode() + " " + response.getResponseCode());
            }
        }
    }
}
