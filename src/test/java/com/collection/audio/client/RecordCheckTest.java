/*
 * Drives the recording checks directly on generated sounds. config writes the config.txt that the
 * checks read. vad and isright turn a Sound into a wav file and return the check's integer code,
 * and each test asserts which code or output a given sound produces. A later config call in the
 * same test replaces the file for the calls that follow it. The counter gives every generated file
 * its own name, so no check reads a file that was written for an earlier one.
 */
package com.collection.audio.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.collection.audio.client.record.RawConvertToWave;
import com.collection.audio.client.record.RecordFileManager;
import com.collection.audio.client.record.WavRead;
import com.zalletia.audio.Sox;
import com.zalletia.audio.Vad;
import com.zalletia.utils.Driver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The checks a recording goes through: WavRead's result codes, the VAD segments, sox codes and
 * the encryption of offline recordings.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordCheckTest {

    /**
     * Template for config.txt. %d takes the sampling rate, which ends up as a JSON string, and
     * config swaps in its own mute lengths for the 1 and 1 written here.
     */
    static final String CONFIG = "{\"beforeMuteS\":1,\"afterMuteS\":1,\"muteThreshold\":600,\"minVolume\":2000,"
            + "\"maxVolume\":20000,\"ignoreTime\":0,\"largeVolumeRate\":0,\"samplingRate\":\"%d\"}";

    private final String dir = RecordFileManager.getRecordFilePath(MyApplication.getContext());
    private int count;

    static void config(int sampleRate) throws Exception {
        config(sampleRate, 1, 1);
    }

    /**
     * For example, config(8000, 2, 1) writes "beforeMuteS":2,"afterMuteS":1 and
     * "samplingRate":"8000" and keeps the other thresholds from CONFIG. The replace finds its
     * target because CONFIG always holds that exact text.
     */
    static void config(int sampleRate, int beforeMuteS, int afterMuteS) throws Exception {
        File file = new File(RecordFileManager.getRecordFilePath(MyApplication.getContext()) + "config.txt");
        // The record directory may not exist yet in a fresh test environment, and Files.write does
        // not create parent directories.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), String.format(CONFIG, sampleRate)
                .replace("\"beforeMuteS\":1,\"afterMuteS\":1", "\"beforeMuteS\":" + beforeMuteS + ",\"afterMuteS\":" + afterMuteS).getBytes());
    }

    /**
     * Speech from 1.5 s to 2.5 s of the file the recorder keeps (the raw file is 0.5 s longer).
     */
    static Sound speech(double amplitude, double tail) {
        // With a tail of 1.5 this is 2 + 1 + 1.5 = 4.5 s of sound, or 72000 samples.
        return new Sound(16000).silence(2).tone(1, amplitude).silence(tail);
    }

    /**
     * Writes the raw and wav files as AudioRecoredThread does and runs the 16 kHz check.
     */
    int vad(Sound raw, int index) throws Exception {
        // Names run r0, r1 and so on across the test, so each call has its own raw and wav files.
        String name = "r" + count++;
        raw.raw(new File(dir + "temp/" + name + ".raw"));
        String wav = dir + "wav/" + name + ".wav";
        new File(wav).getParentFile().mkdirs();
        // Converts at the fixed 16 kHz rate, which matches the Sound's own rate, before the check
        // reads the wav.
        RawConvertToWave.rawConvertToWave(dir + "temp/" + name + ".raw", 16000, wav, true);
        return new WavRead(wav).isRightForVad(wav, index);
    }

    int isright(Sound sound) throws Exception {
        String wav = sound.wav(new File(dir + "wav/i" + count++ + ".wav")).getPath();
        return new WavRead(wav).Isright(wav);
    }

    @Test
    public void isRightForVadCodes() throws Exception {
        // Runs before this test writes config.txt.
        assertEquals(7, vad(speech(8000, 1.5), 0));
        config(16000);
        assertEquals(0, vad(speech(8000, 1.5), 0));
        assertEquals(1, vad(speech(25000, 1.5), 0));
        assertEquals(2, vad(speech(1500, 1.5), 0));
        assertEquals(3, vad(new Sound(16000).silence(1).tone(1, 8000).silence(2.5), 0));
        // The click adds 3000 to sample 49600, 0.1 s after the tone ends, inside the trailing
        // silence.
        assertEquals(4, vad(speech(8000, 1.5).click(3.1, 3000), 0));
        assertEquals(5, vad(new Sound(16000).silence(4.5), 0));
        // too short for the trimmed copy the VAD reads
        assertEquals(5, vad(new Sound(16000).silence(1.6), 0));
        assertEquals(8, vad(new Sound(16000).silence(1.2), 0));
        // shorter than the half second the recorder skips
        assertEquals(8, vad(new Sound(16000).silence(0.3), 0));
        assertEquals(9, vad(speech(40000, 1.5), 0));
        // A second 0.3 s tone starts 0.5 s after the first one ends and is followed by 0.7 s of
        // silence.
        assertEquals(10, vad(speech(8000, 0.5).tone(0.3, 8000).silence(0.7), 0));
        // Adds a constant offset of 180 to every sample.
        assertEquals(12, vad(speech(8000, 2.5).plus(t -> 180), 0));
        assertEquals(13, vad(speech(8000, 2.5).noise(250), 0));
        // Two tones split by a 0.02 s gap, which is 320 samples at 16 kHz.
        assertEquals(15, vad(new Sound(16000).silence(2).tone(0.5, 8000).silence(0.02).tone(0.48, 8000).silence(1.5), 0));
        // Adds a 50 Hz sine of amplitude 60 over the whole sound and passes index 3 instead of 0.
        assertEquals(16, vad(speech(8000, 1.5).plus(t -> 60 * Math.sin(2 * Math.PI * 50 * t)), 3));
        // no trailing silence asked for
        config(16000, 1, 0);
        assertEquals(0, vad(speech(8000, 1.5), 0));
    }

    @Test
    public void isrightCodes() throws Exception {
        config(8000);
        assertEquals(0, isright(new Sound(8000).silence(1.5).tone(1, 8000).silence(1.5)));
        assertEquals(1, isright(new Sound(8000).silence(1.5).tone(1, 25000).silence(1.5)));
        assertEquals(2, isright(new Sound(8000).silence(1.5).tone(1, 1500).silence(1.5)));
        assertEquals(3, isright(new Sound(8000).silence(0.5).tone(1, 8000).silence(2)));
        assertEquals(4, isright(new Sound(8000).silence(2).tone(1, 8000).silence(0.5)));
        assertEquals(8, isright(new Sound(8000).silence(0.5)));
        // the trailing region is afterMuteS long
        config(8000, 2, 1);
        assertEquals(0, isright(new Sound(8000).silence(2.5).tone(1, 8000).silence(1.5)));
    }

    @Test
    public void vadWritesVoicedSegments() throws Exception {
        // The voiced parts are 1.0–1.5 s and 1.6–2.0 s with a 0.1 s gap between them, then 2.5–2.8
        // s, a 0.02 s burst at 3.3 s, and a 300-amplitude tone at 3.82–4.32 s.
        Sound sound = new Sound(16000).silence(1).tone(0.5, 8000).silence(0.1).tone(0.4, 8000).silence(0.5)
                .tone(0.3, 8000).silence(0.5).tone(0.02, 8000).silence(0.5).tone(0.5, 300).silence(0.5);
        String wav = sound.wav(new File(dir + "v.wav")).getPath();
        Vad.getVadMulti(wav, dir + "v.txt");
        // The 0.1 s gap is bridged into one 1.00–2.00 segment, and neither the 0.02 s burst nor
        // the quiet tone is listed.
        assertEquals("1.00\t2.00\n2.50\t2.80\n", new String(Files.readAllBytes(new File(dir + "v.txt").toPath())));
        // A text file given as input produces no output file at all.
        Vad.getVadMulti(dir + "v.txt", dir + "none.txt");
        assertFalse(new File(dir + "none.txt").exists());
    }

    @Test
    public void soxCodes() throws Exception {
        assertEquals(1, Sox.check(speech(8000, 1.5).wav(new File(dir + "s1.wav")).getPath()));
        // The same speech with seeded ±250 noise, then with a DC offset of 180, then written as
        // headerless raw PCM; each case gives its own negative code.
        assertEquals(-100, Sox.check(speech(8000, 1.5).noise(250).wav(new File(dir + "s2.wav")).getPath()));
        assertEquals(-200, Sox.check(speech(8000, 1.5).plus(t -> 180).wav(new File(dir + "s3.wav")).getPath()));
        assertEquals(-500, Sox.check(speech(8000, 1.5).raw(new File(dir + "s4.raw")).getPath()));
    }

    @Test
    public void encryptDecryptRoundTrip() throws Exception {
        String wav = speech(8000, 1.5).wav(new File(dir + "e.wav")).getPath();
        // 0 marks success for both encrypt and decrypt.
        assertEquals(0, Driver.encrypt(wav, dir + "e.wav.enc"));
        assertNotEquals(Files.size(new File(wav).toPath()), Files.size(new File(dir + "e.wav.enc").toPath()));
        assertEquals(0, Driver.decrypt(dir + "e.wav.enc", dir + "d.wav"));
        assertArrayEquals(Files.readAllBytes(new File(wav).toPath()), Files.readAllBytes(new File(dir + "d.wav").toPath()));
        // Decrypting a plain wav returns a nonzero code, and so does encrypting a missing file.
        assertNotEquals(0, Driver.decrypt(wav, dir + "x.wav"));
        assertNotEquals(0, Driver.encrypt(dir + "missing.wav", dir + "y.enc"));
    }
}
