package com.zalletia.audio;

import java.util.Arrays;

/**
 * Recording quality check in the manner of sox's stats: the DC offset over the whole file and the
 * noise floor, the 10th percentile of the RMS (about their own mean) of 50 ms windows.
 */
public class Sox {
    static final double MAX_DC_OFFSET = 0.005;
    static final double MAX_NOISE_FLOOR_DB = -50;

    /**
     * 1 passes; -100 the noise floor is too high, -200 the DC offset is too large, -500 the file
     * cannot be read as 16-bit mono PCM or holds no samples.
     */
    public static int check(String wavPath) {
        PcmWav wav = PcmWav.read(wavPath);
        if (wav == null || wav.samples.length == 0) {
            return -500;
        }
        double mean = 0;
        for (short s : wav.samples) {
            mean += s;
        }
        mean /= wav.samples.length;
        if (Math.abs(mean) / 32768 > MAX_DC_OFFSET) {
            return -200;
        }
        int window = Math.max(1, wav.sampleRate / 20);
        int windows = Math.max(1, wav.samples.length / window);
        double[] rms = new double[windows];
        for (int w = 0; w < windows; w++) {
            int end = Math.min(wav.samples.length, (w + 1) * window);
            rms[w] = PcmWav.deviation(wav.samples, w * window, end);
        }
        Arrays.sort(rms);
        double floorDb = 20 * Math.log10(rms[windows / 10] / 32768);
        if (floorDb > MAX_NOISE_FLOOR_DB) {
            return -100;
        }
        return 1;
    }
}
