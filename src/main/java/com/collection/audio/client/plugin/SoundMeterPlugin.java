/*
 * Measures microphone loudness for the web layer. start opens a 16 kHz mono 16-bit AudioRecord and
 * a background thread that reads a buffer about every 50 ms and stores its level in decibels in
 * volume. getSoundVolume reads that field, and stop or destroy release the recorder, which also
 * ends the thread. The audio source is MIC when the task config asks for it, otherwise
 * VOICE_RECOGNITION. saveAudioConfigAction writes config text to config.txt in the record
 * directory.
 */
package com.collection.audio.client.plugin;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.collection.audio.client.MyApplication;
import com.collection.audio.client.record.AudioConfig;
import com.collection.audio.client.record.RecordFileManager;
import com.collection.audio.client.offline.utils.FileUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取分贝
 */
public class SoundMeterPlugin extends CordovaPlugin {
    /**
     * Replaced on every execute call; startSoundMeter answers start through it.
     */
    CallbackContext mCallbackContext;
    double volume;

    static final int SAMPLE_RATE_IN_HZ = 16000;
    /**
     * Computed once at class load, in bytes, and used below both as the AudioRecord buffer size
     * and as the number of shorts per read.
     */
    static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ,
            AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
    public final String saveAudioConfigAction = "saveAudioConfigAction";
    AudioConfig audioConfig;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        mCallbackContext = callbackContext;
        Log.e("------------volume", "------------action" + action);
        if ("start".equals(action)) {
            isGetVoiceRun = true;
            startSoundMeter();
              return true;
        } else if ("stop".equals(action)) {
            destroyRecord();
            callbackContext.success("");
            return true;
        } else if ("getSoundVolume".equals(action)) {
            double volume = getVolume();
            Log.e("------------volume", "------------volume" + volume);
            // Truncated to int, so 43.7 dB is reported as 43.
            callbackContext.success((int)volume);
            return true;
        } else if ("destroy".equals(action)) {
            destroyRecord();
            callbackContext.success("");
            return true;
        }else if(saveAudioConfigAction.equals(action)){
            // With no arguments nothing is written but success is still sent. A first argument
            // that is not an object gives an error instead.
            if(args.length()>0){
                try {
                    JSONObject jsonObject = args.getJSONObject(0);
                    saveTaskConfig(jsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackContext.error("参数错误");
                    return true;
                }
            }
            callbackContext.success();
            return true;
        }
        return false;
    }

    /**
     * volatile so the reader thread sees when destroyRecord nulls it or a new start replaces it.
     */
    volatile AudioRecord mAudioRecord;

    private void initAudioRecord() {
        // Any existing recorder is released first, which also ends its reader thread.
        if (mAudioRecord != null) {
            destroyRecord();
        }
        //开启麦克风录制
        audioConfig = AudioConfig.readTaskConfig();
        int audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
        if (audioConfig != null) {
            if ("MIC".equals(audioConfig.getSoundSourceSetting()) || "mic".equals(audioConfig.getSoundSourceSetting())) {
                audioSource = MediaRecorder.AudioSource.MIC;
            }
        }
        mAudioRecord = new AudioRecord(audioSource, SAMPLE_RATE_IN_HZ,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);

    }

    public void startSoundMeter() {
        initAudioRecord();
        if (mAudioRecord == null) {
            return;
        }
        isGetVoiceRun = true;
        mAudioRecord.startRecording();
        // The start call is answered here, once recording has begun and before the reader thread
        // starts.
        mCallbackContext.success("");
        // The thread keeps its own reference so it can notice when the field points elsewhere and
        // stop.
        final AudioRecord record = mAudioRecord;
        new Thread(new Runnable() {
            @Override
            public void run() {
                short[] bin = new short[BUFFER_SIZE];
                long v = 0;
                // 每次读取的数量
                int r = BUFFER_SIZE;
                // Loops until destroyRecord clears isGetVoiceRun or a new start replaces the recorder.
                while (isGetVoiceRun && record == mAudioRecord) {
                    r = record.read(bin, 0, BUFFER_SIZE);
                    v = 0;
                    for (int i = 0; i < BUFFER_SIZE; i++) {
                        // Each square fits in an int (32768² = 1,073,741,824), and the running sum
                        // is a long so that many samples cannot overflow it.
                        v += bin[i] * bin[i];
                    }
                    //得到分贝
                    volume = Math.log10(v / (double) r) * 10;
                    try {
                        // Pauses 50 ms between reads so the field is refreshed at a steady pace.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

    volatile boolean isGetVoiceRun;


    /**
     * Returns 0 once stopped, hiding the last reading that volume still holds.
     */
    public double getVolume() {
        if (isGetVoiceRun) {
            return volume;
        } else {
            return 0;
        }
    }

    public void destroyRecord() {
        if (mAudioRecord != null) {
            //停止状态为停止并释放
            isGetVoiceRun = false;
            //释放
            //先判断是否录制中
            if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                //表示当前状态为：正在录制
                mAudioRecord.stop();
            }
            mAudioRecord.release();
            // With the field null, later stop or destroy calls do nothing and the reader loop ends
            // on the reference mismatch.
            mAudioRecord = null;
        }
    }
    public void saveTaskConfig(String result){
        // The path is the record directory path with "config.txt" appended, and the JSON text is
        // written unchanged.
        FileUtils.writeInfoFileSdcard(RecordFileManager.getRecordFilePath(MyApplication.getContext()) + "config.txt", result);
    }
}
