/*
 * Key, secret and host names for the calling client; SinchClientService.start reads the key,
 * secret and production host.
 */
package com.gallalio.cordova.sinch;

public class SinchUtility
{

    public static final String APPLICATION_KEY = "YOUR_APPLICATION_KEY";
    public static final String APPLICATION_SECRET = "YOUR_APPLICATION_SECRET";
    public static final String PRODUCTION_ENVIRONMENT_HOST = "clientapi.rebtel.com";
    public static final String DEVLOPMENT_ENVIRONMENT_HOST = "sdksandbox.rebtel.com";
}
