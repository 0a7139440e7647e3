/*
 * Builds file paths for the current task in the form root + taskId/groupId/ under
 * UiConfig.FILE_DATA_ROOT_PATH. Each method reads the task and group ids from
 * SharedPreferencesUtils on every call, so the paths follow whichever task is stored at that
 * moment; nothing is created on disk.
 */
package com.collection.audio.client.offline;

import com.collection.audio.client.MyApplication;
import com.collection.audio.client.offline.utils.SharedPreferencesUtils;

public class OfflineFileManager {


    /**
     * 用户信息
     */
    public static String getUserInfoPath() {
        String taskId = SharedPreferencesUtils.getTaskIdStr(MyApplication.getContext(), 0);
        String subJectID = SharedPreferencesUtils.getGroupId(MyApplication.getContext(), 0);

        String path = UiConfig.FILE_DATA_ROOT_PATH + taskId +"/"+subJectID+ "/";

        return path+"info.txt";
    }


    /**
     * 签名文件目录.
     *
     * @return the path
     */
    public static String getSignaturePath() {
        String taskId = SharedPreferencesUtils.getTaskIdStr(MyApplication.getContext(), 0);
        String subJectID  = SharedPreferencesUtils.getGroupId(MyApplication.getContext(), 0);

        // Ends with a slash, so callers append file names directly.
        String path = UiConfig.FILE_DATA_ROOT_PATH + taskId +"/"+subJectID+ "/signature/";
        return path;
    }


    /**
     * 签名完成标记文件.
     *
     * @return the path
     */
    public static String getSignatureFinishPath() {
        String taskId = SharedPreferencesUtils.getTaskIdStr(MyApplication.getContext(), 0);
        String subJectID  = SharedPreferencesUtils.getGroupId(MyApplication.getContext(), 0);

        String path = UiConfig.FILE_DATA_ROOT_PATH + taskId +"/"+subJectID+ "/";
        return path+"signatureFinish.txt";
    }


}
