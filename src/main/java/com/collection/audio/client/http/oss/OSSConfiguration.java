/*
 * Keeps one lazily created OSS client for the app and builds the "crowd/app/..." object keys that
 * uploads are stored under, all in the single bucket from getBucketName. getInstance creates the
 * client through init on first use, and isExist reuses it to ask the service whether a key is
 * present. The key builders join a folder chosen from the task type, the task id, a user id or
 * group id, and a file name.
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
import com.collection.audio.client.offline.utils.SharedPreferencesUtils;
import com.collection.audio.client.utils.SharedPreferencesKey;

import java.io.File;

public class OSSConfiguration {
    /**
     * Shared client, filled on the first getInstance call and reused by every later caller,
     * including isExist.
     */
    static OSS oss;

    public static OSS getInstance() {
        synchronized (OSSConfiguration.class) {  //强制同一时间只有一个线程获取对象
            // The null check runs inside the class lock, so threads that call at the same moment
            // still create only one client.
            if (oss == null)
                oss = init();
        }
        return oss;
    }

    public static OSS init() {
        // Credentials come through ExtOSSAuthCredentialsProvider, which is given the token URL, so
        // the client holds no fixed keys.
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
        // The default covers task types with no match, including a null type, since
        // "CP".equals(null) is false; for example "CX" gives taskPictureCollect.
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
        // Example: type "CV", task id "12", user id "7" and file "a.mp4" give
        // "crowd/app/taskVideoCollect/12/7/a.mp4".
        return "crowd/app/" + type + "/" + uploadFileInfo.getTaskId() + "/" + uploadFileInfo.getUserId() + "/" + uploadFileInfo.getFileName();
    }

    /**
     *  云端上传路径：
     *   crowd/app/task_type/taskId/groupId/filename
     */
    public static String getObjectKey(String task_type,String taskId,File senceFile) {

        // task_type goes into the key as given, with no CP/CV mapping, and the third segment is
        // the stored group id, which defaults to 0, not a user id.
        return "crowd/app/" + task_type + "/" + taskId + "/"
                + SharedPreferencesUtils.getGroupId(MyApplication.getContext(), 0) + "/" + senceFile.getName();
    }

    //离线上传oss
    public static String getOfflineObjectKey(String task_type,String taskId,File senceFile) {

        // The user id is read from the utils-package preferences and becomes "000" when none is
        // stored; the value is cast to String.
        String userId = (String)com.collection.audio.client.utils.SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.userIdKey, "000");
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
        // Same type mapping as the one-argument overload, but the last segment is the caller's
        // filename instead of the record's own file name.
        return "crowd/app/" + type + "/" + uploadFileInfo.getTaskId() + "/" + uploadFileInfo.getUserId() + "/" + filename;
    }

    public static String getFeedbackObjectKey(String filename){
        String userId = (String)com.collection.audio.client.utils.SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.userIdKey, "000");
        // Example: user "42" and "log.txt" give "crowd/app/feedback/42/log.txt", and with no
        // stored user the key is "crowd/app/feedback/000/log.txt".
        return "crowd/app/feedback/" + userId + "/" + filename;
    }

    // 判断object是否存在
    public static boolean isExist(String object) {
        // Goes through getInstance so the client exists before use, even if nothing has uploaded
        // yet.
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
        // Both client and service failures end here, so false can mean either that the object is
        // absent or that the check failed.
        return false;
    }

    public static String getBucketName(){
        // Every key built above refers to an object in this one bucket.
        return "example-bucket";
    }
}
