package com.teldavik.androidreference.utils;

public class NumberUtils {

    /**
     * Keeps only the digits of a phone number, e.g. "+1 (555) 123-4567" gives "15551234567".
     */
    public static String removeExtraCharacters(String number) {
        return number.replaceAll("[^0-9]", "");
    }
}
