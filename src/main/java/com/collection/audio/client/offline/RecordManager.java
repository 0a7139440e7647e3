/*
 * Records one prompt at a time and turns it into an encrypted, checked WAV for upload. startRecord
 * begins AudioRecord capture and queues AudioRecordThread on a shared single-thread executor. That
 * task writes little-endian PCM to a .raw file until stopRecord clears isRecord, then converts it,
 * measures its duration, writes metadata, encrypts it and runs clipping and VAD checks. soxCheck
 * prepares the VAD input in parallel, and the worker waits on latch before using it. Results
 * return through mHandler: 12 accepted, 14 rejected with a code in obj, 10 exception, and 24/25
 * around the checks. setData must precede startRecord.
 */
package com.collection.audio.client.offline;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import com.collection.audio.client.MyApplication;
import com.collection.audio.client.offline.data.TaskData;
import com.collection.audio.client.offline.data.TaskInfoData;
import com.collection.audio.client.offline.utils.FileUtils;
import com.collection.audio.client.offline.utils.SharedPreferencesUtils;
import com.collection.audio.client.record.RawConvertToWave;
import com.collection.audio.client.record.RecordFileManager;
import com.collection.audio.client.record.WavRead;
import com.zalletia.audio.Vad;
import com.zalletia.utils.Driver;
import com.zalletia.utils.Snr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RecordManager {

    /**
     * Static and single-threaded, so recordings from every instance are processed one after
     * another in start order.
     */
    private static final ExecutorService recordExecutor = Executors.newSingleThreadExecutor();
    /**
     * Static, so every instance reads the rate set by the most recent initAudioRecord.
     */
    public static int SAMPLE_RATE = 0;
    private int bufferSizeInBytes = 0;
    AudioRecord audioRecord;// 录音对象
    CountDownLatch latch;//等待后台检测完成
    /**
     * Written by startRecord and stopRecord on the caller's thread and polled by the executor
     * loop; volatile makes the stop visible to the loop.
     */
    volatile boolean isRecord;
    int res = 0;
    public Context mContext;
    public Handler mHandler;
    public UpdataProgress mUpdataProgress;
    public static boolean isCheckMute = false;
    public int currentIndex; //当前语料在整个任务的下标
    private ArrayList<TaskInfoData> mTaskInfoDataList;
    public TaskData mTaskData;

    public RecordManager(Context context, UpdataProgress updataProgress, Handler handler) {
        this.mContext = context;
        this.mHandler = handler;
        this.mUpdataProgress = updataProgress;
        // The recorder is built once per instance, using the microphone preference read at that
        // time.
        initAudioRecord();
    }

    public void setData(TaskData result, ArrayList<TaskInfoData> list) {
        this.mTaskData = result;
        this.mTaskInfoDataList = list;
    }


    public void startRecord(int currentIndex) {
        // Ignored while a recording is running, so the index and recorder stay with the current
        // take.
        if (isRecord) return;
        this.currentIndex = currentIndex;
        audioRecord.startRecording();
        isRecord = true;
        recordExecutor.execute(new AudioRecordThread());
    }

    public void stopRecord() {
        if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            audioRecord.stop();
        }
        try {
            // The flag is cleared 30 ms after the recorder stops, giving the loop time for its
            // last reads before writeRecordDataToFile returns.
            Thread.sleep(30);
            isRecord = false;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Release frees the native recorder; this instance cannot record afterwards because nothing
     * here recreates it.
     */
    public void closeAudio() {
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
        }
    }

    private void initAudioRecord() {
        SAMPLE_RATE = UiConfig.getSampleRateInHz();
        // Minimum buffer in bytes for 16-bit mono; it also sets the per-read request size in
        // writeRecordDataToFile.
        bufferSizeInBytes = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        String mic = SharedPreferencesUtils.getAutomaticSound(mContext, 0);
        // Any stored value other than "mic" selects the VOICE_RECOGNITION source.
        if (mic.equals("mic")) {//手机麦克风
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);
        } else {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);
        }
    }

    private class AudioRecordThread implements Runnable {
        @Override
        public void run() {
            try {
                // If setData was not called or currentIndex is out of range, this throws and the
                // catch below sends message 10.
                TaskInfoData data = mTaskInfoDataList.get(currentIndex);
                String taskId = data.getTaskId();//任务ID
                String groupId = data.getGroupId();//任务子ID
                // E.g. taskId "T1", groupId "G1" and queue sentence "005" give series "T1G1005",
                // the WAV ".../T1/G1/wav/T1G1005.wav", its encrypted form beside it with ".enc",
                // and a temporary encrypted copy under temp/.
                String mSeriesNumber = taskId + groupId + data.getQueueSentence();
                String groupPath = UiConfig.FILE_DATA_ROOT_PATH + taskId + "/" + groupId + "/";
                String drawTempPath = groupPath + "drawTemp.wav";//检测用的临时文件
                String wavPath = groupPath + "wav/" + mSeriesNumber;
                String txtPath = groupPath + "info.txt";//录音参数信息
                String rawPath = groupPath + mSeriesNumber + ".raw";
                String wavName = wavPath + ".wav";
                String wavEncPath = wavPath + ".wav.enc";
                String wavEncTempPath = groupPath + "temp/" + mSeriesNumber + ".wav.enc";
                String mp3Path = groupPath + "mp3/" + mSeriesNumber + ".mp3";
                String metadataPath = wavPath + ".txt";
                // The prompt's first line is the text; the optional second line is its phonetic
                // form.
                String[] queueSentences = data.getQuestionStr().split("\n");
                String text = queueSentences[0];
                String phonetic = "";
                if (queueSentences.length > 1) {
                    phonetic = queueSentences[1];
                }
                data.setRecordMp3Path(mp3Path);
                data.setRecordDwvPath(wavEncPath);
                createDirectoryStructure();
                // Blocks until stopRecord clears isRecord, so everything below runs only after the
                // take ends.
                writeRecordDataToFile(rawPath, mp3Path);
                FileUtils.rawConvertToWave(mContext, bufferSizeInBytes, rawPath, SAMPLE_RATE, wavEncPath);
                // 16-bit mono is 2 bytes per sample, so at 16000 Hz a 64000-byte file lasts 2.0 s;
                // anything under 1.5 s is rejected with code 8.
                double duration = new File(wavName).length() * 1.0 / (SAMPLE_RATE * 2);
                if (duration < 1.5) { //判断音频时长
                    sendError(8);
                    return;
                }
                // A fresh latch for each take, assigned before soxCheck starts because the
                // background thread counts down whatever latch holds.
                latch = new CountDownLatch(1);
                double mVoice_min_mute = mTaskData.getVoice_min_mute();
                // WavRead.isRightForVad reads the VAD under the record check folder's temp/
                String checkPath = RecordFileManager.getRecordFilePath(mContext);
                fileExist(new File(checkPath + "temp"));
                soxCheck(checkPath, rawPath, mVoice_min_mute);
                //语句检测
                WavRead wavRead = new WavRead(wavName);
                // Writes the recording parameters to info.txt, then the per-file metadata, whose
                // text is also appended to the WAV before encryption.
                FileUtils.writeRecordInfo(mContext, txtPath);
                String txtInfo = FileUtils.readFileToString(mContext, txtPath, false);
                String infoTxtStr = FileUtils.writeUploadRecordInfo(mContext, metadataPath, txtInfo, duration + "", text, phonetic, wavEncPath);
                FileUtils.appendMethod(wavName, infoTxtStr);
                // Encrypts into temp/ first; the file reaches the wav folder only after the checks
                // pass.
                int encryptResult = Driver.encrypt(wavName, wavEncTempPath);//加密
                if (encryptResult != 0) {
                    sendError(7);
                    return;
                }
                // With no mTaskData nothing below runs and no result message is sent.
                if (encryptResult == 0 && mTaskData != null) {
                    if (new File(wavEncTempPath).exists()) {
                        File wavFile = new File(wavName);
                        if (wavFile.exists()) {
                            // The plaintext WAV becomes drawTemp.wav, the input for the clip and
                            // speech checks.
                            wavFile.renameTo(new File(drawTempPath));
                        }
                    }
                    int longOrShort = FileUtils.getLongOrShort(MyApplication.getContext());//0:短句 1：长句
                    // Long-sentence tasks store the duration beside the encrypted file, e.g.
                    // ".../wav/T1G1005.wav.enc" gets ".../wav/T1G1005_duration.txt".
                    if (longOrShort != 0) writeWavDuration(wavEncPath, duration);//长句
                    int isRight = 0;
                    if (longOrShort != 0 && currentIndex >= 1) {//长句的第1句以后不做检测
                        isRight = 0;
                    } else {
                        if (SAMPLE_RATE == 16000) {
                            if (currentIndex < 5)
                                mHandler.sendEmptyMessage(24);
                            // A non-zero result means clipping, reported as code 9 without running
                            // VAD.
                            int judgeClip = Snr.JudgeClip(drawTempPath, 0.05d, 0.3d);
                            try {
                                if (judgeClip == 0) {
                                    // Waits until soxCheck has written the VAD result that
                                    // isRightForVad reads.
                                    if (latch != null) latch.await();
                                    isRight = wavRead.isRightForVad(drawTempPath, currentIndex);
                                } else {
                                    isRight = 9;//音质不好
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                isRight = 8;
                            } finally {
                                if (currentIndex < 5)
                                    mHandler.sendEmptyMessage(25);
                            }
                        } else {
                            //非16k的采样率判断逻辑
                            isRight = wavRead.Isright(drawTempPath);
                        }
                    }
                    // 0 accepts the take: message 12 is sent and the encrypted file moves into the
                    // wav folder. Any other code is sent as an error, and the take's mp3, temp and
                    // final encrypted files are deleted.
                    if (isRight == 0) {
                        Message message = new Message();
                        message.what = 12;
                        mHandler.sendMessage(message);
                        //将临时目录的加密文件移到wav目录
                        FileUtils.Move(wavEncTempPath, wavEncPath);
                    } else {
                        sendError(isRight);
                        FileUtils.deleteFile(mp3Path);
                        FileUtils.deleteFile(wavEncTempPath);
                        FileUtils.deleteFile(wavEncPath);
                    }
                    // The raw PCM is removed whatever the check result.
                    FileUtils.deleteFile(rawPath);
                }
            } catch (Exception e) {
                mHandler.sendEmptyMessage(10);
                e.printStackTrace();
            }
        }
    }

    public void sendError(int error) {
        Message message = new Message();
        // obj holds the rejection code as an Integer: 7 when encryption failed, 8 when the take is
        // too short or the check threw, 9 for clipping, otherwise the speech check's return value.
        message.what = 14;
        message.obj = error;
        mHandler.sendMessage(message);
    }

    void makePoint(String basePath, String rawPath, double mVoice_min_mute) {
        // Converts the raw take, using the mute setting, into basePath + "temp/Temp.wav"; basePath
        // must end with a separator.
        String wavSoxPath = basePath + "temp/Temp.wav";
        RawConvertToWave.rawConvertToWaveTemp(rawPath, SAMPLE_RATE, wavSoxPath, mVoice_min_mute);
        // Writes its result to basePath + "temp/Temp_duration.txt".
        Vad.getVadMulti(wavSoxPath, wavSoxPath.split("\\.wav")[0] + "_duration.txt");
    }

    public void writeWavDuration(final String path, double duration) {
        // Keeps the text before the first ".wav", so ".wav" must appear only in the file name.
        final String durationPath = path.split("\\.wav")[0] + "_duration.txt";
        FileUtils.writeInfoFileSdcard(durationPath, duration + "");
    }

    //后台处理临时音频，完成后释放latch
    public void soxCheck(final String basePath, final String outRawFileName, final double mute) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                makePoint(basePath, outRawFileName, mute);
                latch.countDown();
            }
        }).start();
    }

    //写音频数据
    private void writeRecordDataToFile(String path, String mp3Path) {
        countNoise = 0;
        count = 0;
        dataCount = 0;
        totaldb = 0;
        countdb = 0;
        maxdb = 0;
        byte[] byteBuffer = new byte[bufferSizeInBytes];
        byte[] chs = new byte[(int) (SAMPLE_RATE * 2 * 2 * 5 * 1.25 + 7200)];
        // read below passes bufferSizeInBytes as a count of shorts, so this buffer (SAMPLE_RATE*10
        // shorts, 160000 at 16 kHz) must hold at least that many.
        short[] shortBuffer = new short[SAMPLE_RATE * 2 * 1 * 5];
        FileOutputStream fw = null;
        File norm = null;
        try {
            File file = new File(path);
            // Leftovers from an earlier take with the same series number are removed first.
            if (file.exists()) {
                file.delete();
            }
            norm = new File(mp3Path);
            if (norm.exists()) {
                norm.delete();
            }
            fw = new FileOutputStream(file);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        while (isRecord) {
            if (audioRecord != null) {
                // Returns the number of samples read or a negative error; a non-positive res skips
                // both the level update and the write.
                res = audioRecord.read(shortBuffer, 0, bufferSizeInBytes);
            }
            long v = 0;
            /**
             * 分贝显示
             */
            for (int i = 0; i < res; i++) {
                // Each square fits in an int (at most 32768², about 1.07e9), and the sum is kept
                // in a long.
                v += shortBuffer[i] * shortBuffer[i];
            }
            double log10 = 0;
            if (v > 0 && res > 0) {
                v = v / res;
                // Mean power in dB relative to one unit squared, e.g. a mean square of 1,000,000
                // gives 60; silence (v = 0) sends no update.
                log10 = Math.log10(v) * 10;
                mUpdataProgress.updataProgress((int) log10);
            }
            synchronized (shortBuffer) {
                try {
                    if (res > 0) {
                        // Grows the byte buffer when a read returns more samples than it can hold
                        // at 2 bytes each.
                        if (byteBuffer.length < res * 2) {
                            byteBuffer = new byte[res * 2];
                        }
                        //转为小端字节序
                        for (int i = 0; i < res; i++) {
                            // Low byte first, e.g. sample 0x1234 is written as 0x34 then 0x12, the
                            // byte order WAV PCM uses.
                            byteBuffer[i * 2] = (byte) (shortBuffer[i] >> 0 & 0xFF);
                            byteBuffer[2 * i + 1] = (byte) (shortBuffer[i] >> 8 & 0xFF);
                        }
                        fw.write(byteBuffer, 0, res * 2);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    FileUtils.writeLogFileSdcard(UiConfig.ASSETS_ERROR_PATH_NAME, System.currentTimeMillis() + "-->写文件异常: + " + e.getMessage());
                }
            }
        }
        FileUtils.writeLogFileSdcard(UiConfig.ASSETS_LOG_PATH_NAME, System.currentTimeMillis() + "-->保存裸数据\n");
        try {
            fw.close();
            if (norm != null) {
                // An empty file is created at mp3Path after the raw data is closed;
                // AudioRecordThread deletes it if the take is rejected.
                norm.createNewFile();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Level statistics for the current take, reset by writeRecordDataToFile and fed by checkdB.
     */
    int count = 0;
    int countNoise = 0; //噪声计数
    long dataCount = 0;
    double totaldb = 0;
    int countdb = 0;
    double maxdb = 0;

    /**
     * 录音监测db
     */
    public void checkdB(double db) {
        // Counts only while OfflineRecordPlugin's static flag is set; the average level is totaldb
        // / countdb.
        if (OfflineRecordPlugin.isRecord) {
            if (maxdb < db) {
                maxdb = db;
            }
            countdb++;
            totaldb += db;
        }
    }

    public boolean fileExist(File file) {
        if (file.exists()) {
            return true;
        } else {
            // mkdirs also creates missing parents; false means the folder is absent and could not
            // be made.
            if (file.mkdirs()) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 创建文件夹目录
     */
    public boolean createDirectoryStructure() {
        // Creates the task and group folders and their wav, temp and mp3 subfolders for the
        // current prompt; returns true whatever fileExist reports.
        TaskInfoData data = mTaskInfoDataList.get(currentIndex);
        String taskId = data.getTaskId();//任务ID
        String groupId = data.getGroupId();//任务子ID
        String groupPath = UiConfig.FILE_DATA_ROOT_PATH + taskId + "/" + groupId + "/";
        fileExist(new File(UiConfig.FILE_DATA_ROOT_PATH + taskId));
        fileExist(new File(UiConfig.FILE_DATA_ROOT_PATH + taskId + "/" + groupId));
        fileExist(new File(groupPath + "wav"));
        fileExist(new File(groupPath + "temp"));
        fileExist(new File(groupPath + "mp3"));
        return true;
    }
}
