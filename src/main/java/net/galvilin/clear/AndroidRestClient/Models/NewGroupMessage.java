package net.galvilin.clear.AndroidRestClient.Models;

public class NewGroupMessage {
    /**
     * sender of a message
     */
    private String SenderUserName;
    /**
     * message content
     */
    private String Content;
    /**
     * how many seconds pass before the deletion of this message
     */
    private  long DeleteAfterSeconds;

    public String getSenderUserName() {
        return SenderUserName;
    }

    public void setSenderUserName(String senderUserName) {
        SenderUserName = senderUserName;
    }

    public String getContent() {
        return Content;
    }

    public void setContent(String content) {
        Content = content;
    }

    public long getDeleteAfterSeconds() {
        return DeleteAfterSeconds;
    }

    /**
     * No range check: the value is 0 when never set, and negative values are stored as given.
     */
    public void setDeleteAfterSeconds(long deleteAfterSeconds) {
        DeleteAfterSeconds = deleteAfterSeconds;
    }
}
