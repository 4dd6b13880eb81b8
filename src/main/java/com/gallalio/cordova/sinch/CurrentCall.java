/*
 * Static slot holding the latest call, set before a call screen is launched.
 */
package com.gallalio.cordova.sinch;

import com.sinch.android.rtc.calling.Call;

public class CurrentCall {
    public static Call currentCall = null;
}
