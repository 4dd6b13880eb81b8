/*
 * Collects the app's shared constants as static fields of nested classes, which callers read as
 * Constants.Group.NAME. The groups are server base addresses, integer result codes for each
 * operation, lowercase string tags for call statuses and push events, and integer kinds for media,
 * inbox entries and chat items. Nothing here holds state or runs logic. Each value only matters
 * where other code compares it with incoming data, so changing a literal changes what that data
 * must contain.
 */
package com.pririZa.clear;

public class Constants {

    public static final String HELP_URL = "http://app-site.example/faq-2/";
    public static final String INVITE_URL = "http://app-site.example/invite/";

    /**
     * BW_API_BASE ends with a slash and REST_API_BASE does not, so code that appends a path must
     * add the separator itself for one but not the other.
     */
    public static final String BW_API_BASE = "http://backend.example:8080/clear-server-bw/";

    public static final String REST_API_BASE = "http://backend.example:8080/Clear.RestAPI/webapi";
    public static final String HOST_NAME_BASE = "http://backend.example";
    public static final String HTTP_API_BASE = "http://backend.example:8080";

    public static final String ACRA_BASE = "http://backend.example:5984";

     /**
      * Three registration phases in order; a switch over this enum has to handle all three values.
      */
     public enum RegistrationState { NOT_REGISTERED, REGISTERING, REGISTERED }


    /**
     * Inherits SUCCESS = 0 from ErrorCode, so AddUserErrorCode.SUCCESS also resolves. The failure
     * codes start at 1, and 5 has no name here, so a 5 cannot be mapped to a constant in this
     * class.
     */
    public final class AddUserErrorCode extends ErrorCode {
        public static final int USERNAME_CONTAINS_SPACES = 1;
        public static final int USERNAME_NOT_ENOUGH_CHARACTERS = 2;
        public static final int PASSWORD_CONTAINS_SPACES = 3;
        public static final int PASSWORD_NOT_ENOUGH_CHARACTERS = 4;
        public static final int DEVICE_OS_MISSING = 6;
        public static final int DEVICE_OS_WRONG = 7;
        public static final int DEVICE_ID_MISSING = 8;
        public static final int USERNAME_EXISTS = 9;
        public static final int DATABASE_ADDITION_EXCEPTION = 10;
        public static final int SIP_CANNOT_ADD_PASSWORD_FOR_USER = 11;
        public static final int SIP_CANNOT_ADD_PASSWORD = 12;
        public static final int USER_CANNOT_REGISTER_IN_VOIP = 13;
    }

    /**
     * The per-operation classes reuse the same small numbers. For example, 1 means
     * CALLER_SAME_AS_RECEIVER here but USER_DOES_NOT_EXIST in SendSmsMessageErrorCode, so a code
     * is only meaningful together with the operation that produced it.
     */
    public final class MakeCallErrorCode extends ErrorCode {
        public static final int CALLER_SAME_AS_RECEIVER = 1;
        public static final int DURATION_INVALID_FOR_ANSWERED_STATUS = 2;
        public static final int STATUS_NOT_VALID = 3;
        public static final int CALLER_DOES_NOT_EXIST = 4;
        public static final int RECEIVER_DOES_NOT_EXIST = 5;
        public static final int EXCEPTION_WHILE_ADDING_PHONECALL = 6;
        public static final int BANDWIDTH_CALLER_DOES_NOT_EXIST = 7;
        public static final int DATABASE_ADDITION_EXCEPTION = 8;
        public static final int BANDWIDTH_APPLICATION_ID_MISSING = 9;
        public static final int EXCEPTION_WHILE_ADDING_PHONECALL1 = 10;
        public static final int EXCEPTION_WHILE_ADDING_PHONECALL2 = 11;
    }

    /**
     * The shared base of the error-code classes; 0 as SUCCESS is the one value they all agree on.
     */
    public class ErrorCode {
        public static final int SUCCESS = 0;
    }

    /**
     * Failure codes 1 through 9 for sending a message; 0 still means success through ErrorCode.
     */
    public class SendSmsMessageErrorCode extends ErrorCode
    {
        public static final int USER_DOES_NOT_EXIST = 1;
        public static final int RECEIVER_IS_SENDER = 2;
        public static final int DEPENDS = 3;
        public static final int BANDWIDTH_EXCEPTION = 4;
        public static final int DATABASE_MESSAGE_ADDITION_EXCEPTION = 5;
        public static final int DATABASE_CONVERSATION_ADDITION_EXCEPTION = 6;
        public static final int DATABASE_MESSAGE_ADDITION_EXCEPTION_2 = 7;
        public static final int DATABASE_MESSAGE_NOT_ADDED = 8;
        public static final int USER_NOT_SUSCRIBED_TO_BANDWIDTH = 9;

    }

    /**
     * Matching is on these exact lowercase strings, so a value with different case or spelling
     * will not equal any constant.
     */
    public final class MakeCallStatus
    {
        public static final String INCOMING = "incoming";
        public static final String OUTGOING = "outgoing";
        public static final String MISSED = "missed";
        public static final String ANSWERED = "answered";
        public static final String REJECTED = "rejected";
        public static final String DISCONNECTED = "disconnected";
        public static final String FINISHED = "finished";
        public static final String UNKNOWN = "unknown";
    }

    /**
     * Push event names are compared by their string values, not by field names, so editing a
     * literal changes which incoming events match.
     */
    public final class GcmEventType
    {
        /** GCM Event raised when a message arrives. */
        public  static final String MESSAGE_GCM_RESPONSE="clearsendmessage";

        /** GCM Event raised when an SMS arrives. */
        public  static final String SMS_GCM_RESPONSE="incomingsms";

        /** GCM Event raised when a message is deleted . */
        public  static final String MESSAGE_DELETED_GCM_RESPONSE="clearmessagedeleted";

        /** GCM Event raised when a conversation is deleted . */
        public  static final String CONVERSATION_DELETED_GCM_RESPONSE="clearconversationdeleted";
        /** GCM Event raised when an invitation arrives. */
        public  static final String INVITATION_GCM_RESPONSE="clearsendinvitation";
        /**
         * GCM Event raised when party accepts invitation.
         */
        public static final String ACCEPTED_INVITATION_GCM_RESPONSE="clearacceptedinvitation";


        public static final String GROUP_MESSAGE_DELETED_GCM_RESPONSE = "groupmessagedeleted";

        public static final String PROFILE_PICTURE_CHANGED = "profilepicturechanged";
        public static final String GROUP_MESSAGE_GCM_RESPONSE = "groupmessagereceived";


        public static final String SYNC_KEYS = "synckeys";
    }
    public final class Call
    {
        public static final String VOIP_SERVER = "203.0.113.10";

    }

    public final class FileTypes
    {
        public static final String IMAGE = "image";
        public static final String VIDEO = "video";
        public static final String AUDIO = "audio";
        public static final String APPLICATION = "application";
    }

    /**
     * Presence values start at 1, so 0 is not a named status.
     */
    public final class Status
    {
        public static final int AVAILABLE = 1;
        public static final int AWAY = 2;
        public static final int BUSY = 3;
    }

    /**
     * The values must stay distinct from each other so a returned code points to exactly one
     * request.
     */
    public final class RequestCodes
    {
        public static final int TAKE_PHOTO = 1;
        public static final int TAKE_VIDEO = 2;
        public static final int REGISTER_AUDIO = 3;
        public static final int CONTACTS = 10;
        public static final int ATTACH_FILE = 6384;
    }

    /**
     * File names whose extensions pair with the image, video and audio kinds in MediaType.
     */
    public final class DefaultMediaNames
    {
        public static final String IMAGE = "image.jpg";
        public static final String VIDEO = "video.mp4";
        public static final String AUDIO = "audio.aac";

    }

    /**
     * UnAssigned is -1, outside the 1–4 range of real kinds, so it cannot collide with an actual
     * media type.
     */
    public final class MediaType
    {
        public static final int UnAssigned = -1;
        public static final int Image = 1;
        public static final int Video = 2;
        public static final int Audio = 3;
        public static final int Document = 4;
    }

    public final class DownloadMode
    {
        public static final String Preview = "preview";
        public static final String Download = "download";
    }

    /**
     * Name of the SharedPreferences file that SipCalling reads the "username" entry from.
     */
    public final class General
    {
        public static final String USER_DATA = "USER_DATA";
    }

    /**
     * Uses the same numbers, 1 and 2, as ChatItemType for messages and calls.
     */
    public final class ItemType
    {
        public static final int MESSAGE = 1;
        public static final int CALL = 2;
    }

    /**
     * Codes 1–3 are the app's own message, group chat and call entries, and 4–5 are the Bandwidth
     * message and call entries.
     */
    public final class InboxType
    {
        public static final int CLEAR_MESSAGE = 1;
        public static final int CLEAR_GROUP_CHAT = 2;
        public static final int CLEAR_CALL = 3;
        public static final int BANDWIDTH_MESSAGE = 4;
        public static final int BANDWIDTH_CALL = 5;
    }

    /**
     * Lowercase tags for a phone-number conversation versus an in-app one.
     */
    public final class ConversationType
    {
        public static final String PHONE = "phone";
        public static final String CLEAR = "clear";

    }

    public final class ChatItemType
    {
        public static final int MESSAGE = 1;
        public static final int CALL = 2;
    }
}
