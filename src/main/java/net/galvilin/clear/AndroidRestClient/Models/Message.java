/*
 * Holds one chat message as plain fields. Sender and receiver each get their own content string,
 * and the receiver side has its own deleted flag. There is a seen flag, a related file given both
 * as an id and as a MessageFile object, two second counters and the id of the chat it belongs to.
 * Unlike Invitation it does not extend Model, so it has no DeviceOs. Members only store and return
 * values; nothing is computed or checked.
 */
package net.galvilin.clear.AndroidRestClient.Models;

/**
 * a class which represents Message
 */
public class Message {
    /**
     * id of message
     */
    private long Id;
    /**
     * sender of a message
     */
    private String SenderUserName;
    /**
     * receiver of a message
     */
    private String ReceiverUserName;
    /**
     * content of a message
     */
    private String SenderContent;
    /**
     * content of a message which will be displayed in receiver side
     */
    private String ReceiverContent;
    /**
     * whether receiver deleted or not
     */
    private boolean ReceiverDeleted;
    /**
     * whether seen or not
     */
    private boolean Seen;
    /**
     * id of related file
     */
    private long RelatedFileId;
    /**
     * related file of message
     */
    private MessageFile RelatedFile;
    /**
     * seconds passed
     */
    private long SecondsPassed;
    /**
     * seconds left for delete
     */
    private long SecondsRemaining;

    /**
     * id of the chat to which this message is attached
     */
    private long chatId;

    public Message() {
    }

    /**
     * Sets every field except chatId, which stays 0 until setChatId is called. RelatedFileId and
     * RelatedFile are stored separately as given, so nothing makes relatedFileId equal
     * relatedFile's id. A null relatedFile with a nonzero id is accepted.
     */
    public Message(long id, String senderUserName, String receiverUserName, String senderContent, String receiverContent, boolean receiverDeleted, boolean seen, long relatedFileId, MessageFile relatedFile, long secondspassed, long secondsremaining) {
        Id = id;
        SenderUserName = senderUserName;
        ReceiverUserName = receiverUserName;
        SenderContent = senderContent;
        ReceiverContent = receiverContent;
        ReceiverDeleted = receiverDeleted;
        Seen = seen;
        RelatedFileId = relatedFileId;
        RelatedFile = relatedFile;
        // The lowercase secondspassed and secondsremaining parameters feed SecondsPassed and
        // SecondsRemaining. The two values are kept as given, so no sum or ordering between them
        // is enforced.
        SecondsPassed = secondspassed;
        SecondsRemaining = secondsremaining;
    }

    public long getId() {
        return Id;
    }

    public void setId(long id) {
        Id = id;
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

    public boolean isReceiverDeleted() {
        return ReceiverDeleted;
    }

    public void setReceiverDeleted(boolean receiverDeleted) {
        ReceiverDeleted = receiverDeleted;
    }

    public boolean isSeen() {
        return Seen;
    }

    public void setSeen(boolean seen) {
        Seen = seen;
    }

    public long getRelatedFileId() {
        return RelatedFileId;
    }

    public void setRelatedFileId(long relatedFileId) {
        RelatedFileId = relatedFileId;
    }

    /**
     * Returns the stored MessageFile reference itself, so changes made through it are seen by
     * every holder of this Message.
     */
    public MessageFile getRelatedFile() {
        return RelatedFile;
    }

    public void setRelatedFile(MessageFile relatedFile) {
        RelatedFile = relatedFile;
    }

    public long getSecondsPassed() {
        return SecondsPassed;
    }

    public void setSecondsPassed(long secondsPassed) {
        SecondsPassed = secondsPassed;
    }

    public long getSecondsRemaining() {
        return SecondsRemaining;
    }

    public void setSecondsRemaining(long secondsRemaining) {
        SecondsRemaining = secondsRemaining;
    }

    public long getChatId() {
        return chatId;
    }

    /**
     * Only this setter assigns chatId; neither constructor does.
     */
    public void setChatId(long chatId) {
        this.chatId = chatId;
    }
}
