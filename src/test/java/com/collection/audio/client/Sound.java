/*
 * Keeps samples as doubles in one growing array. silence, tone and append add time at the end,
 * while plus, click and noise change the samples already present, so the order of calls shapes the
 * result. pcm clamps and packs the samples into 16-bit little-endian bytes. raw writes those bytes
 * as they are, and wav writes them after a header from RawConvertToWave. Each builder returns this
 * so calls can be chained.
 */
package com.collection.audio.client;

import com.collection.audio.client.record.RawConvertToWave;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.function.DoubleUnaryOperator;

/**
 * Builds 16-bit mono test recordings: silence, a 220 Hz tone standing for speech, and additions
 * over the whole sound (noise, hum, DC), written as raw PCM or WAV.
 */
public class Sound {

    final int rate;
    private double[] samples = new double[0];

    public Sound(int rate) {
        this.rate = rate;
    }

    public Sound silence(double seconds) {
        return append(seconds, t -> 0);
    }

    public Sound tone(double seconds, double amplitude) {
        return append(seconds, t -> amplitude * Math.sin(2 * Math.PI * 220 * t));
    }

    public Sound append(double seconds, DoubleUnaryOperator wave) {
        int from = samples.length;
        // The sample count is rounded per call, so tone(0.02) at 16000 Hz adds 320 samples. t
        // restarts at 0 for each piece, so every tone starts at phase 0.
        samples = Arrays.copyOf(samples, from + (int) Math.round(seconds * rate));
        for (int i = from; i < samples.length; i++) {
            samples[i] = wave.applyAsDouble((double) (i - from) / rate);
        }
        return this;
    }

    /**
     * Adds wave(t) to every sample, t in seconds from the start.
     */
    public Sound plus(DoubleUnaryOperator wave) {
        for (int i = 0; i < samples.length; i++) {
            // Unlike append, t counts from the first sample of the whole sound, so a hum keeps one
            // continuous phase throughout.
            samples[i] += wave.applyAsDouble((double) i / rate);
        }
        return this;
    }

    public Sound click(double at, double value) {
        // The index is round(at * rate) and must already exist; at 3.1 s and 16 kHz it is 49600.
        samples[(int) Math.round(at * rate)] += value;
        return this;
    }

    public Sound noise(double amplitude) {
        // The fixed seed 1 gives the same noise on every run and every call.
        Random random = new Random(1);
        return plus(t -> (random.nextDouble() * 2 - 1) * amplitude);
    }

    public byte[] pcm() {
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            // Values beyond the 16-bit range are clipped, so a 40000-amplitude tone peaks at
            // 32767.
            int s = (int) Math.max(-32768, Math.min(32767, Math.round(samples[i])));
            // The low byte comes first, then the high byte.
            bytes[2 * i] = (byte) s;
            bytes[2 * i + 1] = (byte) (s >> 8);
        }
        return bytes;
    }

    public File raw(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pcm());
        }
        return file;
    }

    public File wav(File file) throws Exception {
        byte[] pcm = pcm();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Passes the data length, the data length plus 36 for the RIFF size, one channel, and
            // rate * 2 bytes per second for 16-bit mono.
            RawConvertToWave.WriteWaveFileHeader(out, pcm.length, pcm.length + 36, rate, 1, rate * 2L);
            out.write(pcm);
        }
        return file;
    }
}
