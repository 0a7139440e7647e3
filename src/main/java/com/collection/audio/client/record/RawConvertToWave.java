/*
 * Turns a file of raw 16-bit mono PCM into a playable WAV file by writing a 44-byte RIFF header
 * and then copying the samples after it. Both converters follow the same steps. They strip an
 * ".enc" suffix from the target name, return false when the source is missing, delete any old
 * target, compute the audio length, write the header through WriteWaveFileHeader and then copy
 * bytes. The header goes out first because it sits at the start of the file and states the data
 * length, so that length must be known before copying begins. rawConvertToWaveTemp differs by
 * always skipping a leading block and cutting audio off the end.
 */
package com.collection.audio.client.record;

import com.collection.audio.client.UrlConfig;
import com.collection.audio.client.offline.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Has only static methods and keeps no state between calls.
 */
public class RawConvertToWave {
    /**
     * sampleRate is used both as the sample rate and as the number of bytes skipped when
     * isLine is true. At 2 bytes per sample that skip is half a second: 16000 bytes at 32000 bytes
     * per second is 0.5 s.
     */
    public static boolean rawConvertToWave(String originalName, int sampleRate, String wavName, boolean isLine) {
        // Stays true unless the source is missing or an exception or Error is caught; callers get
        // no other detail than a log line.
        boolean flag = true;
        long TotalAudioLen;
        long TotalDataLen;
        long longSampleRate = sampleRate;
        int channels = 1;
        // 16 bits per sample over 8 bits per byte, times one channel, is two bytes per sample, so
        // 16000 Hz gives 32000 bytes per second.
        long byteRate = 16 * longSampleRate * channels / 8;

        // 读取要转换的原始音频文件
        FileInputStream in;


        // 读取要写入的.wav文件
        FileOutputStream out;
        // split treats its argument as a regular expression and only the text before the first
        // match is kept, so "a.wav.enc" becomes "a.wav".
        if (wavName.contains(".enc")) {
            wavName = wavName.split(".enc")[0];
        }
        File originFile = new File(originalName);
        // A missing source returns false before any output file is touched, so an existing WAV
        // with the target name is left as it was.
        if (!originFile.exists()) {
            flag = false;
            return flag;
        }
        File wavFile = new File(wavName);
        if (wavFile.exists()) {
            wavFile.delete();
        }
        try {
            in = new FileInputStream(originalName);
            out = new FileOutputStream(wavName);
            // The header length must equal the bytes actually copied, so the skipped prefix is
            // subtracted here too; a file shorter than the prefix gives an empty WAV.
            if (isLine) {
                in.skip(sampleRate);
                TotalAudioLen = Math.max(0, in.getChannel().size() - sampleRate);
            } else {
                TotalAudioLen = in.getChannel().size();
            }

            // The RIFF size counts everything after its own 8-byte tag and size field: 44 - 8 = 36
            // header bytes plus the audio, so 32000 audio bytes give 32036.
            TotalDataLen = TotalAudioLen + 36;


            /*
             * 写入wav文件头
             */
            FileUtils.writeLogFileSdcard(UrlConfig.ASSETS_LOG_PATH_NAME, System.currentTimeMillis() + originalName + "-->写入Wave音频文件头\n");
            WriteWaveFileHeader(out, TotalAudioLen, TotalDataLen,
                    longSampleRate, channels, byteRate);
            // Copies in 1024-byte chunks until end of file; with isLine the copy starts after the
            // skipped prefix, because the stream position has already moved past it.
            byte[] data = new byte[1024];
            int length = 0;
            while ((length = in.read(data)) != -1) {
                out.write(data, 0, length);
            }
            FileUtils.writeLogFileSdcard(UrlConfig.ASSETS_LOG_PATH_NAME, System.currentTimeMillis() + "-->保存Wave音频文件\n");
            in.close();
            out.close();

        } catch (FileNotFoundException e) {
            FileUtils.writeLogFileSdcard(UrlConfig.ASSETS_LOG_PATH_NAME, System.currentTimeMillis() + "-->写入Wave音频文件头出错\n");
            flag = false;
            e.printStackTrace();
        } catch (IOException e) {
            FileUtils.writeLogFileSdcard(UrlConfig.ASSETS_LOG_PATH_NAME, System.currentTimeMillis() + "-->写入Wave音频文件头出错\n");
            flag = false;
            e.printStackTrace();
        } catch (Error e) {
            // Errors are caught as well, so they also end as a false result instead of propagating
            // to the caller.
            FileUtils.writeLogFileSdcard(UrlConfig.ASSETS_LOG_PATH_NAME, System.currentTimeMillis() + "-->写入Wave音频文件头出错\n");
            flag = false;
            e.printStackTrace();
        }

        return flag;
    }


    /**
     * Like rawConvertToWave with isLine always true, and it also trims the tail. The byte count
     * per second is taken as sampleRate * 2.
     */
    public static boolean rawConvertToWaveTemp(String originalName, int sampleRate, String wavName, double trimSeconds) {
        boolean flag = true;
        long TotalAudioLen;
        long TotalDataLen;
        long longSampleRate = sampleRate;
        int channels = 1;
        long byteRate = 16 * longSampleRate * channels / 8;

        // 读取要转换的原始音频文件
        FileInputStream in;


        // 读取要写入的.wav文件
        FileOutputStream out;
        if (wavName.contains(".enc")) {
            wavName = wavName.split(".enc")[0];
        }

        File originFile = new File(originalName);
        if (!originFile.exists()) {
            flag = false;
            return flag;
        }
        File wavFile = new File(wavName);
        if (wavFile.exists()) {
            wavFile.delete();
        }
        try {
            in = new FileInputStream(originalName);

            out = new FileOutputStream(wavName);
            // The leading sampleRate bytes are always dropped, the same as rawConvertToWave does
            // with isLine set.
            in.skip(sampleRate);
            // 去掉末尾 (trimSeconds + 0.2) 秒的音频数据
            TotalAudioLen = Math.max(0, Math.round(in.getChannel().size() - sampleRate - (trimSeconds + 0.20) * sampleRate * 2));
            // Example: a 100000-byte source at 16000 Hz with trimSeconds 1.0 gives 100000 - 16000
            // - 1.2 * 32000 = 45600 audio bytes and a RIFF size of 45636; a negative result is
            // clamped to 0.
            TotalDataLen = TotalAudioLen + 36;
            WriteWaveFileHeader(out, TotalAudioLen, TotalDataLen,
                    longSampleRate, channels, byteRate);
            long size = 0;
            // With TotalAudioLen at 0 the buffer is empty, so read returns 0, the short-read check
            // breaks at once and only the header is written.
            byte[] data = new byte[(int) Math.min(1024, TotalAudioLen)];
            int length = 0;
            // The loop stops at TotalAudioLen bytes: the buffer is never larger than the remainder,
            // and a short read ends it. Example for 2500: it reads 1024, then 1024, then a 452-byte
            // buffer; 452 < 1024 breaks.
            while ((length = in.read(data)) != -1) {
                out.write(data, 0, length);
                size += length;
                long l = TotalAudioLen - size;
                if (l < 1024) {
                    // When exactly TotalAudioLen bytes are done, l is 0 and the buffer becomes
                    // empty; for 2048 there are two full reads, then a read of 0 bytes ends the
                    // loop.
                    data = new byte[(int) l];
                }
                if (length < 1024) {
                    // End of file also gives a short read, so a source that runs out early stops
                    // the loop here too.
                    break;
                }
            }
            in.close();
            out.close();

        } catch (FileNotFoundException e) {
            FileUtils.writeLogFileSdcard(UrlConfig.ASSETS_LOG_PATH_NAME, System.currentTimeMillis() + "-->写入Wave音频文件头出错\n");
            flag = false;
            e.printStackTrace();
        } catch (IOException e) {
            FileUtils.writeLogFileSdcard(UrlConfig.ASSETS_LOG_PATH_NAME, System.currentTimeMillis() + "-->写入Wave音频文件头出错\n");
            flag = false;
            e.printStackTrace();
        } catch (Error e) {
            FileUtils.writeLogFileSdcard(UrlConfig.ASSETS_LOG_PATH_NAME, System.currentTimeMillis() + "-->写入Wave音频文件头出错\n");
            flag = false;
            e.printStackTrace();
        }
        return flag;
    }


    /**
     * Fills a fixed 44-byte PCM header and writes it at the stream's current position, so it must
     * be called on a fresh stream before any audio. Multi-byte fields are little-endian. Block
     * align and bit depth are fixed at 2 and 16 whatever channels is.
     */
    public static void WriteWaveFileHeader(
            FileOutputStream out, long totalAudioLen,
            long totalDataLen, long longSampleRate, int channels, long byteRate)
            throws IOException {

        byte[] header = new byte[44];

        header[0] = 'R'; // RIFF
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';

        // totalDataLen = totalAudioLen + 36，WAVE文件头的大小是44
        header[4] = (byte) (totalDataLen & 0xff);
        // Each size field is stored low byte first: 32036 = 0x7D24 becomes 0x24, 0x7D, 0, 0.
        header[5] = (byte) ((totalDataLen >> 8) & 0xff);
        header[6] = (byte) ((totalDataLen >> 16) & 0xff);
        header[7] = (byte) ((totalDataLen >> 24) & 0xff);

        header[8] = 'W'; // WAVE
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f'; // 'fmt ' chunk
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        header[16] = 16; // 4 bytes: size of 'fmt ' chunk
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        header[20] = 1; // format = 1 (PCM)
        header[21] = 0;
        // Only the low byte of channels is used; the byte after it is always 0.
        header[22] = (byte) channels;
        header[23] = 0;
        // 采样率
        header[24] = (byte) (longSampleRate & 0xff);
        // 16000 = 0x3E80 is stored as 0x80, 0x3E, 0, 0.
        header[25] = (byte) ((longSampleRate >> 8) & 0xff);
        header[26] = (byte) ((longSampleRate >> 16) & 0xff);
        header[27] = (byte) ((longSampleRate >> 24) & 0xff);
        // 每秒数据字节数
        header[28] = (byte) (byteRate & 0xff);
        header[29] = (byte) ((byteRate >> 8) & 0xff);
        header[30] = (byte) ((byteRate >> 16) & 0xff);
        header[31] = (byte) ((byteRate >> 24) & 0xff);
        // 数据块对齐单位（每个采样需要的字节数）
        header[32] = 2;
        header[33] = 0;
        // 表示采样位，指的是采样的动态范围。
        header[34] = 16; // bits per sample
        header[35] = 0;
        // Subchunk2ID的标识'data'
        header[36] = 'd';
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        // Subchunk2Size，就是audio的纯音频大小，小序在前
        header[40] = (byte) (totalAudioLen & 0xff);
        header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
        header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
        header[43] = (byte) ((totalAudioLen >> 24) & 0xff);
        // 存放到文件中。
        out.write(header, 0, 44);
    }
}
