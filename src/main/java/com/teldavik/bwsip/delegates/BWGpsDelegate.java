package com.teldavik.bwsip.delegates;

import com.teldavik.bwsip.BWGps;

public interface BWGpsDelegate {

    /**
     * Callback indicating coordinates were updated.
     *
     * @param coordinates the new coordinates.
     */
    void onCoordinatesUpdated(BWGps coordinates);
}
