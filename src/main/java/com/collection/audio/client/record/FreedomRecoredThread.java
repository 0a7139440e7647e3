/*
 * Records 16-bit mono PCM for a freedom-mode take as the plain recorder does, with the same start
 * counter, temp .raw file, WAV conversion and move. While streaming, it also checks each five
 * seconds of samples and pushes the result to the page. When the take ends it reports the WAV
 * path, index and a result code through RecordFinishInterface. getParam gathers the task
 * identifiers from shared preferences once per take for those status messages.
 */
package com.collection.audio.client.record;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.collection.audio.client.MyApplication;
import com.collection.audio.client.UrlConfig;
import com.collection.audio.client.model.TaskInfo;
import com.collection.audio.client.plugin.SendResultToJs;
import com.collection.audio.client.offline.utils.FileUtils;
import com.collection.audio.client.utils.SharedPreferencesKey;
import com.collection.audio.client.utils.SharedPreferencesUtils;
import com.zalletia.audio.FreedomCheckMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FreedomRecoredThread {

    /**
     * Shared by all instances, so takes run strictly one after another on one thread.
     */
    private static final ExecutorService recordExecutor = Executors.newSingleThreadExecutor();

    AudioRecord audioRecord;

    private int bufferSizeInBytes = 0;

    String outWavFile = "";
    int SampleRate = 16000;
    int res = 0;
    public volatile boolean isRecord;
    // Counts the starts; a worker records only while its start is the latest.
    volatile int starts;
    public Context mContext;
    public String currentIndex;

    AudioConfig audioConfig;

    /**
     * Called from the executor thread at the end of the worker's run.
     */
    RecordFinishInterface recordFinishInterface;

    /**
     * 构造函数，初始化参数
     *
     */
    public FreedomRecoredThread(RecordFinishInterface recordFinishInterface) {
        this.recordFinishInterface = recordFinishInterface;
        init();
    }

    private void init() {
        SampleRate = UrlConfig.getSampleRateInHz();
        mContext = MyApplication.getContext();
        bufferSizeInBytes = AudioRecord.getMinBufferSize(SampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        if (audioConfig == null) {
            audioConfig = AudioConfig.readTaskConfig();
        }

        // When config.txt is missing, readTaskConfig gave null, so voice recognition stays the
        // source.
        int inputSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
        if (audioConfig != null) {

            if ("MIC".equals(audioConfig.getSoundSourceSetting()) || "mic".equals(audioConfig.getSoundSourceSetting())) {

                inputSource = MediaRecorder.AudioSource.MIC;
            }
        }
        audioRecord = new AudioRecord(inputSource, SampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);
    }

    /**
     * starts is incremented before the worker is built because the worker copies it and
     * currentIndex in field initializers; after three starts the third worker holds 3 and leaves
     * its loop once a fourth start happens.
     */
    public void startRecord(String currentIndex) {
        if (isRecord) {
            return;
        }
        this.currentIndex = currentIndex;
        audioRecord.startRecording();
        starts++;
        isRecord = true;
        recordExecutor.execute(new AudioRecordThread());
    }

    /**
     * Returns the path the latest worker assigned, or an earlier one or "" if it has not run yet;
     * the file appears there only after the worker's conversion and move, which follow this call.
     */
    public String stopRecord() {
        if (audioRecord != null) {
            audioRecord.stop();
        }
        isRecord = false;
        return outWavFile;
    }

    public void closeAudio() {
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
        }
    }

    /**
     * 创建文件夹目录结构
     */
    public boolean createDirectoryStructure(String mFilePath) {

        File mDir = new File(mFilePath + "wav");

        if (!(mDir.exists()) && !(mDir.mkdirs())) {
            return false;
        }
        mDir = new File(mFilePath + "temp");
        if (!(mDir.exists()) && !(mDir.mkdirs())) {
            return false;
        }
        return true;

    }

    /**
     * Reports 0 after a successful move and -1 on a failed conversion or any exception. If the
     * failure happens before outWavFile is assigned, the callback gets the previous path, or "".
     */
    private class AudioRecordThread implements Runnable {
        final int start = starts;
        /**
         * Captured at queue time, so the file name and callback use the index this take was
         * started with even if currentIndex later changes.
         */
        final String index = currentIndex;

        @Override
        public void run() {
            try {
                //录音文件目录
                String path = RecordFileManager.getRecordFilePath(mContext);
                //文件名字
                String fileName = RecordFileManager.getFreedomRecordFileName(mContext, index);

                //raw临时保存路径
                String mRawSampleDir = path + "temp/" + fileName + ".raw";
                //最终生成地址
                outWavFile = path + "wav/" + fileName + ".wav";
                //wav格式临时保存路径
                String tempWavFileDir = path + "temp/" + fileName + ".wav";

                createDirectoryStructure(path);
                writeRecordDataToFile(mRawSampleDir, start);
                // The move runs whether or not conversion succeeded; the result only decides the
                // code passed to the callback.
                boolean converted = RawConvertToWave.rawConvertToWave(mRawSampleDir, SampleRate, tempWavFileDir, false);

                FileUtils.Move(tempWavFileDir, outWavFile);
                recordFinishInterface.isFinishRecord(outWavFile, index, converted ? 0 : -1);
            } catch (Exception e) {
                recordFinishInterface.isFinishRecord(outWavFile, index, -1);
                e.printStackTrace();
            }
        }
    }

    private void writeRecordDataToFile(String filePath, int start) {
        short[] audioData = new short[SampleRate * 2 * 1 * 5];
        byte mTmpFileBytes[] = new byte[bufferSizeInBytes];

        FileOutputStream fos = null;
        try {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
            fos = new FileOutputStream(file);// 建立一个可存取字节的文件
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<Integer> mReadDatasInt = new ArrayList<>();
        // Built once per take, so the identifiers are read at start and only the status changes
        // between messages.
        FreedomCheckMessage freedomCheckMessage = getParam();
        while (isRecord && start == starts) {

            if (null != audioRecord) {
                res = audioRecord.read(audioData, 0, bufferSizeInBytes);
            }

            // 每累计5秒的采样检测一次并通知页面
            for (int i = 0; i < res; i++) {
                // When a read returns an error code, res is negative and nothing is added.
                mReadDatasInt.add((int) audioData[i]);

                // Checks once SampleRate*5 samples have gathered, 80000 at 16 kHz, which is five
                // seconds of mono audio. The check may fire partway through a read, and samples
                // left when recording stops are never checked.
                if (mReadDatasInt.size() >= SampleRate * 5) {
                    int[] inputArray = new int[mReadDatasInt.size()];
                    for (int j = 0; j < mReadDatasInt.size(); j++) {
                        inputArray[j] = mReadDatasInt.get(j);
                    }
                    // The list is copied into an int array because isStandard takes int[]; its
                    // result becomes the status of the reused message, sent under the name
                    // freedomSpeechStatus.
                    freedomCheckMessage.setStatus(WavRead.isStandard(inputArray));
                    SendResultToJs.sendResultToListFreedom(freedomCheckMessage, "freedomSpeechStatus");
                    mReadDatasInt.clear();
                }
            }

            try {
                if (res > 0) {
                    // 16位小端PCM，每个采样占2字节
                    if (mTmpFileBytes.length < res * 2) {
                        // Grows the staging buffer to two bytes per sample when a read exceeds it;
                        // it is never shrunk.
                        mTmpFileBytes = new byte[res * 2];
                    }
                    for (int i = 0; i < res; i++) {

                        mTmpFileBytes[i * 2 + 0] = (byte) (audioData[i] >> 0 & 255);
                        mTmpFileBytes[i * 2 + 1] = (byte) (audioData[i] >> 8 & 255);

                    }
                    fos.write(mTmpFileBytes, 0, res * 2);
                }
            } catch (IOException e) {
                e.printStackTrace();
                FileUtils.writeLogFileSdcard(UrlConfig.ASSETS_ERROR_PATH_NAME, System.currentTimeMillis() + filePath + "-->写文件异常: + " + (e.getMessage()));
            }
        }//audioRecord循环结束
        try {
            fos.close();
            audioRecord.read(audioData, 0, 470000);
        } catch (Exception e) {

        }
    }

    FreedomCheckMessage getParam() {
        // Missing preferences fall back to the defaults given here: "000" for the user and data
        // ids and "1218" for the task id.
        String userId = (String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.userIdKey, "000");
        String taskId = (String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.taskIdKey, "1218");
        String dataId = (String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.dataIdKey, "000");
        TaskInfo taskInfo = TaskInfo.objectFromData((String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.taskInfoKey, ""));

        FreedomCheckMessage message = new FreedomCheckMessage();

        message.setTaskId(taskId);
        message.setUserId(userId);
        message.setDataId(dataId);
        message.setTaskType(taskInfo.getTaskType());
        // Uses the currentIndex field as it stands when the worker runs, not the index captured by
        // the worker.
        message.setNumber(currentIndex);
        return message;
    }

}
