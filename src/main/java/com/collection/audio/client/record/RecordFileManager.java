/*
 * Builds the storage paths and file names used for recordings and signature images. Most paths sit
 * under the SD card root in a "dataPlus" folder, followed by a user folder and a task folder. The
 * IDs for those folders are read from shared preferences and default to "1218" and "1001" when
 * unset. File names repeat those IDs joined by underscores, and names that must differ between
 * calls add the current time in milliseconds. The temp helpers use a fixed folder from UrlConfig
 * instead.
 */
package com.collection.audio.client.record;

import android.content.Context;

import com.collection.audio.client.MyApplication;
import com.collection.audio.client.UrlConfig;
import com.collection.audio.client.utils.SDCardUtils;
import com.collection.audio.client.utils.SharedPreferencesKey;
import com.collection.audio.client.utils.SharedPreferencesUtils;

import java.io.File;

public class RecordFileManager {
    /**
     * 获取根目录
     */
    public static String getAppFilePath(Context context) {
        // The result ends with a separator, so callers append folder and file names directly.
        return SDCardUtils.getSDCardPath() + "dataPlus" + File.separator;
    }

    /**
     * 获取录音目录
     */
    public static String getRecordFilePath(Context context) {
        // Both values come back as Object and become text through string concatenation.
        Object userId = SharedPreferencesUtils.get(context, SharedPreferencesKey.userIdKey, "1218");
        Object taskId = SharedPreferencesUtils.get(context, SharedPreferencesKey.taskIdKey, "1001");

        return getAppFilePath(context) + userId + File.separator + taskId + File.separator;
    }

    /**
     * 获取录音各题目以及各段词的 文件名
     */
    public static String getRecordFileName(Context context, String number) {

        Object userId = SharedPreferencesUtils.get(context, SharedPreferencesKey.userIdKey, "1218");
        Object taskId = SharedPreferencesUtils.get(context, SharedPreferencesKey.taskIdKey, "1001");
        return userId + "_" + taskId + "_" + number;
    }

    /**
     * 获取自由录音的 文件名
     */
    public static String getFreedomRecordFileName(Context context, String transDescId) {

        long curTime = System.currentTimeMillis();
        Object userId = SharedPreferencesUtils.get(context, SharedPreferencesKey.userIdKey, "1218");
        Object taskId = SharedPreferencesUtils.get(context, SharedPreferencesKey.taskIdKey, "1001");
        // The millisecond stamp makes names differ between calls, except for two calls in the same
        // millisecond with the same transDescId.
        return userId + "_" + taskId + "_" + transDescId + "_" + curTime;
    }

    public static String getRecordFile(Context context, String number) {

        Object userId = SharedPreferencesUtils.get(context, SharedPreferencesKey.userIdKey, "1218");
        Object taskId = SharedPreferencesUtils.get(context, SharedPreferencesKey.taskIdKey, "1001");
        // Example: userId 7, taskId 3 and number "12" give the root followed by
        // dataPlus/7/3/wav/7_3_12.wav.
        String filePath = getAppFilePath(context) + userId + File.separator + taskId + File.separator + "wav" + File.separator;
        String fileName = userId + "_" + taskId + "_" + number + ".wav";
        return filePath + fileName;
    }

    public static String getRecordFile() {
        long currTime = System.currentTimeMillis();
        // Every call returns the same path, so all callers share one temporary file.
        return UrlConfig.FILE_DATA_MOBILE_ROOT_PATH + "temp/" + "test.wav";
    }

    public static String getRecordFileDir() {
        long currTime = System.currentTimeMillis();
        return UrlConfig.FILE_DATA_MOBILE_ROOT_PATH + "temp/";
    }

    /**
     * 获取签名图片文件路径
     */
    public static String getSignatureFile(Context context) {

        Object userId = SharedPreferencesUtils.get(context, SharedPreferencesKey.userIdKey, "1218");
        Object taskId = SharedPreferencesUtils.get(context, SharedPreferencesKey.taskIdKey, "1001");
        String filePath = getAppFilePath(context) + userId + File.separator + taskId + File.separator
                + "signature" + File.separator;
        long time = System.currentTimeMillis();
        String filePathName = userId + "_" + taskId + "_" + time + ".png";
        return filePath + filePathName;
    }

    /**
     * 获取离线签名图片文件路径
     */
    public static String getOfflineSignatureFile(Context context) {

        // Unlike the other methods, the two folder names come from the offline preference helpers:
        // getTaskIdStr and getGroupId at index 0, read through the application context rather than
        // the parameter.
        String userId = com.collection.audio.client.offline.utils.SharedPreferencesUtils.getTaskIdStr(MyApplication.getContext(), 0);
        String taskId = com.collection.audio.client.offline.utils.SharedPreferencesUtils.getGroupId(MyApplication.getContext(), 0);
        String filePath = getAppFilePath(context) + userId + File.separator + taskId + File.separator
                + "signature" + File.separator;
        long time = System.currentTimeMillis();
        String filePathName = userId + "_" + taskId + "_" + time + ".png";
        return filePath + filePathName;
    }
}
