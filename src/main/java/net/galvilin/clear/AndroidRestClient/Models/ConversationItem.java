/*
 * Describes one message in a conversation: sender and receiver names, a separate content for each
 * side, receiver-deleted and seen flags, a state string, an optional MessageFile, elapsed and
 * remaining seconds, a conversation type string and an int item type. Only isAdminMessage holds
 * logic, comparing the sender name with a fixed literal.
 */
package net.galvilin.clear.AndroidRestClient.Models;

public class ConversationItem {

    public ConversationItem() {
    }

    private long Id;
    private String Sender;
    private String Receiver;
    /**
     * Two content fields are kept, one for the sender side and one for the receiver side; nothing
     * in this class keeps them in step.
     */
    private String SenderContent;
    private String ReceiverContent;
    private boolean ReceiverDeleted;
    private boolean Seen;
    private String State;
    private MessageFile RelatedFile;
    /**
     * Both second counts are plain longs with no link enforced between them; for example, 30
     * passed and 90 remaining are stored exactly as given.
     */
    private long SecondsPassed;
    private long SecondsRemaining;

    public String getConversationType() {
        return ConversationType;
    }

    public void setConversationType(String conversationType) {
        ConversationType = conversationType;
    }

    private String ConversationType;

    /**
     * ItemType is an int while ConversationType is a String; this class assigns no meaning to
     * either value.
     */
    public int getItemType() {
        return ItemType;
    }

    public void setItemType(int itemType) {
        ItemType = itemType;
    }

    private int ItemType;


    public long getId() {
        return Id;
    }

    public void setId(long id) {
        Id = id;
    }

    public String getSender() {
        return Sender;
    }

    public void setSender(String sender) {
        Sender = sender;
    }

    public String getReceiver() {
        return Receiver;
    }

    public void setReceiver(String receiver) {
        Receiver = receiver;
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

    public String getState() {
        return State;
    }

    public void setState(String state) {
        State = state;
    }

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
    /**
     * Returns true only when the sender is exactly "sysadmin", compared case-sensitively, so
     * "Sysadmin" gives false; a null sender throws NullPointerException from the equals call.
     */
    public boolean isAdminMessage()
    {
        if(getSender().equals("sysadmin"))
        {
            return true;
        }else{
            return false;
        }
    };
}
