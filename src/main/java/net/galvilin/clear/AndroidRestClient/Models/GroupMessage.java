/*
 * Describes one message in a group: its id, group id, user and contact ids, sender user name, text
 * content, a related file given both as an id and as a MessageFile object, and elapsed and
 * remaining seconds. Fields are declared around their accessors, and there is no logic beyond get
 * and set.
 */
package net.galvilin.clear.AndroidRestClient.Models;

public class GroupMessage {
    private long Id;

    public long getContactId() {
        return ContactId;
    }

    public void setContactId(long contactId) {
        ContactId = contactId;
    }

    public long getUserId() {
        return UserId;
    }

    public void setUserId(long userId) {
        UserId = userId;
    }
    private long UserId;
    private long ContactId;

    public long getId() {
        return Id;
    }

    public void setId(long id) {
        Id = id;
    }

    public long getGroupId() {
        return GroupId;
    }

    public void setGroupId(long groupId) {
        GroupId = groupId;
    }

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

    /**
     * RelatedFileId and RelatedFile are independent fields; setting one never updates the other,
     * so the two can disagree.
     */
    public long getRelatedFileId() {
        return RelatedFileId;
    }

    public void setRelatedFileId(long relatedFileId) {
        RelatedFileId = relatedFileId;
    }

    public MessageFile getRelatedFile() {
        return RelatedFile;
    }

    public void setRelatedFile(MessageFile relatedFile) {
        RelatedFile = relatedFile;
    }

    /**
     * The second counts are stored as given with no range check, and nothing in this class changes
     * them over time.
     */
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

    private long GroupId;
    private String SenderUserName;
    private String Content;
    private long RelatedFileId;
    private MessageFile RelatedFile;
    private long SecondsPassed;
    private long SecondsRemaining;
}
