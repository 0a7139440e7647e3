/*
 * Gives the external storage root path with a trailing separator, ready for a file name to be
 * appended.
 */
package com.collection.audio.client.utils;

import android.os.Environment;

import java.io.File;

public class SDCardUtils {

    /**
     * 外部存储根目录，以分隔符结尾
     */
    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    }
}
