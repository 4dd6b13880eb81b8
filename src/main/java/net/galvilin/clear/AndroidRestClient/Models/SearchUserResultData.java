package net.galvilin.clear.AndroidRestClient.Models;

/**
 * A user search result; the app only declares a field of this type.
 */
public class SearchUserResultData {
}
