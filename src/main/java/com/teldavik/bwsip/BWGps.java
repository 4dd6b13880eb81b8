package com.teldavik.bwsip;

/**
 * The coordinates passed to BWGpsDelegate.onCoordinatesUpdated. Nothing in the app reads them.
 */
public class BWGps {
}
