/*
 * Reports plan usage on top of ClearHttpResponse: a plan name plus total and remaining counts for
 * messages and for minutes, all plain ints behind accessors.
 */
package net.galvilin.clear.AndroidRestClient.Models;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;

public class GetPlanUsageResponse extends ClearHttpResponse

{
    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    private String planName;
    public int getTotalMessages() {
        return TotalMessages;
    }

    public void setTotalMessages(int totalMessages) {
        TotalMessages = totalMessages;
    }

    /**
     * No check ties a remaining count to its total, and used amounts are left to the caller to
     * derive; for example, 100 total and 40 left means 60 used.
     */
    public int getMessagesLeft() {
        return MessagesLeft;
    }

    public void setMessagesLeft(int messagesLeft) {
        MessagesLeft = messagesLeft;
    }

    public int getTotalMinutes() {
        return TotalMinutes;
    }

    public void setTotalMinutes(int totalMinutes) {
        TotalMinutes = totalMinutes;
    }

    public int getMinutesLeft() {
        return MinutesLeft;
    }

    public void setMinutesLeft(int minutesLeft) {
        MinutesLeft = minutesLeft;
    }
    private int TotalMessages;
    private int MessagesLeft;
    private int TotalMinutes;
    private int MinutesLeft;
}
