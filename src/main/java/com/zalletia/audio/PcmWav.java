package com.zalletia.audio;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The samples of a 16-bit mono PCM WAV file, as the recorders write it. Chunks other than
 * "fmt " and "data" are skipped; bytes after the data chunk are ignored.
 */
final class PcmWav {
    int sampleRate;
    short[] samples;

    /**
     * Returns null when the file is missing or is not 16-bit mono PCM.
     */
    static PcmWav read(String path) {
        File file = new File(path);
        byte[] b = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(b);
        } catch (IOException e) {
            return null;
        }
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        if (b.length < 12 || !"RIFF".equals(new String(b, 0, 4)) || !"WAVE".equals(new String(b, 8, 4))) {
            return null;
        }
        PcmWav wav = new PcmWav();
        int pos = 12;
        while (pos + 8 <= b.length) {
            String id = new String(b, pos, 4);
            long size = bb.getInt(pos + 4) & 0xffffffffL;
            int body = pos + 8;
            int end = (int) Math.min(body + size, b.length);
            if ("fmt ".equals(id) && end - body >= 16) {
                if (bb.getShort(body) != 1 || bb.getShort(body + 2) != 1 || bb.getShort(body + 14) != 16) {
                    return null;
                }
                wav.sampleRate = bb.getInt(body + 4);
            } else if ("data".equals(id) && wav.sampleRate > 0) {
                wav.samples = new short[(end - body) / 2];
                for (int i = 0; i < wav.samples.length; i++) {
                    wav.samples[i] = bb.getShort(body + 2 * i);
                }
                return wav;
            }
            pos = end + (int) (size & 1);
        }
        return null;
    }

    /**
     * The RMS of samples[from..to) about their own mean.
     */
    static double deviation(short[] samples, int from, int to) {
        double sum = 0;
        double squares = 0;
        for (int i = from; i < to; i++) {
            sum += samples[i];
            squares += (double) samples[i] * samples[i];
        }
        double mean = sum / (to - from);
        return Math.sqrt(Math.max(0, squares / (to - from) - mean * mean));
    }
}
