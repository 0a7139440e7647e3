/*
 * Records 16-bit mono PCM on a shared single-thread executor and turns each take into a WAV file.
 * startRecord starts the AudioRecord, bumps a start counter and queues a worker. The worker
 * streams samples into a temp .raw file until stopRecord clears isRecord or a newer start
 * supersedes it. It then converts the raw data to a temp WAV and moves it into the wav directory.
 * The input source comes from the task config read in init.
 */
package com.collection.audio.client.record;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.collection.audio.client.MyApplication;
import com.collection.audio.client.UrlConfig;
import com.collection.audio.client.offline.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioRecoredThread {

    /**
     * Static, so takes from every instance run one after another; a new worker waits until the
     * previous one has finished its loop, conversion and move.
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
     * 构造函数，初始化参数
     *
     */
    public AudioRecoredThread() {
        init();
    }

    private void init() {
        SampleRate = UrlConfig.getSampleRateInHz();
        mContext = MyApplication.getContext();
        // This byte count is also passed as the number of samples per read and is the starting
        // size of the byte staging buffer.
        bufferSizeInBytes = AudioRecord.getMinBufferSize(SampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        if (audioConfig == null) {
            audioConfig = AudioConfig.readTaskConfig();
        }

        int inputSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
        if (audioConfig != null) {

            if ("MIC".equals(audioConfig.getSoundSourceSetting()) || "mic".equals(audioConfig.getSoundSourceSetting())) {

                inputSource = MediaRecorder.AudioSource.MIC;
            }
        }
        audioRecord = new AudioRecord(inputSource, SampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);
    }

    /**
     * A call while isRecord is set is ignored. starts is incremented before the worker is built
     * because the worker copies it in a field initializer: the third start gives a worker holding
     * 3, and a fourth start makes that worker leave its loop.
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
     * Only stops capture and clears the flag; the worker finishes the file on its own thread, so
     * the WAV is not ready when this returns.
     */
    public void stopRecord() {
        if (audioRecord != null) {
            audioRecord.stop();
        }
        isRecord = false;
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

    private class AudioRecordThread implements Runnable {
        final int start = starts;

        @Override
        public void run() {
            try {
                //录音文件目录
                String path = RecordFileManager.getRecordFilePath(mContext);
                //文件名字
                String fileName = RecordFileManager.getRecordFileName(mContext, currentIndex);

                //raw临时保存路径
                String mRawSampleDir = path + "temp/" + fileName + ".raw";
                //最终生成地址
                outWavFile = path + "wav/" + fileName + ".wav";
                //wav格式临时保存路径
                String tempWavFileDir = path + "temp/" + fileName + ".wav";

                createDirectoryStructure(path);
                writeRecordDataToFile(mRawSampleDir, start);
                RawConvertToWave.rawConvertToWave(mRawSampleDir, SampleRate, tempWavFileDir, true);

                FileUtils.Move(tempWavFileDir, outWavFile);
            } catch (Exception e) {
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
        // Ends when stopRecord clears isRecord or a newer startRecord changes starts, so a
        // superseded worker stops writing even if recording has resumed.
        while (isRecord && start == starts) {

            if (null != audioRecord) {
                res = audioRecord.read(audioData, 0, bufferSizeInBytes);
            }
            try {
                if (res > 0) {
                    // 16位小端PCM，每个采样占2字节
                    if (mTmpFileBytes.length < res * 2) {
                        // Two bytes per sample: a 1280-byte starting buffer and a 1280-sample read
                        // need 2560 bytes, so the buffer is reallocated once and then kept.
                        mTmpFileBytes = new byte[res * 2];
                    }
                    for (int i = 0; i < res; i++) {

                        // Low byte first: sample 0x1234 gives 0x34 then 0x12, and -2 (0xFFFE)
                        // gives 0xFE then 0xFF, since & 255 keeps only the low eight bits after
                        // the shift.
                        mTmpFileBytes[i * 2 + 0] = (byte) (audioData[i] >> 0 & 255);
                        mTmpFileBytes[i * 2 + 1] = (byte) (audioData[i] >> 8 & 255);

                    }
                    fos.write(mTmpFileBytes, 0, res * 2);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A write error is logged to the error file and the loop goes on with the next
                // read.
                FileUtils.writeLogFileSdcard(UrlConfig.ASSETS_ERROR_PATH_NAME, System.currentTimeMillis() + filePath + "-->写文件异常: + " + (e.getMessage()));
            }
        }//audioRecord循环结束
        try {
            fos.close();
            audioRecord.read(audioData, 0, 470000);
        } catch (Exception e) {

        }
    }

}
