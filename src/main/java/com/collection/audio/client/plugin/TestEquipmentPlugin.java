/*
 * Cordova plugin for a device test recording. start begins recording, stop ends it and reports a
 * check status, whole-second duration and file path, and saveAudioConfigAction writes the given
 * JSON array as text into freedomConfig.txt in the record folder. The recorder is created lazily
 * on the first start and kept in audioRecord, so stop expects start to have run earlier. The
 * plugin hands itself to the recorder as its finish listener.
 */
package com.collection.audio.client.plugin;

import android.util.Log;

import com.collection.audio.client.MyApplication;
import com.collection.audio.client.record.FreedomRecoredThread;
import com.collection.audio.client.record.RecordFileManager;
import com.collection.audio.client.record.RecordFinishInterface;
import com.collection.audio.client.record.WavRead;
import com.collection.audio.client.offline.utils.FileUtils;
import com.zalletia.audio.Sox;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestEquipmentPlugin extends CordovaPlugin implements RecordFinishInterface {

    /**
     * 当前录音类
     */
    FreedomRecoredThread audioRecord;

    /**
     * 开始录音
     */
    private String startAction = "start";


    /**
     * 停止录音
     */
    private String stopAction = "stop";

    /**
     * 获取缓存列表
     */
    private String getCacheListAction = "getCacheList";

    /**
     * 保存录音配置
     */

    public final String saveAudioConfigAction = "saveAudioConfigAction";

    void initReocrd() {

        audioRecord = new FreedomRecoredThread(
                this);

    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if (startAction.equals(action)) {

            // Test recordings always use the fixed subject id 1099.
            this.start("1099");

            callbackContext.success("start");

            return true;
        }

        if (stopAction.equals(action)) {

            // With no subject argument nothing is stopped and no reply is sent.
            if (args.length() > 0) {
                String subId = args.getString(0);
                JSONObject data = this.stop(subId);

                callbackContext.success(data);
            }
            return true;
        }


        if (saveAudioConfigAction.equals(action)) {

            try {
                // A missing or non-array first argument is answered with an error.
                JSONArray data = args.getJSONArray(0);
                Log.e("---------dddd", "----------ddddd" + data.toString());
                saveTaskConfig(data.toString());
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

    public void start(String subJectId) {

        if (audioRecord == null) {
            initReocrd();
        }

        audioRecord.startRecord(subJectId);
    }

    public JSONObject stop(String timestamp) {


        // audioRecord is still null here if start never ran.
        String path = audioRecord.stopRecord();

        try {
            // Waits 200 ms after stopping before the file is opened and checked.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        WavRead wavRead = new WavRead(path);

        int status = 0;

        // Sox.check results map to status: -100 gives 1, -200 gives 2, and any other value leaves
        // 0.
        int result = Sox.check(path);

        if (result == -100) {
            status = 1;
        } else if (result == -200) {
            status = 2;
        }

        double duration = wavRead.getDuration(path);

        // The cast truncates toward zero, e.g. 3.8 seconds becomes 3.
        int effectiveDuration = (int) (duration);

        JSONObject resultObj = new JSONObject();

        try {
            resultObj.put("status", status);
            resultObj.put("effectiveDuration", effectiveDuration);
            resultObj.put("path", path);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resultObj;
    }

    /**
     * 保存录音配置文件
     */
    public void saveTaskConfig(String value) {

        // The file name is appended directly to the path returned by
        // RecordFileManager.getRecordFilePath.
        FileUtils.writeInfoFileSdcard(RecordFileManager.getRecordFilePath(MyApplication.getContext()) + "freedomConfig.txt", value);

    }

    @Override
    public void isFinishRecord(String path, String subJectId, int time) {

    }
}
