/*
 * Adds the new group's id to the common response fields; with no setter, callers can only read
 * GroupId.
 */
package net.galvilin.clear.AndroidRestClient.Models;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;

/**
 * Result of creating a group.
 */
public class CreateGroupResponse extends ClearHttpResponse {
    private long GroupId;

    public long getGroupId() {
        return GroupId;
    }
}
