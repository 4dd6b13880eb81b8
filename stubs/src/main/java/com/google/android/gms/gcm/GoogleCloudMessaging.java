// Stand-in for Google Cloud Messaging (Google Play services, not available here). There is no
// push channel: register() returns a registration id for this app and sender without any
// network, and a run or test delivers a push as the intent Google's service would, i.e. action
// "com.google.android.c2dm.intent.RECEIVE" with the message data as string extras and, for
// anything but a plain message, a "message_type" extra (MESSAGE_TYPE_* below).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** The registration id of this app for the sender; the same for every call with that sender. */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0)
            throw new IllegalArgumentException("No senderIds");
        String key = context.getPackageName() + ":" + String.join(",", senderIds);
        return "APA91" + UUID.nameUUIDFromBytes(key.getBytes("UTF-8")).toString().replace("-", "");
    }

    /** The message type of a delivered push intent, or null if the intent is not one. */
    public String getMessageType(Intent intent) {
        if (intent == null || !RECEIVE.equals(intent.getAction()))
            return null;
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
