/*
 * Local paths for offline tasks, plus helpers for directory numbering and the configured sampling
 * rate.
 */
package com.collection.audio.client.offline;

import com.collection.audio.client.MyApplication;
import com.collection.audio.client.offline.utils.SharedPreferencesUtils;
import com.collection.audio.client.utils.SDCardUtils;

/**
 * 离线任务的本地路径
 */
public class UiConfig {

    public static final String FILE_DATA_ROOT_PATH = SDCardUtils.getSDCardPath() + "dataPlus/offline/";

    public static final String ASSETS_ERROR_PATH_NAME = FILE_DATA_ROOT_PATH + "error.txt";

    public static final String ASSETS_LOG_PATH_NAME = FILE_DATA_ROOT_PATH + "log.txt";

    /**
     * 任务、分组目录名中的定长编号，如 5 -> 0005
     */
    public static String getFormatString(int number) {
        // Pads to at least four digits but never truncates: 12345 stays 12345.
        return String.format("%04d", number);
    }

    /**
     * 离线任务配置的采样率（如 16000HZ），未配置时为16000
     */
    public static int getSampleRateInHz() {
        String rate = SharedPreferencesUtils.getSamplingRate(MyApplication.getContext(), 0);
        // Non-digits are stripped before parsing: "16000HZ" becomes 16000, and "44.1k" would
        // become 441.
        rate = rate == null ? "" : rate.replaceAll("\\D", "");
        return rate.isEmpty() ? 16000 : Integer.parseInt(rate);
    }
}
