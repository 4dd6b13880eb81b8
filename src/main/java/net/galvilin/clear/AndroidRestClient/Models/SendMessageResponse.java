/*
 * Reports the result of sending a message. It holds a numeric code with its text, plus the new
 * message id and its conversation id. Unlike the other response classes, it does not extend
 * ClearHttpResponse and declares its own code and message fields.
 */
package net.galvilin.clear.AndroidRestClient.Models;

public class SendMessageResponse {
    /**
     * response code
     */
    private int ResponseNumber;
    /**
     * response message of the response number
     */
    private String ResponseMessage;

    /**
     * message id of the sent message
     */
    private long MessageId;

    /**
     * points to regarding conversation
     */
    private long conversationId;

    /**
     * Both id fields and ResponseNumber start at 0, and ResponseMessage starts as null.
     */
    public SendMessageResponse() {
    }

    /**
     * Sets only the code and its text. MessageId and conversationId stay 0 until their setters
     * run.
     */
    public SendMessageResponse(int responseNumber, String responseMessage) {
        ResponseNumber = responseNumber;
        ResponseMessage = responseMessage;
    }

    public int getResponseNumber() {
        return ResponseNumber;
    }

    public void setResponseNumber(int responseNumber) {
        ResponseNumber = responseNumber;
    }

    public String getResponseMessage() {
        return ResponseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        ResponseMessage = responseMessage;
    }

    public long getMessageId() {
        return MessageId;
    }

    public void setMessageId(long messageId) {
        MessageId = messageId;
    }

    public long getConversationId() {
        return conversationId;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }
}
