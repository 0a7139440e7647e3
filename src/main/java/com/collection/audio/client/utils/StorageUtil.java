/*
 * Reports free bytes on the data partition as available blocks times block size. The long getters
 * keep the product from overflowing on large volumes.
 */
package com.collection.audio.client.utils;

import android.os.Environment;
import android.os.StatFs;

public class StorageUtil {

    /**
     * 内部存储剩余空间（字节）
     */
    public static long getAvailableInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }
}
