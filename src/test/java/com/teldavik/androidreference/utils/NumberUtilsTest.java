/*
 * Checks that removeExtraCharacters strips the plus, spaces, parentheses and hyphen.
 */
package com.teldavik.androidreference.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NumberUtilsTest {

    @Test
    public void keepsOnlyDigits() {
        assertEquals("15551234567", NumberUtils.removeExtraCharacters("+1 (555) 123-4567"));
    }
}
