package net.galvilin.clear.AndroidRestClient.Models;

/**
 * Result of creating a group.
 */
public class CreateGroupResponse extends ClearHttpResponse {
    private long GroupId;

    public long getGroupId() {
        return GroupId;
    }
}
