/*
 * Runs the recording plugins end to end through AppBridge. exec sends a plugin action and returns
 * a callback id, and next reads the reply for that id as "OK ..." or "ERROR ..." text within a
 * timeout. Each test sets what the microphone will play, starts a job, waits with await for
 * recorded time to pass, then stops it and checks codes, durations, file paths and the cache list.
 * RecordCheckTest.config and speech are reused so the jobs see the same config and sounds as the
 * direct checks. rawOpen uses the process's open descriptors to confirm a finished take released
 * its raw file.
 */
package com.collection.audio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.collection.audio.client.record.AudioConfig;
import com.collection.audio.client.record.RecordFileManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The recording jobs as the page runs them, with the microphone playing generated sounds.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingJobsTest {

    /**
     * A one-entry audio config that is passed unchanged to the FreedomSpeech and TestEquipment
     * save actions.
     */
    static final String FREEDOM_CONFIG = "[[{\"flag\":1,\"propertyKey\":1000,\"propertyName\":10}]]";

    private final AppBridge app = AppBridge.start();

    void microphone(Sound sound) throws Exception {
        // The sound goes to a temporary wav, and the microphone then plays that path.
        Microphone.play(sound.wav(File.createTempFile("mic", ".wav")).getPath());
    }

    JSONObject result(String callbackId, long timeoutMs) throws Exception {
        String line = app.next(callbackId, timeoutMs);
        // The reply itself is the failure message. substring(3) drops the "OK " prefix so the rest
        // parses as a JSON object.
        assertTrue(line, line.startsWith("OK {"));
        return new JSONObject(line.substring(3));
    }

    /**
     * Whether the app still holds open the raw file the recording at wavPath was made from (Linux).
     */
    static boolean rawOpen(String wavPath) {
        String raw = new File(wavPath).getName().replace(".wav", ".raw");
        // Each entry under /proc/self/fd is a symbolic link to what that descriptor has open, so a
        // link target containing the raw name means the file is still open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).toString().contains(raw)) {
                    return true;
                }
            } catch (IOException e) {
                // closed meanwhile
            }
        }
        return false;
    }

    @Test
    public void audioRecordAt16kHzPassesTheVadCheckAndQueuesTheUpload() throws Exception {
        RecordCheckTest.config(16000);
        microphone(RecordCheckTest.speech(8000, 2));
        // A successful start replies with the string start within 1 s.
        assertEquals("OK \"start\"", app.next(app.exec("AudioRecordPlugin", "start", "[\"11\"]"), 1000));
        // Records 4.5 s of the 5 s speech sound, which covers its tone from 2 s to 3 s.
        app.await(4500);
        JSONObject stop = result(app.exec("AudioRecordPlugin", "stop", "[\"11\"]"), 5000);
        assertEquals(0, stop.getInt("code"));
        assertTrue(stop.getString("path").endsWith("_11.wav"));
        // The stop reply only arrives after the raw file has been closed.
        assertFalse(rawOpen(stop.getString("path")));
        assertTrue(app.next(app.exec("AudioRecordPlugin", "getCacheList", "[]"), 1000).contains("\"number\":\"11\""));
    }

    @Test
    public void audioRecordAtAnotherRateGoesThroughIsright() throws Exception {
        RecordCheckTest.config(8000);
        // Three seconds of pure silence at 8 kHz, so the check after stop takes the isright path.
        microphone(new Sound(8000).silence(3));
        app.exec("AudioRecordPlugin", "start", "[\"12\"]");
        app.await(2000);
        JSONObject stop = result(app.exec("AudioRecordPlugin", "stop", "[\"12\"]"), 5000);
        // Code 2 is also what isrightCodes gets for a 1500-amplitude tone, and the recording is
        // deleted rather than kept.
        assertEquals(2, stop.getInt("code"));
        assertFalse(new File(stop.getString("path")).exists());
    }

    @Test
    public void getAudioAddress() throws Exception {
        // With no file for number 13, the action replies with an error.
        assertEquals("ERROR \"文件不存在\"", app.next(app.exec("AudioRecordPlugin", "getAudioAddress", "[\"13\"]"), 1000));
        String path = RecordFileManager.getRecordFile(MyApplication.getContext(), "13");
        // Once a wav exists at the path RecordFileManager gives for the number, the reply is that
        // path as a file URL.
        new Sound(16000).silence(1).wav(new File(path));
        assertEquals("OK \"file://" + path + "\"", app.next(app.exec("AudioRecordPlugin", "getAudioAddress", "[\"13\"]"), 1000));
    }

    @Test
    public void freedomSpeechReportsEveryFiveSecondsAndUploads() throws Exception {
        // Registered first so the status event pushed during recording arrives on this callback
        // id.
        String events = app.exec("EventHupPlugin", "addEventListenerAction", "[]");
        // Stopping before any start replies with status -1, zero duration and an empty path.
        assertEquals("OK {\"status\":-1,\"effectiveDuration\":0,\"path\":\"\"}", app.next(app.exec("FreedomSpeechPlugin", "stop", "[\"14\"]"), 1000));
        assertEquals("OK \"OK\"", app.next(app.exec("FreedomSpeechPlugin", "saveAudioConfigAction", FREEDOM_CONFIG), 1000));
        microphone(new Sound(16000).silence(0.5).tone(4.5, 8000));
        app.exec("FreedomSpeechPlugin", "start", "[\"14\"]");
        // Waits up to 7 s for the status event, which must arrive while recording is still
        // running.
        JSONObject event = result(events, 7000);
        assertEquals("freedomSpeechStatus", event.getString("action"));
        assertEquals(0, event.getJSONArray("data").getJSONObject(0).getInt("status"));
        assertEquals("14", event.getJSONArray("data").getJSONObject(0).getString("number"));
        JSONObject stop = result(app.exec("FreedomSpeechPlugin", "stop", "[\"14\"]"), 5000);
        assertEquals(0, stop.getInt("status"));
        // The 4.5 s tone counts as 4 s of effective duration.
        assertEquals(4, stop.getInt("effectiveDuration"));
        assertTrue(new File(stop.getString("path")).exists());
        assertFalse(rawOpen(stop.getString("path")));
        String list = "";
        // Polls up to 50 times at 100 ms intervals, about 5 s in all, until the cache list shows
        // number 14.
        for (int i = 0; i < 50 && !list.contains("\"number\":\"14\""); i++) {
            // the upload is queued right after the result
            app.await(100);
            list = app.next(app.exec("FreedomSpeechPlugin", "getCacheList", "[]"), 1000);
        }
        assertTrue(list, list.contains("\"number\":\"14\""));
    }

    @Test
    public void freedomSpeechStartedRightAfterAStopKeepsTheTakesApart() throws Exception {
        app.exec("FreedomSpeechPlugin", "saveAudioConfigAction", FREEDOM_CONFIG);
        // The first take hears 0.5 s of silence and 1.2 s of tone within its 2 s, and the second
        // take hears the rest.
        microphone(new Sound(16000).silence(0.5).tone(1.2, 8000).silence(0.3).tone(2.5, 8000).silence(1));
        app.exec("FreedomSpeechPlugin", "start", "[\"21\"]");
        app.await(2000);
        String first = app.exec("FreedomSpeechPlugin", "stop", "[\"21\"]");
        // Take 22 starts before the reply for take 21 is read, so stopping one and starting the
        // next overlap.
        app.exec("FreedomSpeechPlugin", "start", "[\"22\"]");
        JSONObject one = result(first, 5000);
        // Only the 1.2 s tone falls in the first take, which gives 1.
        assertEquals(1, one.getInt("effectiveDuration"));
        // the second take starts recording once the first is finished
        app.await(4500);
        assertTrue(result(app.exec("FreedomSpeechPlugin", "stop", "[\"22\"]"), 5000).getString("path").contains("_22_"));
        String list = app.next(app.exec("FreedomSpeechPlugin", "getCacheList", "[]"), 1000);
        // Take 21 must stay in the cache under its own file name rather than be replaced by take
        // 22.
        assertTrue(list, list.contains("\"number\":\"21\",\"fileName\":\"" + new File(one.getString("path")).getName()));
    }

    @Test
    public void testEquipmentReportsSoxStatusAndDuration() throws Exception {
        app.exec("TestEquipmentPlugin", "saveAudioConfigAction", FREEDOM_CONFIG);
        // The noise is added over the whole 2.5 s sound, silence included.
        microphone(new Sound(16000).silence(0.5).tone(1, 8000).silence(1).noise(250));
        app.exec("TestEquipmentPlugin", "start", "[]");
        app.await(2500);
        JSONObject stop = result(app.exec("TestEquipmentPlugin", "stop", "[\"1\"]"), 5000);
        // Start takes no number and stop passes 1, yet the saved path carries _1099_.
        assertEquals(1, stop.getInt("status"));
        assertEquals(1, stop.getInt("effectiveDuration"));
        assertTrue(stop.getString("path").contains("_1099_"));
        // each entry of a two-entry config judges the segment on its own
        app.exec("TestEquipmentPlugin", "saveAudioConfigAction", "[[{\"propertyKey\":1000,\"propertyName\":10},{\"propertyKey\":5000,\"propertyName\":50}]]");
        // The last 0.03 s of the 1 s tone is at amplitude 32000, just under the 16-bit limit.
        microphone(new Sound(16000).silence(0.5).tone(0.97, 8000).tone(0.03, 32000).silence(1));
        app.exec("TestEquipmentPlugin", "start", "[]");
        app.await(2500);
        assertEquals(1, result(app.exec("TestEquipmentPlugin", "stop", "[\"1\"]"), 5000).getInt("effectiveDuration"));
    }

    @Test
    public void soundMeterGivesTheLevelWhileRunning() throws Exception {
        assertEquals("OK \"OK\"", app.next(app.exec("SoundMeterPlugin", "saveAudioConfigAction", "[{\"minVolume\":1234}]"), 1000));
        // The saved minimum volume is read back from the stored task config.
        assertEquals(1234, AudioConfig.readTaskConfig().getMinVolume());
        microphone(new Sound(16000).tone(3, 8000));
        assertEquals("OK \"\"", app.next(app.exec("SoundMeterPlugin", "start", "[]"), 1000));
        app.await(1200);
        // After 1.2 s of an 8000-amplitude tone, the meter reports level 75.
        assertEquals("OK 75", app.next(app.exec("SoundMeterPlugin", "getSoundVolume", "[]"), 1000));
        assertEquals("OK \"\"", app.next(app.exec("SoundMeterPlugin", "stop", "[]"), 1000));
        // The reply to destroy is not read; afterwards the level reads 0.
        app.exec("SoundMeterPlugin", "destroy", "[]");
        assertEquals("OK 0", app.next(app.exec("SoundMeterPlugin", "getSoundVolume", "[]"), 1000));
    }
}
