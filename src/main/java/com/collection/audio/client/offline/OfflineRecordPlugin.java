/*
 * Cordova plugin that lets the JavaScript side run offline recording. execute matches the action
 * string, reads the stored task's sentence corpus, starts and stops a RecordManager, and answers
 * volume, duration and audio-file queries. Start actions reply at once. Stop actions keep their
 * CallbackContext in mCallbackContext and answer it only when mHandler receives message 14 or 12,
 * sending analytics first for 14. isRecord, isLong, volume and index are static, so they are
 * shared across plugin instances, and readCorpusToJS is where task data and sentences reach the
 * RecordManager.
 */
package com.collection.audio.client.offline;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.collection.audio.client.MyApplication;
import com.collection.audio.client.offline.data.TaskData;
import com.collection.audio.client.offline.data.TaskInfoData;
import com.collection.audio.client.offline.utils.FileUtils;
import com.collection.audio.client.offline.utils.SharedPreferencesUtils;
import com.collection.audio.client.plugin.SendResultToJs;
import com.collection.audio.client.utils.SystemUtil;
import com.zalletia.audio.VadManager;
import com.zalletia.utils.Driver;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineRecordPlugin extends CordovaPlugin implements UpdataProgress{

    /**
     * Action names the JavaScript side passes to execute; updataProgressAction serves only as the
     * event name for pushed volume updates.
     */
    private String getCorpusAction = "getCorpusAction";
    private String getAudioAddressAction = "getAudioAddressAction";
    private String startAction = "startAction";
    private String stopAction = "stopAction";
    private String updataProgressAction = "updataProgressAction";
    private String getVolumeAction = "getVolumeAction";
    private String getDurationAction = "getDurationAction";
    private String startLongAction = "startLongAction";
    private String stopLongAction = "stopLongAction";
    public static boolean isRecord;
    RecordManager recordManager;
    CallbackContext mCallbackContext;
    ArrayList<TaskInfoData> mTaskInfoDataList;
    public static int volume;
    private TaskData mTaskData;
    public static boolean isLong; //是否录制长时间
    /**
     * Queue id from the latest stop call; in this class it only builds the sentence tag sent to
     * analytics.
     */
    static String index ="";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Created on the first call of any action and then reused, with this plugin as the volume
        // listener and mHandler for results.
        if(recordManager == null){
            recordManager = new RecordManager(MyApplication.getContext(),this,mHandler);
        }

        if (getCorpusAction.equals(action)) {
            callbackContext.success(readCorpusToJS());
            return true;
        }

        //获取音频地址
        if (getAudioAddressAction.equals(action)) {

            if(args.length()>0) {
                int serialNumber = args.getInt(0);
               // getAudioAddress returns an empty string when the index is out of range or
               // decryption fails, and new File("") does not exist, so those cases reach the error
               // branch.
               String audioAddress = getAudioAddress(serialNumber);
               File file = new File(audioAddress);
               if (file.exists()) {
                   callbackContext.success("file://"+audioAddress);
               } else {
                   callbackContext.error("文件不存在");
               }
            }
            return true;
        }

        //开始
        if (startAction.equals(action)) {
            isLong = false;
            if(args.length()>0) {
                //队列ID
                String quickId = args.getString(0);
                // The id arrives as a string, and a non-numeric value throws NumberFormatException
                // out of execute before any callback.
                int id = Integer.parseInt(quickId);
                isRecord = true;
                recordManager.startRecord(id);
            }
            // Success only means recording was requested; the outcome comes through the stop call.
            callbackContext.success("");

            return true;
        }

        //暂停停止
        if (stopAction.equals(action)) {
            if(args.length()>0) {
                //队列ID
                index = args.getString(0);
            }
            isLong = false;
            // Saved so that mHandler can answer later; a second stop before that reply replaces
            // the first callback.
            mCallbackContext = callbackContext;
            isRecord = false;
            recordManager.stopRecord();
            return true;
        }


        //获取音量
        if (getVolumeAction.equals(action)) {
            callbackContext.success(volume);
            return true;
        }

        //获取音频时长
        if (getDurationAction.equals(action)) {

            if(args.length()>0) {
                //队列位置
                int quickID = Integer.parseInt(args.getString(0));
                JSONObject jsonObject = getDuration(quickID);
                callbackContext.success(jsonObject);
            }

            return true;
        }

        //长时间开始录制
        if (startLongAction.equals(action)) {
            isLong = true;
            if(args.length()>0) {
                //队列ID
                String quickId = args.getString(0);
                int id = Integer.parseInt(quickId);
                isRecord = true;
                recordManager.startRecord(id);
            }
            callbackContext.success("");

            return true;
        }

        //长时间结束录音
        if (stopLongAction.equals(action)) {
            if(args.length()>0) {
                //队列ID
                index = args.getString(0);
            }
            isLong = true;
            mCallbackContext = callbackContext;
            isRecord = false;
            recordManager.stopRecord();
            return true;
        }
        return false;
    }

    Handler mHandler = new Handler() {

         @Override
         public void handleMessage(Message msg) {
             switch (msg.what) {

                 case 14:
                     // Message 14 carries an Integer result code in obj and is sent to analytics
                     // before the reply; message 12 replies with code 0.
                     int code = (int)msg.obj;
                     setUmenResult(code);
                     mCallbackContext.success(setRecordParam(code));
                     break;
                 case 12:
                     mCallbackContext.success(setRecordParam(0));
                 break;
             }
         }
     };

    /**
     *    // 获取语料
     */
    public ArrayList<TaskInfoData> readCorpus() {
        // Reloads the sentence list without passing it to recordManager, unlike readCorpusToJS.
        String taskId = SharedPreferencesUtils.getTaskIdStr(MyApplication.getContext(), 0);
        String groupId = SharedPreferencesUtils.getGroupId(MyApplication.getContext(), 0);
        mTaskInfoDataList = FileUtils.readRecordCorpusFile(taskId, groupId);
        return mTaskInfoDataList;
    }

    /**
     *    // 获取语料
     */
    public JSONArray readCorpusToJS() {
        String taskId = SharedPreferencesUtils.getTaskIdStr(MyApplication.getContext(), 0);
        String groupId = SharedPreferencesUtils.getGroupId(MyApplication.getContext(), 0);
        mTaskInfoDataList = FileUtils.readRecordCorpusFile(taskId, groupId);
        mTaskData = FileUtils.getTaskInfo(MyApplication.getContext());
        // Every getCorpusAction call replaces the task data and sentence list held by
        // recordManager.
        recordManager.setData(mTaskData,mTaskInfoDataList);
        JSONArray arr = new JSONArray();
            // Each entry becomes {serialNumber, sentence}; an entry whose put fails is left out,
            // and the rest are still returned.
            for (TaskInfoData s : mTaskInfoDataList) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("serialNumber", s.getQueueSentence());
                    jsonObject.put("sentence", s.getQuestionStr());
                    arr.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }
        return arr;
    }


    /**
     *    // 结果
     */
    public JSONObject setRecordParam(int code) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     *  获取音频存放位置
     *  //前端表明需要获取第几个语音队列,需要从0开始。(例如需要第一个位置采集的音频,则值为 0 ,需要第二个位置的音频则值为1)
     */
    public String getAudioAddress(int index) {
        // The corpus loads lazily when nothing is cached; index is zero-based.
        if (mTaskInfoDataList == null || mTaskInfoDataList.size() <= 0) {
            mTaskInfoDataList = readCorpus();
        }
        String recordWavEncPath = "";
        if (mTaskInfoDataList.size() > index) {
            recordWavEncPath = mTaskInfoDataList.get(index).getRecordWavEncPath();
        }
        String recordWavEncPathUp = recordWavEncPath + ".uploaded";
        if (recordWavEncPath != null
                && (new File(recordWavEncPath).exists() || new File(recordWavEncPathUp).exists())) {
            // Decrypts the .enc file, or its .uploaded copy when the original is gone, into the
            // plain wav path; a return value of 0 is treated as success.
            int resultNum = Driver.decrypt(!new File(recordWavEncPath).exists() ?
                    recordWavEncPathUp : recordWavEncPath, mTaskInfoDataList.get(index).getRecordWavPath());
            if (resultNum == 0) {
                return mTaskInfoDataList.get(index).getRecordWavPath();
            }
        }
        return "";
    }

    /**
     * 音量实时更新
     * @param volume
     */
    @Override
    public void updataProgress(int volume) {
        // Stored in the static field that getVolumeAction reads, and pushed to the page as each
        // value arrives.
        OfflineRecordPlugin.volume = volume;
        SendResultToJs.sendResult(volume,updataProgressAction);
    }

    /**
     * 获取音频时长
     */
    public JSONObject getDuration(int quickID) {

        // A missing list or an id past its end triggers a reload through readCorpusToJS, which
        // also refreshes the data held by recordManager.
        if(mTaskInfoDataList==null||mTaskInfoDataList.size()<=quickID){
            readCorpusToJS();
        }

        String taskId = mTaskInfoDataList.get(quickID).getTaskId();
        String groupId = mTaskInfoDataList.get(quickID).getGroupId();
        String queueSentence =  mTaskInfoDataList.get(quickID).getQueueSentence();
        String folder = UiConfig.FILE_DATA_ROOT_PATH + taskId + "/" + groupId + "/";
        String pathWav = folder + "wav/" + taskId + groupId + queueSentence + ".wav" + ".enc";
        // Splitting on the regex \.wav keeps the text before the first ".wav"; e.g. task T1, group
        // G2 and sentence 3 turn T1G23.wav.enc into T1G23_duration.txt in the same wav folder.
        String durationPath = pathWav.split("\\.wav")[0] + "_duration.txt";
        // VadManager reads totalDuration from the whole wav folder and duration from this
        // sentence's file.
        double totalTime = VadManager.readDirToTotalTime(new File(durationPath).getParent());
        double duration = VadManager.readFileToTotalTime(durationPath);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("duration", duration);
            jsonObject.put("totalDuration", totalTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }


    /**
     * 友盟上传
     */
    public void setUmenResult(int code){
        // Failures are caught here so that the reply sent right after this call in mHandler still
        // goes out.
        try {
            Context context = MyApplication.getContext();
            String systemModel =  SystemUtil.getSystemModel();
            String taskId = SharedPreferencesUtils.getTaskIdStr(MyApplication.getContext(), 0);
            String groupId = SharedPreferencesUtils.getGroupId(MyApplication.getContext(), 0);
            Map<String, String> map = new HashMap<>();
            map.put("taskId", taskId);
            // The sentence tag joins the task and group ids with the last stop's queue id, e.g.
            // T1G2_3.
            map.put("sentence", taskId+groupId+"_"+index);
            map.put("code", ""+code);
            map.put("model", Build.MODEL);
            map.put("device", systemModel+"_"+code);
            MobclickAgent.onEvent(context, "record_check_result_quick", map);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
