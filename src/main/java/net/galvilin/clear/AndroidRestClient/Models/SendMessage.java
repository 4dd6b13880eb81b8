/*
 * Builds an outgoing one-to-one message. It holds the sender and receiver user names, separate
 * content for each side, a deletion delay in seconds and a security key. Like Message, it does not
 * extend Model. Members only store and return values.
 */
package net.galvilin.clear.AndroidRestClient.Models;

public class SendMessage {
    /**
     * sender of a message
     */
    private String SenderUserName;
    /**
     * receiver of a message
     */
    private String ReceiverUserName;
    /**
     * message content
     */
    private String SenderContent;
    /**
     * message content
     */
    private String ReceiverContent;
    /**
     * how many seconds pass before the deletion of this message
     */
    private  long DeleteAfterSeconds;

    /**
     * security key used for the message
     */
    private String securityKey;


    /**
     * Leaves DeleteAfterSeconds at 0 and every string null.
     */
    public SendMessage() {
    }



    /**
     * Fills in only the names and the two contents. DeleteAfterSeconds stays 0 and securityKey
     * stays null until their setters are called.
     */
    public SendMessage(String senderUserName, String receiverUserName, String senderContent, String receiverContent) {
        SenderUserName = senderUserName;
        ReceiverUserName = receiverUserName;
        SenderContent = senderContent;
        ReceiverContent = receiverContent;
    }

    public String getSenderUserName() {
        return SenderUserName;
    }

    public void setSenderUserName(String senderUserName) {
        SenderUserName = senderUserName;
    }

    public String getReceiverUserName() {
        return ReceiverUserName;
    }

    public void setReceiverUserName(String receiverUserName) {
        ReceiverUserName = receiverUserName;
    }

    public String getSenderContent() {
        return SenderContent;
    }

    public void setSenderContent(String senderContent) {
        SenderContent = senderContent;
    }

    public String getReceiverContent() {
        return ReceiverContent;
    }

    public void setReceiverContent(String receiverContent) {
        ReceiverContent = receiverContent;
    }

    public long getDeleteAfterSeconds() {
        return DeleteAfterSeconds;
    }

    /**
     * The value is stored unchecked; 0 or a negative number is kept as given.
     */
    public void setDeleteAfterSeconds(long deleteAfterSeconds) {
        DeleteAfterSeconds = deleteAfterSeconds;
    }

    public String getSecurityKey() {
        return securityKey;
    }

    public void setSecurityKey(String securityKey) {
        this.securityKey = securityKey;
    }
}
