/*
 * Extends ClearHttpResponse with a list of Inbox entries and a type string.
 */
package net.galvilin.clear.AndroidRestClient.Models;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;

import java.util.List;

public class GetInboxResponse extends ClearHttpResponse {

    private List<Inbox> Inbox;

    private String type;
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Leaves the list null, so a caller iterating getInbox() on an unfilled response has to check
     * for null first.
     */
    public GetInboxResponse()
    {

    }

    /**
     * Keeps the given list by reference, so later changes to that list show through getInbox().
     */
    public GetInboxResponse(int errorCode, String errorMessage, List<Inbox> inbox)
    {

        Inbox = inbox;
    }

    public List<Inbox> getInbox() {
        return Inbox;
    }

    public void setInbox(List<Inbox> inbox) {
        Inbox = inbox;
    }
}
