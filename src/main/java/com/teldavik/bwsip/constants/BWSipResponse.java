/*
 * Maps the two SIP status codes the app uses to enum constants; get looks a code up in a table
 * filled once when the class loads.
 */
package com.teldavik.bwsip.constants;

import java.util.HashMap;
import java.util.Map;

public enum BWSipResponse {

    /**
     * 200 OK.
     */
    OK(200),
    /**
     * 503 Service Unavailable.
     */
    SERVICE_UNAVAILABLE(503);

    private int value;

    private static final Map lookup = new HashMap();

    static {
        for (BWSipResponse e : values()) {
            lookup.put(e.getValue(), e);
        }
    }

    BWSipResponse(int value) {
        this.value = value;
    }

    /**
     * Any other code, e.g. 404, has no entry and gives null.
     */
    public static BWSipResponse get(int value) {
        return (BWSipResponse) lookup.get(value);
    }

    public int getValue() {
        return value;
    }
}
