/*
 * Numbers the SIP transports UDP, TCP and TLS as 0, 1 and 2. get maps an integer back through a
 * static map built at class load, returning null for unknown values.
 */
package com.teldavik.bwsip.constants;

import java.util.HashMap;
import java.util.Map;

public enum BWTransport {

    /**
     * UDP transport.
     */
    UDP(0),
    /**
     * TCP transport.
     */
    TCP(1),
    /**
     * TLS transport.
     */
    TLS(2);

    private int value;

    private static final Map lookup = new HashMap();

    static {
        for (BWTransport e : values()) {
            lookup.put(e.getValue(), e);
        }
    }

    BWTransport(int value) {
        this.value = value;
    }

    public static BWTransport get(int value) {
        return (BWTransport) lookup.get(value);
    }

    public int getValue() {
        return value;
    }

}
