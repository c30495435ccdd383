/*
 * Returns the device's ANDROID_ID as its identifier, or "0" when the setting is null.
 */
package com.baidu.speechsynthesizer.utility;

import android.content.Context;
import android.provider.Settings;

/**
 * 设备标识
 */
public final class DeviceIdUtil {

    /**
     * 以ANDROID_ID作为设备标识，取不到时为 "0"
     */
    public static String getCuid(Context context) {
        // Settings.Secure.getString returns null when the key is unset, and the fallback below
        // covers that case.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "0" : androidId;
    }
}
