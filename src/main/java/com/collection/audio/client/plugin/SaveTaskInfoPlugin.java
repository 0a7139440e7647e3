/*
 * Cordova bridge for task details and handwritten signatures. saveTaskInfo stores the raw task
 * JSON and copies its task id and data id into their own SharedPreferences keys, which other
 * plugins read later. Both signature actions decode a Base64 image, save it as a file and upload
 * it on a new thread. The uploader posts to mHandler, whose message with what 1 carries the
 * resulting url, and callBack answers the most recent signature call with it.
 */
package com.collection.audio.client.plugin;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.collection.audio.client.MyApplication;
import com.collection.audio.client.http.upload.UploadSingleFile;
import com.collection.audio.client.model.TaskInfo;
import com.collection.audio.client.record.RecordFileManager;
import com.collection.audio.client.utils.Base64Util;
import com.collection.audio.client.utils.SharedPreferencesKey;
import com.collection.audio.client.utils.SharedPreferencesUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 1.保存任务信息
 * 2.签名
 */
public class SaveTaskInfoPlugin extends CordovaPlugin {
    /**
     * Set by each signature call and answered later from mHandler, so only the latest call's
     * context gets the result.
     */
    CallbackContext mCallbackContext;

    UploadSingleFile uploadSingleFile;//上传文件
    private String signatureAction = "signature";// 签名
    private String saveTaskInfoAction = "saveTaskInfo";//保存任务信息
    private String offlineSignatureAction = "offlineSignature";//离线签名

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (saveTaskInfoAction.equals(action)) {
            // A missing first argument throws JSONException out of execute before anything is
            // stored.
            String jsonString = args.getString(0);
            SharedPreferencesUtils.put(MyApplication.getContext(), SharedPreferencesKey.taskInfoKey, jsonString);
            saveTaskInfo(jsonString);
            callbackContext.success();
            return true;
        } else if (signatureAction.equals(action)) {
            mCallbackContext = callbackContext;
            // With no arguments nothing is saved and this callback is never answered.
            if (args.length() > 0) {
                JSONObject param = args.getJSONObject(0);
                String taskId = param.getString("taskId");
                String imageData = param.getString("imageData");
                saveSignature(imageData, taskId);
            }
            return true;
        } else if (offlineSignatureAction.equals(action)) {
            mCallbackContext = callbackContext;
            if (args.length() > 0) {
                JSONObject param = args.getJSONObject(0);
                String imageData = param.getString("imageData");
                // The offline variant reads no taskId from the argument; it uses index 0 of the
                // offline task ids instead.
                String taskId = com.collection.audio.client.offline.utils.SharedPreferencesUtils.getTaskIdStr(MyApplication.getContext(), 0);
                saveOfflineSignature(imageData, taskId);
            }
            return true;
        } else {

            return false;
        }

    }

    public void saveTaskInfo(String param) {
        TaskInfo taskInfo = TaskInfo.objectFromData(param);
        SharedPreferencesUtils.put(MyApplication.getContext(), SharedPreferencesKey.taskIdKey, taskInfo.getTaskId());
        SharedPreferencesUtils.put(MyApplication.getContext(), SharedPreferencesKey.dataIdKey, taskInfo.getDataId());

    }

    /**
     * Shared by both signature kinds. Each upload thread takes its own copy before it starts.
     */
    public static String path = "";

    public void saveSignature(String imageData, final String taskId) {
        path = RecordFileManager.getSignatureFile(MyApplication.getContext());
        final String file = path;
        // The image is decoded and written to disk on the calling thread; only the upload runs on
        // the new thread.
        Bitmap bitmap = Base64Util.stringToBitmap(imageData);
        Base64Util.saveImage(path, bitmap);
        uploadSingleFile = new UploadSingleFile(mHandler);
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadSingleFile.upload(file, taskId);
            }
        }).start();
    }

    public void saveOfflineSignature(String imageData, final String taskId) {
        path = RecordFileManager.getOfflineSignatureFile(MyApplication.getContext());
        final String file = path;
        Bitmap bitmap = Base64Util.stringToBitmap(imageData);
        Base64Util.saveImage(path, bitmap);
        uploadSingleFile = new UploadSingleFile(mHandler);
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadSingleFile.uploadOffline(file, taskId);
            }
        }).start();
    }


    /**
     * A Handler built without a Looper argument binds to the Looper of the thread that creates it,
     * so handleMessage, and with it callBack, runs there rather than on the upload thread.
     */
    private Handler mHandler = new Handler() {

        @Override

        public void handleMessage(

                Message msg) {

            // Only what 1 is handled; any other message is ignored and the signature call is not
            // answered.
            if (msg.what == 1) {
                Bundle bundle = msg.getData();
                String url = bundle.getString("url");
                callBack(url);
            }


        }

    };

    public void callBack(String url) {
        try {
            JSONObject object = new JSONObject();
            object.put("url", url);
            // An empty url means failure: "" gives {"url":"","isSuccess":false}, while a non-empty
            // url gives isSuccess true.
            if (!"".equals(url)) {
                object.put("isSuccess", true);
            } else {
                object.put("isSuccess", false);
            }
            mCallbackContext.success(object);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
