package net.galvilin.clear.AndroidRestClient;

/**
 * What ClearRestAPI returns for a call: the parsed answer (content), the transport error code
 * (0 when an HTTP answer came back; see ClearRestAPI for the negative codes), the HTTP status and a
 * message. Response models that extend this class get their body code in the same field, so
 * getErrorCode() on them reads the answer's "ResponseNumber".
 */
public class ClearHttpResponse {
    private Object content;
    private int ResponseNumber;
    private int responseCode;
    private String ResponseMessage;

    public ClearHttpResponse() {
    }

    public ClearHttpResponse(Object content, int errorCode, int responseCode, String errorMessage) {
        this.content = content;
        ResponseNumber = errorCode;
        this.responseCode = responseCode;
        ResponseMessage = errorMessage;
    }

    public Object getContent() {
        return content;
    }

    public int getErrorCode() {
        return ResponseNumber;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getErrorMessage() {
        return ResponseMessage;
    }
}
