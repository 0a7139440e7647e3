package com.collection.audio.client;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * The device's microphone: every AudioRecord yields the samples of one 16-bit mono WAV file, then
 * silence. One source keeps the position across recorders; reads take as long as their samples
 * last at the recorder's sample rate.
 */
public class Microphone {

    private final short[] samples;
    private int position;

    private Microphone(short[] samples) {
        this.samples = samples;
    }

    public static void play(String wavPath) throws Exception {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(wavPath))) {
            AudioFormat format = in.getFormat();
            if (format.getSampleSizeInBits() != 16 || format.getChannels() != 1 || format.isBigEndian()) {
                throw new IllegalArgumentException("not 16-bit mono little-endian: " + wavPath);
            }
            byte[] bytes = in.readAllBytes();
            short[] samples = new short[bytes.length / 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            Microphone mic = new Microphone(samples);
            ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                    return mic.read(record, data, offset, size);
                }
            });
        }
    }

    /**
     * Fills the request 10 ms at a time at the recorder's pace; a stop ends the read early with what
     * it has, as a blocking read on a device does.
     */
    private int read(AudioRecord record, short[] data, int offset, int size) {
        int rate = record.getSampleRate();
        long start = System.nanoTime();
        int done = 0;
        while (done < size && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            int n = Math.min(rate / 100, size - done);
            synchronized (this) {
                for (int i = 0; i < n; i++) {
                    data[offset + done + i] = position < samples.length ? samples[position++] : 0;
                }
            }
            done += n;
            long wait = start + done * 1_000_000_000L / rate - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return done;
    }
}
