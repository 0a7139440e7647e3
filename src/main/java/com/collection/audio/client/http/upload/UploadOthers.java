/*
 * Uploads one feedback file to OSS on a new thread using a resumable upload and reports the result
 * to the given Handler. A success posts what 200 with a JSON object holding the local path and the
 * decoded OSS location, and a failure posts what 201 with no object. The feedback object key comes
 * from OSSConfiguration, which also supplies the client and the bucket.
 */
package com.collection.audio.client.http.upload;

import android.os.Handler;
import android.os.Message;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;
import com.collection.audio.client.UrlConfig;
import com.collection.audio.client.http.oss.OSSConfiguration;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadOthers {

    /**
     * Gets the result messages; it delivers them on its own looper, not on the upload thread.
     */
    public Handler mHandler;

    public UploadOthers(Handler mHandler) {
        this.mHandler = mHandler;
    }

    public void uploadToOSS(String path){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The file is built on the worker thread, so every OSS call below stays off the
                // caller's thread.
                final File senceFile = new File(path);
                OSS oss = OSSConfiguration.getInstance();
                String bucketName = OSSConfiguration.getBucketName();
                String objectKey = OSSConfiguration.getFeedbackObjectKey(senceFile.getName());
                String filePath = senceFile.getAbsolutePath();
                // This folder holds the resumable-upload record files that let an interrupted
                // upload continue.
                String tmpFilePath = UrlConfig.FILE_DATA_ROOT_PATH + "/oss_record/";

                File recordDir = new File(tmpFilePath);
                // 要保证目录存在，如果不存在则主动创建
                if (!recordDir.exists()) {
                    // Needed because the upload has to write its record files into this folder.
                    recordDir.mkdirs();
                }

                ResumableUploadRequest put = new ResumableUploadRequest(bucketName, objectKey, filePath, tmpFilePath);
                // Keeps the uploaded parts and the record when the upload is cancelled, so a later
                // attempt can resume.
                put.setDeleteUploadOnCancelling(false);

                final Map<String, String> params = new HashMap<>();
                // The local path rides on the request and is read back in onSuccess from
                // request.getCallbackParam().
                params.put("path", path);
                put.setCallbackParam(params);
                // The progress callback is empty, so progress is never reported to the Handler.
                put.setProgressCallback(new OSSProgressCallback<ResumableUploadRequest>() {
                    @Override
                    public void onProgress(ResumableUploadRequest request, long currentSize, long totalSize) {
                    }
                });

                // asyncResumableUpload为异步调用方法，此处等待其完成
                OSSAsyncTask task = oss.asyncResumableUpload(put, new OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult>() {
                    @Override
                    public void onSuccess(ResumableUploadRequest request, ResumableUploadResult result) {
                        // The returned location is URL-decoded so the page gets a readable OSS
                        // path.
                        String OSSPath = URLDecoder.decode(result.getLocation());
                        String path = (String) request.getCallbackParam().get("path");
                        JSONObject resultJSON = new JSONObject();
                        try {
                            resultJSON.put("path",path);
                            resultJSON.put("OSSPath",OSSPath);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Message message = new Message();
                        message.obj = resultJSON;
                        // 200 marks success, and obj holds {"path", "OSSPath"}.
                        message.what = 200;
                        mHandler.sendMessage(message);
                    }

                    @Override
                    public void onFailure(ResumableUploadRequest request, ClientException clientExcepion,
                                          ServiceException serviceException) {
                        if (clientExcepion != null) {
                            clientExcepion.printStackTrace();
                        }
                        if (serviceException != null) {
                            serviceException.printStackTrace();
                        }
                        Message message = new Message();
                        // 201 marks failure; obj stays null and both exceptions are only printed.
                        message.what = 201;
                        mHandler.sendMessage(message);
                    }
                });
                // Blocks this worker thread until the upload ends, so the thread lasts as long as
                // the upload; the caller's thread never waits.
                task.waitUntilFinished();
            }
        }).start();
    }
}
