/*
 * Uploads one file to OSS with a resumable request and reports the result as one Handler message.
 * That message holds the decoded object URL, or an empty string on any failure. upload and
 * uploadOffline differ only in how the object key is built, and upload also logs. Both block the
 * calling thread until the OSS task ends. The task in flight is kept in a static field shared by
 * every instance, and stopUpload cancels it when the network type is 0 and the onlyWifi preference
 * is 1.
 */
package com.collection.audio.client.http.upload;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;
import com.collection.audio.client.MyApplication;
import com.collection.audio.client.UrlConfig;
import com.collection.audio.client.http.oss.OSSConfiguration;
import com.collection.audio.client.utils.NetUtils;
import com.collection.audio.client.utils.SharedPreferencesKey;
import com.collection.audio.client.utils.SharedPreferencesUtils;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 上传单个文件
 */
public class UploadSingleFile {
    //当前上传OSSAsyncTask
    public static OSSAsyncTask resumableTask;
    /**
     * Receives the result message built by callBack; it must be non-null, or callBack throws.
     */
    Handler handler;

    public UploadSingleFile(Handler handler) {
        this.handler = handler;
    }

    public void upload(final String filePath, final String taskId) {
        try {
            File file = new File(filePath);
            OSS oss = OSSConfiguration.getInstance();
            String bucketName = OSSConfiguration.getBucketName();
            // The object key uses the "signature" prefix together with the task id and file, so
            // uploads for the same task end up under one key scheme.
            String object = OSSConfiguration.getObjectKey("signature", taskId, file);
            final String uploadFilePath = file.getAbsolutePath();
            // The SDK keeps its resume checkpoints in this directory, so an interrupted upload of
            // the same file can continue instead of restarting.
            String recordDirectory = UrlConfig.FILE_DATA_ROOT_PATH + "/oss_record/";

            File recordDir = new File(recordDirectory);
            // 要保证目录存在，如果不存在则主动创建
            if (!recordDir.exists()) {
                recordDir.mkdirs();
            }

            ResumableUploadRequest resumableUploadRequest = new ResumableUploadRequest(bucketName, object, uploadFilePath, recordDirectory);
            Map<String, String> callbackParam = new HashMap<String, String>();
            // The task id travels with the request, so the SDK callbacks can read it back from
            // request.getCallbackParam().
            callbackParam.put("taskId", taskId);
            resumableUploadRequest.setCallbackParam(callbackParam);
            // 可以设置上传过程中的回调进度，如果不需要，则置为null。
            OSSProgressCallback<ResumableUploadRequest> progressCallback = new OSSProgressCallback<ResumableUploadRequest>() {
                @Override
                public void onProgress(ResumableUploadRequest request, long currentSize, long totalSize) {
                    String tId = request.getCallbackParam().get("taskId").toString();
                }
            };

            resumableUploadRequest.setProgressCallback(progressCallback);

            //保存当前OSSAsyncTask
            OSSAsyncTask task = resumableTask = oss.asyncResumableUpload(resumableUploadRequest, new OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult>() {

                @Override
                public void onSuccess(ResumableUploadRequest request, ResumableUploadResult result) {
                    String url = result.getLocation();
                    // The location comes back URL-encoded; it is decoded before it is handed on,
                    // so receivers get a plain URL.
                    url = URLDecoder.decode(url);
                    Log.e("-----------url", "-----------url" + uploadFilePath);
                    Log.e("-----------url", "-----------url--" + result.getBucketName());
                    callBack(url);
                }

                @Override
                public void onFailure(ResumableUploadRequest request, ClientException clientException, ServiceException serviceException) {
                    // 请求异常
                    if (clientException != null) {
                        // 本地异常如网络异常等
                        clientException.printStackTrace();
                    }
                    if (serviceException != null) {
                        // 服务异常
                        serviceException.printStackTrace();
                    }
                    Log.e("-----------url", "-----------urlfail");
                    // An empty URL is the failure signal; the receiver cannot tell a client error
                    // from a service error.
                    callBack("");
                }
            });

            // Blocks until the OSS task ends, so this method must run off the main thread.
            task.waitUntilFinished();
        } catch (Exception e) {
            e.printStackTrace();
            // An exception thrown while building or starting the request still yields exactly one
            // failure message.
            callBack("");
        }

    }

    /**
     * 上传离线文件
     */
    public void uploadOffline(final String filePath, final String taskId) {
        try {
            File file = new File(filePath);
            OSS oss = OSSConfiguration.getInstance();
            String bucketName = OSSConfiguration.getBucketName();
            // The only difference from upload: the key comes from getOfflineObjectKey instead of
            // getObjectKey.
            String object = OSSConfiguration.getOfflineObjectKey("signature", taskId, file);
            final String uploadFilePath = file.getAbsolutePath();
            String recordDirectory = UrlConfig.FILE_DATA_ROOT_PATH + "/oss_record/";

            File recordDir = new File(recordDirectory);
            // 要保证目录存在，如果不存在则主动创建
            if (!recordDir.exists()) {
                recordDir.mkdirs();
            }

            ResumableUploadRequest resumableUploadRequest = new ResumableUploadRequest(bucketName, object, uploadFilePath, recordDirectory);
            Map<String, String> callbackParam = new HashMap<String, String>();
            callbackParam.put("taskId", taskId);
            resumableUploadRequest.setCallbackParam(callbackParam);
            // 可以设置上传过程中的回调进度，如果不需要，则置为null。
            OSSProgressCallback<ResumableUploadRequest> progressCallback = new OSSProgressCallback<ResumableUploadRequest>() {
                @Override
                public void onProgress(ResumableUploadRequest request, long currentSize, long totalSize) {
                    String tId = request.getCallbackParam().get("taskId").toString();
                }
            };

            resumableUploadRequest.setProgressCallback(progressCallback);

            OSSAsyncTask task = resumableTask = oss.asyncResumableUpload(resumableUploadRequest, new OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult>() {

                @Override
                public void onSuccess(ResumableUploadRequest request, ResumableUploadResult result) {
                    String url = result.getLocation();
                    url = URLDecoder.decode(url);
                    callBack(url);
                }

                @Override
                public void onFailure(ResumableUploadRequest request, ClientException clientException, ServiceException serviceException) {
                    // 请求异常
                    if (clientException != null) {
                        // 本地异常如网络异常等
                        clientException.printStackTrace();
                    }
                    if (serviceException != null) {
                        // 服务异常
                        serviceException.printStackTrace();
                    }
                    callBack("");
                }
            });

            task.waitUntilFinished();
        } catch (Exception e) {
            e.printStackTrace();
            callBack("");
        }

    }

    /**
     * 回调
     *
     * @param url
     */
    public void callBack(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        Message msg = new Message();
        msg.setData(bundle);
        msg.what = 1;
        handler.sendMessage(msg);
    }

    public void stopUpload() {
        int networkType = NetUtils.getNetworkType(MyApplication.getContext());
        // Cancels only when both conditions hold: network type 0 and the stored onlyWifi value
        // equal to 1, with 0 as the default when the preference is unset.
        if (networkType == 0 && ((int) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.onlyWifiKey, 0)) == 1) {
            if (resumableTask != null) {
                //如果断开网络，则上传停止，释放资源
                resumableTask.cancel();
                // Clearing the field makes a later call a no-op until another upload stores a new
                // task.
                resumableTask = null;
            }
        }
    }
}
