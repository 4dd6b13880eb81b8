package net.galvilin.clear.AndroidRestClient.Models;

/**
 * Unread-message information kept by the inbox; the app only holds the list.
 */
public class UnreadMessages {
}
