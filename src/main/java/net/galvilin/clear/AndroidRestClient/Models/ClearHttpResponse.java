package net.galvilin.clear.AndroidRestClient.Models;

/**
 * Base of the response models: the server's result code, 0 for success; the other codes are the
 * call's own (see Constants).
 */
public class ClearHttpResponse {
    private int ResponseNumber;

    public int getErrorCode() {
        return ResponseNumber;
    }
}
