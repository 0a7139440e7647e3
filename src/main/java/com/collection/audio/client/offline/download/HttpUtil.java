package com.collection.audio.client.offline.download;

import android.content.Context;

import java.io.File;

// placeholder: issue 7
public class HttpUtil {

    public static String sendPost(String url, String body) throws Exception {
        throw new Exception("not implemented");
    }

    public static String getUrl(String url, String data, String userNamePassword) throws Exception {
        throw new Exception("not implemented");
    }

    public static String UploadFile(File file, String taskId, Context context, boolean isEncrypt) {
        return "";
    }
}
