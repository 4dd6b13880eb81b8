package net.galvilin.clear.AndroidRestClient.Models;

/**
 * A contact that an import could not add; the app only carries the list.
 */
public class FailedImportContact {
}
