/*
 * Numbers SIP call states from 0 to 6 and converts an integer back to its state through a map
 * filled once when the enum loads. For example, get(5) returns CONFIRMED, and any value outside
 * 0–6 returns null.
 */
package com.teldavik.bwsip.constants;

import java.util.HashMap;
import java.util.Map;

public enum BWCallState {

    /**
     * Null state.
     */
    NULL(0),
    /**
     * Calling state.
     */
    CALLING(1),
    /**
     * Incoming state.
     */
    INCOMING(2),
    /**
     * Early state.
     */
    EARLY(3),
    /**
     * Connecting state.
     */
    CONNECTING(4),
    /**
     * Confirmed state.
     */
    CONFIRMED(5),
    /**
     * Disconnected state.
     */
    DISCONNECTED(6);

    private int value;

    /**
     * Keys are boxed Integers, so the int passed to get boxes to an equal key.
     */
    private static final Map lookup = new HashMap();

    static {
        for (BWCallState e : values()) {
            lookup.put(e.getValue(), e);
        }
    }

    BWCallState(int value) {
        this.value = value;
    }

    public static BWCallState get(int value) {
        return (BWCallState) lookup.get(value);
    }

    public int getValue() {
        return value;
    }
}
