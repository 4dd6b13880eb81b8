/*
 * Adds the participant list to the common response fields; the getter returns the stored list
 * itself, not a copy.
 */
package net.galvilin.clear.AndroidRestClient.Models;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;

import java.util.List;

/**
 * The participants of a group chat.
 */
public class GetParticipantsResponse extends ClearHttpResponse {
    private List<GroupParticipant> Participants;

    public List<GroupParticipant> getParticipants() {
        return Participants;
    }
}
