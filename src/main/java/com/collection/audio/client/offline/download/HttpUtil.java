/*
 * Makes blocking OkHttp calls to the offline server through one shared client, and each returns
 * the response body as text. sendPost and getUrl throw on any non-2xx reply or transport error,
 * while UploadFile turns every failure into "".
 */
package com.collection.audio.client.offline.download;

import android.content.Context;
import android.util.Base64;

import com.collection.audio.client.offline.OfflineUrlConfig;
import com.collection.audio.client.offline.utils.SharedPreferencesUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 离线服务接口：表单POST、GET，以及把录音文件上传到任务配置的上传地址
 */
public class HttpUtil {

    private static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    private static OkHttpClient client = new OkHttpClient();

    public static String sendPost(String url, String body) throws Exception {
        // The body is sent as given, so the caller must already have form-encoded it, for example
        // "a=1&b=2".
        return execute(new Request.Builder().url(url).post(RequestBody.create(FORM, body)).build());
    }

    /**
     * data已拼在url中；userNamePassword为"用户名:密码"时带上Basic认证
     */
    public static String getUrl(String url, String data, String userNamePassword) throws Exception {
        Request.Builder builder = new Request.Builder().url(url).get();
        if (userNamePassword != null && !"".equals(userNamePassword)) {
            // Encoded with NO_WRAP so the header value has no line break; the bytes use the
            // platform default charset.
            builder.header("Authorization", "Basic " + Base64.encodeToString(userNamePassword.getBytes(), Base64.NO_WRAP));
        }
        return execute(builder.build());
    }

    /**
     * 上传到 task.info 的 uploadUrl + api/Data/upload，返回应答内容，传输失败时为""
     */
    public static String UploadFile(File file, String taskId, Context context, boolean isEncrypt) {
        // Plain concatenation of the saved task upload URL and the fixed upload path; no separator
        // is added.
        String url = SharedPreferencesUtils.getTaskUploadUrl(context, 0) + OfflineUrlConfig.getUploadFileUrl;
        try {
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("taskId", taskId)
                    .addFormDataPart("isEncrypt", String.valueOf(isEncrypt))
                    .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file))
                    .build();
            return execute(new Request.Builder().url(url).post(body).build());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String execute(Request request) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                // The message carries the status code and the request URL.
                throw new IOException("HTTP " + response.code() + " " + request.url());
            }
            return response.body().string();
        }
    }
}
