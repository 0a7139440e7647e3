package com.zalletia.audio;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * Energy voice-activity detection on 10 ms frames. A frame is voiced when its RMS about its own mean is above
 * MIN_LEVEL and above LEVEL_OVER_FLOOR times the noise floor (the 10th percentile of the frame
 * RMS values). Voiced runs closer than MAX_GAP_S are joined; runs shorter than MIN_SEGMENT_S are
 * dropped.
 */
public class Vad {
    static final double MIN_LEVEL = 300;
    static final double LEVEL_OVER_FLOOR = 4;
    static final double MAX_GAP_S = 0.2;
    static final double MIN_SEGMENT_S = 0.03;

    /**
     * Writes one "start\tend" line in seconds per voiced segment of wavPath to txtPath. Writes
     * nothing when wavPath is not a 16-bit mono PCM WAV file.
     */
    public static void getVadMulti(String wavPath, String txtPath) {
        PcmWav wav = PcmWav.read(wavPath);
        if (wav == null) {
            return;
        }
        int frame = wav.sampleRate / 100;
        int frames = wav.samples.length / frame;
        double[] rms = new double[frames];
        for (int f = 0; f < frames; f++) {
            rms[f] = PcmWav.deviation(wav.samples, f * frame, (f + 1) * frame);
        }
        double floor = 0;
        if (frames > 0) {
            double[] sorted = rms.clone();
            Arrays.sort(sorted);
            floor = sorted[frames / 10];
        }
        double level = Math.max(MIN_LEVEL, floor * LEVEL_OVER_FLOOR);
        StringBuilder out = new StringBuilder();
        int start = -1;
        int last = -1;
        for (int f = 0; f < frames; f++) {
            if (rms[f] <= level) {
                continue;
            }
            if (start >= 0 && (f - last - 1) / 100.0 >= MAX_GAP_S) {
                append(out, start, last);
                start = -1;
            }
            if (start < 0) {
                start = f;
            }
            last = f;
        }
        if (start >= 0) {
            append(out, start, last);
        }
        try (FileWriter writer = new FileWriter(txtPath)) {
            writer.write(out.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void append(StringBuilder out, int first, int last) {
        double start = first / 100.0;
        double end = (last + 1) / 100.0;
        if (end - start >= MIN_SEGMENT_S) {
            out.append(String.format(Locale.US, "%.2f\t%.2f\n", start, end));
        }
    }
}
