package com.collection.audio.client.http;

import com.collection.audio.client.database.UploadFileInfo;

// placeholder: issue 5
public class HttpUtil {

    public static int checkUpload(UploadFileInfo info) {
        return 0;
    }

    public static int requestUploadFinish(UploadFileInfo info, String url, String thumb) {
        return -1;
    }

    public static String deleteUpload(UploadFileInfo info) {
        return "";
    }

    public static String deleteUpload(String first, String second) {
        return "";
    }

    public static void sendDeviceInfo(String json) {
    }

    public static String getOfflineTaskList() {
        return "";
    }
}
