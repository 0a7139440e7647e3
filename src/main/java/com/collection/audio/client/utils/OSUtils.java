/*
 * Detects Xiaomi devices by the manufacturer string, ignoring case.
 */
package com.collection.audio.client.utils;

import android.os.Build;

public class OSUtils {

    public static boolean isMiui() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
