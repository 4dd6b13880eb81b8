/*
 * Reports the outcome of adding participants on top of ClearHttpResponse: a list of FailedUser
 * entries and a Type string. The list is stored and returned as given, with no copy.
 */
package net.galvilin.clear.AndroidRestClient.Models;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;

import java.util.List;

public class AddParticipantsResponse extends ClearHttpResponse {
    private List<FailedUser> FailedParticipants;
    /**
     * Package-private, unlike the list field; the accessors below are the public route to it.
     */
    String Type;

    public List<FailedUser> getFailedParticipants() {
        return FailedParticipants;
    }

    public void setFailedParticipants(List<FailedUser> failedParticipants) {
        FailedParticipants = failedParticipants;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }
}
