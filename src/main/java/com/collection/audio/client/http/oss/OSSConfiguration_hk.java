/*
 * Same job as OSSConfiguration, with its own separate lazily created client: it builds
 * "crowd/app/..." object keys and can check whether a key exists. It uses the same endpoint, token
 * URL and limits, so the app can hold two equal clients. The file-based getObjectKey here puts the
 * stored user id in the key, where OSSConfiguration uses a group id, and this class has no offline
 * key method.
 */
package com.collection.audio.client.http.oss;

import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.collection.audio.client.MyApplication;
import com.collection.audio.client.UrlConfig;
import com.collection.audio.client.database.UploadFileInfo;
import com.collection.audio.client.utils.SharedPreferencesKey;
import com.collection.audio.client.utils.SharedPreferencesUtils;

import java.io.File;

public class OSSConfiguration_hk {
    /**
     * This client is separate from OSSConfiguration.oss; creating one never creates the other.
     */
    static OSS oss;

    public static OSS getInstance() {
        synchronized (OSSConfiguration_hk.class) {  //强制同一时间只有一个线程获取对象
            // Checked under this class's lock, so concurrent first calls create a single client.
            if (oss == null)
                oss = init();
        }
        return oss;
    }

    public static OSS init() {
        // Credentials are fetched through ExtOSSAuthCredentialsProvider from the token URL, as in
        // OSSConfiguration.
        ExtOSSAuthCredentialsProvider authCredentialProvider = new ExtOSSAuthCredentialsProvider(UrlConfig.ossTokenUrl);
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时15秒，超过一定时间建链没有返回自动失败
        conf.setSocketTimeout(15 * 1000); // socket超时15秒，每次数据包之间的间隔超过该时间失败
        conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
        conf.setMaxErrorRetry(2); // 失败后最大重试次数2次
        return new OSSClient(MyApplication.getContext(), UrlConfig.ossEndpoint, authCredentialProvider, conf);
    }

    /**
     *  crowd/app/taskPictureCollect
     *    CP - 图片
     *    CV - 视频
     *    CL - 语音
     *    CF - 自由语音
     */
    public static String getObjectKey(UploadFileInfo uploadFileInfo){
        // Task types that match no branch, or a null type, fall back to taskPictureCollect.
        String type = "taskPictureCollect";
        if ("CP".equals(uploadFileInfo.getTaskType())) {
            type = "taskPictureCollect";
        } else if ("CV".equals(uploadFileInfo.getTaskType())) {
            type = "taskVideoCollect";
        } else if ("CL".equals(uploadFileInfo.getTaskType())) {
            type = "taskVoicecollect";
        } else if ("CF".equals(uploadFileInfo.getTaskType())) {
            type = "taskFreeVoicecollect";
        }
        // Example: type "CL", task "5", user "9" and file "r.wav" give
        // "crowd/app/taskVoicecollect/5/9/r.wav".
        return "crowd/app/" + type + "/" + uploadFileInfo.getTaskId() + "/" + uploadFileInfo.getUserId() + "/" + uploadFileInfo.getFileName();
    }

    public static String getObjectKey(String task_type,String taskId,File senceFile) {
        // The user id defaults to "000" when none is stored, so keys without a login land under
        // the "000" folder.
        String userId = (String)SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.userIdKey, "000");
        return "crowd/app/" + task_type + "/" + taskId + "/"
                + userId + "/" + senceFile.getName();
    }

    public static String getObjectKey(UploadFileInfo uploadFileInfo, String filename){
        String type = "taskPictureCollect";
        if ("CP".equals(uploadFileInfo.getTaskType())) {
            type = "taskPictureCollect";
        } else if ("CV".equals(uploadFileInfo.getTaskType())) {
            type = "taskVideoCollect";
        } else if ("CL".equals(uploadFileInfo.getTaskType())) {
            type = "taskVoicecollect";
        } else if ("CF".equals(uploadFileInfo.getTaskType())) {
            type = "taskFreeVoicecollect";
        }
        // The record's type, task id and user id are used with a caller-chosen filename.
        return "crowd/app/" + type + "/" + uploadFileInfo.getTaskId() + "/" + uploadFileInfo.getUserId() + "/" + filename;
    }

    public static String getFeedbackObjectKey(String filename){
        String userId = (String)SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.userIdKey, "000");
        // The user id comes from the same preference key as above, with the same "000" default.
        return "crowd/app/feedback/" + userId + "/" + filename;
    }

    // 判断object是否存在
    public static boolean isExist(String object) {
        // Makes sure the client exists before the existence check.
        oss = getInstance();
        try {
            return oss.doesObjectExist(getBucketName(), object);
        } catch (ClientException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            // Service 异常
            Log.e("ErrorCode", e.getErrorCode());
            Log.e("RequestId", e.getRequestId());
            Log.e("HostId", e.getHostId());
            Log.e("RawMessage", e.getRawMessage());
        }
        // Returns false after either exception, so callers can't tell a missing object from a
        // failed request.
        return false;
    }

    public static String getBucketName(){
        // The bucket name matches OSSConfiguration's.
        return "example-bucket";
    }
}
