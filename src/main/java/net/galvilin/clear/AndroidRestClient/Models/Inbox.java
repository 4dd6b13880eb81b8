/*
 * Describes one inbox entry: user name, status name, the latest Message, an int conversation type,
 * group id, item content, a participants string, and user and contact ids. The three-argument
 * constructor fills only name, status and message, and the remaining fields come through setters,
 * as InboxItemWithView does.
 */
package net.galvilin.clear.AndroidRestClient.Models;

public class Inbox {

    private String UserName;
    private String StatusName;
    private Message Message;
    private int ConversationType;
    private long GroupId;
    private String InboxItemContent;
    private String Participants  ;

    public long getUserId() {
        return UserId;
    }

    public void setUserId(long userId) {
        UserId = userId;
    }

    private long UserId;
    /**
     * ContactId is public, unlike the other fields, so it can be written directly as well as
     * through setContactId.
     */
    public long ContactId ;

    public Inbox()
    {

    }

    public long getContactId() {
        return ContactId;
    }

    public void setContactId(long contactId) {
        ContactId = contactId;
    }

    /**
     * Leaves ConversationType, GroupId, UserId and ContactId at 0 and the other strings null.
     */
    public Inbox(String userName,  String statusName, Message message)
    {
        UserName = userName;

        StatusName = statusName;
        Message = message;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public Message getMessage() {
        return Message;
    }

    public void setMessage(Message message) {
        Message = message;
    }

    public String getStatusName() {
        return StatusName;
    }

    public void setStatusName(String statusName) {
        StatusName = statusName;
    }

    public int getConversationType() {
        return ConversationType;
    }

    public void setConversationType(int conversationType) {
        ConversationType = conversationType;
    }

    public long getGroupId() {
        return GroupId;
    }

    public void setGroupId(long groupId) {
        GroupId = groupId;
    }

    public String getParticipants() {
        return Participants;
    }

    public void setParticipants(String participants) {
        Participants = participants;
    }

    public String getInboxItemContent() {
        return InboxItemContent;
    }

    public void setInboxItemContent(String inboxItemContent) {
        InboxItemContent = inboxItemContent;
    }
    /**
     * Returns true only for a sender user name exactly equal to "sysadmin"; a null Message or a
     * null sender name throws NullPointerException.
     */
    public boolean isAdminMessage()
    {
        if(getMessage().getSenderUserName().equals("sysadmin"))
        {
            return true;
        }else{
            return false;
        }
    };
}
