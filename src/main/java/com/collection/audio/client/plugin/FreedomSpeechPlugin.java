/*
 * Cordova plugin for free-form recording in which the recorder thread reports completion through a
 * callback rather than stop returning a result. start keeps the screen on and starts a lazily
 * created recorder. stop clears the keep-on flag, remembers the JS callback and asks the recorder
 * to stop; the finish then arrives through isFinishRecord, or from stop itself when nothing was
 * started, and goes to finishResult. finishResult measures a passing file's duration, replies to
 * JS with status, duration and path, and queues the file for upload, while failing results reply
 * with zero duration. saveAudioConfigAction writes a JSON array of settings to a text file in the
 * record directory.
 */
package com.collection.audio.client.plugin;

import android.app.Activity;
import android.view.WindowManager;

import com.collection.audio.client.MyApplication;
import com.collection.audio.client.activity.MainActivity;
import com.collection.audio.client.database.UploadFileInfo;
import com.collection.audio.client.http.upload.UploadFile;
import com.collection.audio.client.http.upload.UploadStatus;
import com.collection.audio.client.model.TaskInfo;
import com.collection.audio.client.record.FreedomRecoredThread;
import com.collection.audio.client.record.RecordFileManager;
import com.collection.audio.client.record.RecordFinishInterface;
import com.collection.audio.client.record.WavRead;
import com.collection.audio.client.offline.utils.FileUtils;
import com.collection.audio.client.utils.MD5Util;
import com.collection.audio.client.utils.SharedPreferencesKey;
import com.collection.audio.client.utils.SharedPreferencesUtils;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自由发音录音
 * <p>
 * stop 返回data:
 * {
 * 'status':'',//录音结果，0为通过
 * 'effectiveDuration':'',//有效音频时长
 * 'path':''//录音地址
 * }
 */

public class FreedomSpeechPlugin extends CordovaPlugin implements RecordFinishInterface {
    private String startAction = "start";
    public final String saveAudioConfigAction = "saveAudioConfigAction";
    private String stopAction = "stop";
    private String getCacheListAction = "getCacheList";
    public String fileName = "";
    FreedomRecoredThread audioRecord;
    /**
     * Set by stop. Every finish reply goes through it, so it must be set before the recorder
     * reports.
     */
    CallbackContext finishCallbackContext;
    /**
     * Read from the static field when the plugin is constructed; used only to toggle the
     * keep-screen-on flag.
     */
    Activity mactivity = MainActivity.mainActivity;
    /**
     * Recomputed on each passing finish; stays 0 when the file is missing.
     */
    int duration = 0;

    void initReocrd() {
        audioRecord = new FreedomRecoredThread(this);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (startAction.equals(action)) {
            if (args.length() > 0) {
                start(args.getString(0));
                callbackContext.success("start");
            }
            return true;
        } else if (stopAction.equals(action)) {
            // Saved before the argument check; with no arguments nothing is stopped and no reply
            // is sent.
            finishCallbackContext = callbackContext;
            if (args.length() > 0) {
                stop(args.getString(0));
            }
            return true;
        } else if (getCacheListAction.equals(action)) {
            callbackContext.success(TaskUtil.getRecordList());
            return true;
        } else if (saveAudioConfigAction.equals(action)) {
            try {
                // A missing or non-array argument is answered with an error.
                saveTaskConfig(args.getJSONArray(0).toString());
            } catch (Exception e) {
                e.printStackTrace();
                callbackContext.error("参数错误");
                return true;
            }
            callbackContext.success();
            return true;
        }
        return false;
    }

    /**
     * 开始录音
     *
     * @param number 任务id
     */
    public void start(String number) {
        // Keeps the display awake for the whole recording; stop clears the flag again.
        setScreen(true);
        // Once built, the recorder is reused for every later recording, whatever the settings.
        if (audioRecord == null) {
            initReocrd();
        }
        audioRecord.startRecord(number);
    }

    /**
     * 停止录音，结果通过 isFinishRecord 回调
     *
     * @param number 录音任务id
     */
    public void stop(String number) {
        setScreen(false);
        if (audioRecord == null) {
            // Nothing was started: answered as a failed recording.
            finishResult("", number, -1);
            return;
        }
        // The reply comes later through isFinishRecord, not from this method.
        audioRecord.stopRecord();
    }


    /**
     * 添加上传文件
     *
     * @param recrdid
     */
    public void addUploadInfo(String recrdid, String path, int validTime) {
        String userId = (String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.userIdKey, "000");
        String taskId = (String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.taskIdKey, "1218");
        String dataId = (String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.dataIdKey, "000");
        UploadFileInfo info = new UploadFileInfo();
        info.setUserId(userId);
        info.setTaskId(taskId);
        info.setNumber(recrdid);
        // The duration measured in finishResult is stored with the upload record.
        info.setEffectiveDuration(validTime);
        File f = new File(path);
        info.setFileName(f.getName());
        info.setFilePath(path);
        info.setFileLength(f.length());
        info.setUploadState(0);
        info.setDataId(dataId);
        String taskInfo = (String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.taskInfoKey, "");
        TaskInfo task = TaskInfo.objectFromData(taskInfo);
        info.setTaskName(task.getTaskName());
        info.setTaskType(task.getTaskType());
        info.setUploadState(UploadStatus.UPLOAD_STATUS_INIT);
        String fileMd5String = MD5Util.getFileMD5String(f);
        info.setMd5(fileMd5String);
        UploadFile uploadFile = new UploadFile();
        uploadFile.uploadRecordFile(info);

    }


    public void saveTaskConfig(String taskConfig) {
        String saveDir = RecordFileManager.getRecordFilePath(MyApplication.getContext());
        // The name is appended directly to the directory string, so the directory must end with a
        // separator for the file to land inside it.
        FileUtils.writeInfoFileSdcard(saveDir + "freedomConfig.txt", taskConfig);
    }

    @Override
    public void isFinishRecord(String path, String number, int result) {
        finishResult(path, number, result);
    }

    public void finishResult(String path, String number, int result) {
        // Any nonzero result replies with duration 0 and skips the upload.
        if (result != 0) {
            setFinishCallbackContext(path, result, 0);
        } else {
            duration = 0;
            File file = new File(path);
            // A passing result whose file is missing still replies and still queues the upload,
            // with duration 0.
            if (file.exists()) {
                WavRead read = new WavRead(path);
                // The cast to int drops any fractional part of the measured duration.
                duration = (int) read.getDuration(path);
            }
            // JS gets its reply before the upload record and MD5 are built.
            setFinishCallbackContext(path, result, duration);
            addUploadInfo(number, path, duration);
        }
    }

    public void setFinishCallbackContext(String path, int result, int duration) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", result);
            jsonObject.put("effectiveDuration", duration);
            jsonObject.put("path", path);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        finishCallbackContext.success(jsonObject);
    }


    public void setScreen(boolean on) {
        // The window flag is changed on the activity's UI thread, whichever thread calls this
        // method.
        mactivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (on) {
                    mactivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    mactivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }
}
