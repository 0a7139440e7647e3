/*
 * Returns Build fields for the device model, the Android release string and the brand.
 */
package com.collection.audio.client.utils;

import android.os.Build;

/**
 * 设备信息
 */
public class SystemUtil {

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }
}
