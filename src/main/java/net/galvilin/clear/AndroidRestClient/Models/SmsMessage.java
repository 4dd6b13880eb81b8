package net.galvilin.clear.AndroidRestClient.Models;

/**
 * An SMS to send: sender user name, receiver number and text.
 */
public class SmsMessage {
    private String From;
    private String To;
    private String Content;

    public void setFrom(String from) {
        From = from;
    }

    public void setTo(String to) {
        To = to;
    }

    public void setContent(String content) {
        Content = content;
    }
}
