package com.collection.audio.client.plugin;

import android.content.Context;

import com.collection.audio.client.MyApplication;
import com.collection.audio.client.R;
import com.collection.audio.client.UrlConfig;
import com.collection.audio.client.database.UploadFileInfo;
import com.collection.audio.client.http.upload.UploadFile;
import com.collection.audio.client.http.upload.UploadStatus;
import com.collection.audio.client.model.TaskInfo;
import com.collection.audio.client.record.AudioRecoredThread;
import com.collection.audio.client.record.RecordFileManager;
import com.collection.audio.client.record.WavRead;
import com.collection.audio.client.utils.MD5Util;
import com.collection.audio.client.utils.SharedPreferencesKey;
import com.collection.audio.client.utils.SharedPreferencesUtils;
import com.collection.audio.client.utils.SystemUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 录音
 *      stop返回的data：
 *      {
 *          code:'检测结果，0为通过',
 *          path:''
 *      }
 */

public class AudioRecordPlugin extends CordovaPlugin {
    private String startAction = "start";
    private String stopAction = "stop";
    private String getCacheListAction = "getCacheList";
    /**
     * Created lazily by start and used by stop without being rebuilt, so start must run before
     * stop.
     */
    AudioRecoredThread audioRecord;
    /**
     * Sample rate the current recorder was built for; it stays 0 until the first start.
     */
    int currentSampleRate;

    void initReocrd() {
        audioRecord = new AudioRecoredThread();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (startAction.equals(action)) {
            // With no arguments the action is still claimed, but no reply is sent back to JS.
            if (args.length() > 0) {
                start(args.getString(0));
                callbackContext.success("start");
            }
            return true;
        } else if (stopAction.equals(action)) {
            if (args.length() > 0) {
                String number = args.getString(0);
                // stop may already have deleted a failing file, yet its path is still computed and
                // returned with the nonzero code.
                int result = stop(number);
                String audioAddress = getAudioAddress(number);
                // The analytics event is sent before the reply. Its own failures are caught
                // inside, so they never block the reply.
                setUmenResult(result, number);
                JSONObject json = setRecordParam(result, audioAddress);
                callbackContext.success(json);
            }
            return true;
        } else if ("getAudioAddress".equals(action)) {
            if (args.length() > 0) {
                String audioAddress = getAudioAddress(args.getString(0));
                File file = new File(audioAddress);
                if (file.exists()) {
                    callbackContext.success("file://" + audioAddress);

                } else {
                    callbackContext.error("文件不存在");
                }
            }
            return true;
        } else if (getCacheListAction.equals(action)) {
            callbackContext.success(TaskUtil.getRecordList());
            return true;
        }
        // Returning false makes Cordova treat the action as unknown.
        return false;
    }

    public JSONObject setRecordParam(int code, String path) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
            jsonObject.put("path", path);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * 开始录音
     *
     * @param number
     */
    public void start(String number) {
        int currentSampleRate = UrlConfig.getSampleRateInHz();
        // A rate change between starts, for example from 16000 to 44100, builds a new thread that
        // replaces the old one in the field.
        if (audioRecord == null || this.currentSampleRate != currentSampleRate) {
            this.currentSampleRate = currentSampleRate;
            initReocrd();
        }
        audioRecord.startRecord(number);
    }

    /**
     * 停止录音
     *
     * @param number 录音编号
     * @return 检测结果，0为通过
     */
    public int stop(String number) {
        audioRecord.stopRecord();
        try {
            // The 200 ms pause separates stopping the recorder from reading the file back for the
            // check.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        //文件路径
        String audioAddress = getAudioAddress(number);
        int result;
        WavRead wav = new WavRead(audioAddress);
        // The number must parse as an integer; otherwise NumberFormatException leaves this method
        // before any check runs.
        int currentIndex = Integer.parseInt(number);
        // At 16000 Hz the clip goes through the VAD check with its index, and any other rate uses
        // the plain check. In both cases 0 means the clip passed.
        if (UrlConfig.getSampleRateInHz() == 16000) {
            result = wav.isRightForVad(audioAddress, currentIndex);
        } else {
            result = wav.Isright(audioAddress);
        }
        // A passing clip is queued for upload. A failing one is removed from the task records and
        // from disk, so nothing of it remains to upload.
        if (result == 0) {
            addUploadInfo(number);
        } else {
            TaskUtil.delete(number, audioAddress);
            new File(audioAddress).delete();
        }
        return result;
    }

    /**
     * 获取录音路径
     *
     * @param number
     * @return
     */
    public String getAudioAddress(String number) {
        return RecordFileManager.getRecordFile(MyApplication.getContext(), number);
    }


    /**
     * 添加上传文件
     *
     * @param recrdid
     */
    public void addUploadInfo(String recrdid) {
        // These defaults are used when no user, task or data id has been saved yet.
        String userId = (String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.userIdKey, "000");
        String taskId = (String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.taskIdKey, "1218");
        String dataId = (String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.dataIdKey, "000");
        UploadFileInfo info = new UploadFileInfo();
        info.setUserId(userId);
        info.setTaskId(taskId);
        info.setNumber(recrdid);
        String path = getAudioAddress(recrdid);
        File f = new File(path);
        info.setFileName(f.getName());
        info.setFilePath(path);
        info.setFileLength(f.length());
        info.setUploadState(0);
        info.setDataId(dataId);
        String taskInfo = (String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.taskInfoKey, "");
        // The task name and type come from task JSON stored in preferences rather than from the
        // recording itself.
        TaskInfo task = TaskInfo.objectFromData(taskInfo);
        info.setTaskName(task.getTaskName());
        info.setTaskType(task.getTaskType());
        info.setUploadState(UploadStatus.UPLOAD_STATUS_INIT);
        // The MD5 of the file contents is stored with the record, next to its length, before the
        // upload starts.
        String fileMd5String = MD5Util.getFileMD5String(f);
        info.setMd5(fileMd5String);
        UploadFile uploadFile = new UploadFile();
        uploadFile.uploadRecordFile(info);
    }

    /**
     * 设置友盟结果统计
     */
    public void setUmenResult(int result, String recrdid) {
        try {
            Context context = MyApplication.getContext();
            // The result code indexes this string array. A code outside its bounds, such as a
            // negative one, throws, the exception is caught below, and no event is sent.
            String[] resultDescrption = context.getResources().getStringArray(R.array.check_result);
            String name = RecordFileManager.getRecordFileName(context, recrdid);
            String device = SystemUtil.getSystemModel();
            Map<String, String> map = new HashMap<>();
            map.put("name", name);
            map.put("code", result + "");
            map.put("description", resultDescrption[result]);
            // The device model is joined with the code, so model "X1" with result 2 gives "X1_2".
            map.put("device", device + "_" + result);
            MobclickAgent.onEvent(context, "record_check_result", map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
