// Stand-in for the Braintree SDK (a billing service, not available here): an error answered by the gateway (HTTP 422) with field errors.
package com.braintreepayments.api.exceptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ErrorWithResponse extends Exception {
    private final int statusCode;
    private final String errorResponse;
    private final List<BraintreeError> fieldErrors;

    private ErrorWithResponse(int statusCode, String message, String errorResponse, List<BraintreeError> fieldErrors) {
        super(message);
        this.statusCode = statusCode;
        this.errorResponse = errorResponse;
        this.fieldErrors = fieldErrors;
    }

    /** The gateway's answer to a declined card: field creditCard, nested field number. */
    public static ErrorWithResponse cardDeclined() {
        String message = "Credit card was declined";
        BraintreeError number = new BraintreeError("number", message, new ArrayList<BraintreeError>());
        BraintreeError creditCard = new BraintreeError("creditCard", message, Collections.singletonList(number));
        String json = "{\"error\":{\"message\":\"" + message + "\"},\"fieldErrors\":[{\"field\":\"creditCard\","
                + "\"fieldErrors\":[{\"field\":\"number\",\"message\":\"" + message + "\"}]}]}";
        return new ErrorWithResponse(422, message, json, Collections.singletonList(creditCard));
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getErrorResponse() {
        return errorResponse;
    }

    public List<BraintreeError> getFieldErrors() {
        return fieldErrors;
    }

    public int describeContents() {
        return 0;
    }
}
