package net.galvilin.clear.AndroidRestClient;

/**
 * What ClearRestAPI.getList returns: the parsed list (an ArrayList), the transport error code, the
 * HTTP status and a message, with the same meanings as in ClearHttpResponse.
 */
public class ClearHttpResponseList {
    private Object content;
    private int errorCode;
    private int responseCode;
    private String errorMessage;

    public ClearHttpResponseList(Object content, int errorCode, int responseCode, String errorMessage) {
        this.content = content;
        this.errorCode = errorCode;
        this.responseCode = responseCode;
        this.errorMessage = errorMessage;
    }

    public Object getContent() {
        return content;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
