package net.galvilin.clear.AndroidRestClient.Models;

/**
 * Subclasses inherit DeviceOs set to "android" unless they overwrite it.
 */
public class Model {
    /**
     * running OS "ios" or "android"
     */
   protected String DeviceOs = "android";
}
