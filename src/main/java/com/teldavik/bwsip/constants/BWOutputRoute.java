/*
 * Numbers the two audio output routes, 0 and 1. get converts an integer back through a static map
 * filled when the enum loads, returning null for any other value.
 */
package com.teldavik.bwsip.constants;

import java.util.HashMap;
import java.util.Map;

public enum BWOutputRoute {

    /**
     * Audio output routed to earpiece.
     */
    EARPIECE(0),
    /**
     * Audio output routed to loudspeaker.
     */
    LOUDSPEAKER(1);

    private int value;

    private static final Map lookup = new HashMap();

    static {
        for (BWOutputRoute e : values()) {
            lookup.put(e.getValue(), e);
        }
    }

    BWOutputRoute(int value) {
        this.value = value;
    }

    public static BWOutputRoute get(int value) {
        return (BWOutputRoute) lookup.get(value);
    }

    public int getValue() {
        return value;
    }

}
