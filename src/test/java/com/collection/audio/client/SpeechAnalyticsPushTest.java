/*
 * Robolectric tests that call plugin actions through AppBridge by service and action name. Each
 * test starts its own AppBridge and reads a callback's result text, shaped "OK " plus JSON. Side
 * effects are checked in the lines the app logs, read through app.lines(). The actions covered are
 * speech synthesis, page-event analytics, recording check results, push messages and the push
 * alias.
 */
package com.collection.audio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.collection.audio.client.offline.UiConfig;
import com.collection.audio.client.offline.utils.SharedPreferencesUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SpeechAnalyticsPushTest {

    /**
     * Polls the app's log up to 100 times with a 20 ms wait between tries, so about 2 seconds at
     * most. It returns false rather than failing, so the caller's assertTrue reports the miss.
     */
    private static boolean waitFor(AppBridge app, String line) {
        for (int i = 0; i < 100; i++) {
            if (app.lines().contains(line)) {
                return true;
            }
            app.await(20);
        }
        return false;
    }

    // A silent microphone giving 16000 samples a second.
    private static void silentMicrophone() {
        // Replaces the data source for every shadowed AudioRecord read. The tests call this before
        // AppBridge.start, so the source is in place before any recording begins.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    // A 50 ms sleep per read with at most 800 samples returned gives 800 / 0.05 s
                    // = 16000 samples a second. The buffer contents are never written.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the thread that owns the recorder can still
                    // see the interrupt.
                    Thread.currentThread().interrupt();
                }
                // Never reports more samples than the caller asked for.
                return Math.min(sizeInShorts, 800);
            }
        });
    }

    @Test
    public void speechSynthesisSpeaksTheSentenceOrTheSampleSentence() {
        AppBridge app = AppBridge.start();
        // The action answers at once with an empty string, while the speech itself shows up in the
        // log later, so the test waits for the log line.
        assertEquals("OK \"\"", app.next(app.exec("OfflineTaskPlugin", "SpeechSynthesisAction", "[\"请读这一句\"]"), 1000));
        assertTrue(waitFor(app, "log SpeechSynthesizer speak 请读这一句"));
        // An empty sentence makes the app speak its built-in sample sentence instead.
        assertEquals("OK \"\"", app.next(app.exec("OfflineTaskPlugin", "SpeechSynthesisAction", "[\"\"]"), 1000));
        assertTrue(waitFor(app, "log SpeechSynthesizer speak 百度语音，面向广大开发者永久免费开放语音合成技术。"));
    }

    @Test
    public void speechSynthesisSpeaksWhenTheOfflineVoiceCannotBeStored() throws Exception {
        AppBridge app = AppBridge.start();
        // a file where the voice files' folder would go
        assertTrue(new File(app.activity.getFilesDir(), "tts").createNewFile());
        // With a plain file taking the folder's path, the voice folder cannot be created, yet the
        // sentence is still expected to be spoken.
        app.exec("OfflineTaskPlugin", "SpeechSynthesisAction", "[\"请读这一句\"]");
        assertTrue(waitFor(app, "log SpeechSynthesizer speak 请读这一句"));
    }

    @Test
    public void webEventRecordsPageEventAndNothingWithoutBothKeys() {
        AppBridge app = AppBridge.start();
        // This call carries both keys and is logged as action=page_event, here home_click. The
        // next call lacks currentEvent and must log nothing.
        app.next(app.exec("UmengPlugin", "webEventAction", "[{\"currentPage\":\"home\",\"currentEvent\":\"click\"}]"), 1000);
        app.next(app.exec("UmengPlugin", "webEventAction", "[{\"currentPage\":\"task\"}]"), 1000);
        assertTrue(app.lines().contains("log MobclickAgent web_event {action=home_click}"));
        // The prefix match catches any event for the task page, whatever event name would follow
        // it.
        assertFalse(app.lines().stream().anyMatch(l -> l.startsWith("log MobclickAgent web_event {action=task")));
    }

    @Test
    public void audioRecordStopSendsCheckResultEvent() throws Exception {
        silentMicrophone();
        AppBridge app = AppBridge.start();
        // Recording id "81" runs for about 1 s of silent input before stop, which is about 16000
        // samples.
        app.next(app.exec("AudioRecordPlugin", "start", "[\"81\"]"), 1000);
        app.await(1000);
        String stop = app.next(app.exec("AudioRecordPlugin", "stop", "[\"81\"]"), 5000);
        // substring(3) strips "OK " and leaves the JSON result. The expected description is looked
        // up in check_result by whatever code the check returned, so the test holds for any code.
        int code = new JSONObject(stop.substring(3)).getInt("code");
        String description = app.activity.getResources().getStringArray(R.array.check_result)[code];
        assertTrue(app.lines().contains("log MobclickAgent record_check_result {code=" + code + ", description=" + description
                + ", device=" + Build.MODEL + "_" + code + ", name=1218_1001_81}"));
    }

    @Test
    public void offlineRecordTooShortSendsQuickCheckResultEvent() throws Exception {
        silentMicrophone();
        AppBridge app = AppBridge.start();
        // what a downloaded task has set
        SharedPreferencesUtils.setSamplingRate(app.activity, 0, "16000");
        SharedPreferencesUtils.setTaskIdStr(app.activity, 0, "T8");
        SharedPreferencesUtils.setGroupId(app.activity, 0, "G1");
        File corpus = new File(UiConfig.FILE_DATA_ROOT_PATH + "T8/gcp/G1.gcp");
        corpus.getParentFile().mkdirs();
        Files.write(corpus.toPath(), "1\t今天天气很好\n".getBytes(StandardCharsets.UTF_8));
        app.next(app.exec("OfflineRecordPlugin", "getCorpusAction", "[]"), 1000);
        app.next(app.exec("OfflineRecordPlugin", "startAction", "[\"0\"]"), 1000);
        // Stop follows start at once, so the take is too short. Code 8 is expected, and the
        // event's sentence field joins task T8, group G1 and index 0.
        String stop = app.exec("OfflineRecordPlugin", "stopAction", "[\"0\"]");
        assertEquals("OK {\"code\":8}", app.next(stop, 5000));
        assertTrue(app.lines().contains("log MobclickAgent record_check_result_quick {code=8, device=" + Build.MODEL
                + "_8, model=" + Build.MODEL + ", sentence=T8G1_0, taskId=T8}"));
    }

    @Test
    public void pushMessageIsHandedOutOnce() throws Exception {
        AppBridge app = AppBridge.start();
        // Before any push arrives, the action returns an empty string.
        assertEquals("OK \"\"", app.next(app.exec("JPushPlugin", "getPushMessageAction", "[]"), 1000));
        Console.command(app, "@push 新任务已发布");
        // The pushed message is handled before the query runs.
        app.drain();
        assertEquals("OK \"新任务已发布\"", app.next(app.exec("JPushPlugin", "getPushMessageAction", "[]"), 1000));
        // The first read consumes the message, so a second read returns empty again.
        assertEquals("OK \"\"", app.next(app.exec("JPushPlugin", "getPushMessageAction", "[]"), 1000));
    }

    @Test
    public void saveUserInfoSetsUserIdAsPushAlias() {
        AppBridge app = AppBridge.start();
        // the token's middle part is base64 of {"userId":"u8"}
        assertEquals("OK \"stop\"", app.next(app.exec("SaveUserInfoPlugin", "saveUserInfo", "[\"h.eyJ1c2VySWQiOiJ1OCJ9.s\"]"), 1000));
        assertTrue(app.lines().contains("log JPushInterface setAlias u8"));
    }
}
