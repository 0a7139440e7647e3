/*
 * Runs the offline recording jobs through the plugins the page calls. A task is put on StubServer
 * with generated sentence lines, downloaded under UiConfig.FILE_DATA_ROOT_PATH, then recorded from
 * Microphone with sounds built by Sound, checked, and uploaded. Most answers are numeric codes or
 * JSON behind OK. task() both creates and downloads a task, and tests that download a second task
 * expect calls such as getRecordTypeAction to answer for the newer one. local() builds the same
 * T<task>G0001 names the app writes, so tests can plant or inspect its files.
 */
package com.collection.audio.client;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.collection.audio.client.offline.OfflineUrlConfig;
import com.collection.audio.client.offline.UiConfig;
import com.collection.audio.client.offline.download.HttpUtil;
import com.collection.audio.client.offline.utils.SharedPreferencesUtils;
import com.zalletia.utils.Driver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The offline jobs as the page runs them, against the stand-in offline server with task data
 * generated here; each test works on task ids of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    /**
     * Static, so ids keep rising across tests in one run; starting at 7001, %04d gives exactly
     * four digits, e.g. T7001.
     */
    private static int next = 7001;

    /**
     * Each test instance boots its own app.
     */
    private final AppBridge app = AppBridge.start();

    private String call(String service, String action, String args, long ms) {
        return app.next(app.exec(service, action, args), ms);
    }

    /**
     * The group is sent as given; the answer is OK followed by the server's code, 0 when the
     * download works.
     */
    private String download(int task, String group) {
        return call("OfflineTaskPlugin", "DownloadConfigAction", "[{\"taskId\":\"" + task + "\",\"groupId\":\"" + group + "\"}]", 5000);
    }

    /**
     * A new task with package 1 on the server, downloaded.
     */
    private int task(boolean longLines, String... lines) throws Exception {
        int task = next++;
        StubServer.offlineTask(task, 1, longLines, lines);
        // task() fails the test unless the download answers 0.
        assertEquals("OK 0", download(task, "1"));
        return task;
    }

    /**
     * A file of the task on the device, e.g. "G0001/wav/%s1.wav.enc", %s standing for "T7001G0001".
     */
    private File local(int task, String path) {
        // For task 7001, id is T7001G0001 and id.substring(0, 5) is T7001, so
        // "G0001/wav/%s1.wav.enc" becomes <root>T7001/G0001/wav/T7001G00011.wav.enc.
        String id = String.format("T%04dG0001", task);
        return new File(UiConfig.FILE_DATA_ROOT_PATH + id.substring(0, 5) + "/" + String.format(path, id));
    }

    private File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    /**
     * Temporary WAV files for Microphone.play are deleted when the JVM exits.
     */
    private static File temp() throws Exception {
        File file = File.createTempFile("offline", ".wav");
        file.deleteOnExit();
        return file;
    }

    private String record(String start, String stop, int index, Sound sound, long ms) throws Exception {
        // The sound is loaded before start so the recorder reads it from its first sample; await
        // lets the recording run for ms before stop, whose answer is returned.
        Microphone.play(sound.wav(temp()).getPath());
        app.exec("OfflineRecordPlugin", start, "[\"" + index + "\"]");
        app.await(ms);
        return call("OfflineRecordPlugin", stop, "[\"" + index + "\"]", 10000);
    }

    private void checkSettings() {
        // Saves check settings at 16000 Hz from RecordCheckTest.CONFIG, then asks for the corpus
        // as the page does before recording.
        assertEquals("OK \"OK\"", call("SoundMeterPlugin", "saveAudioConfigAction", "[" + String.format(RecordCheckTest.CONFIG, 16000) + "]", 1000));
        call("OfflineRecordPlugin", "getCorpusAction", "[]", 1000);
    }

    @Test
    public void downloadConfigUnpacksTheCorpusAndTheConfig() throws Exception {
        int task = task(false, "one");
        // The corpus file holds one line per sentence: serial number, tab, sentence.
        assertEquals("1\tone\n", new String(Files.readAllBytes(local(task, "gcp/G0001.gcp").toPath())));
        assertTrue(local(task, "config/task.info").exists());
        assertTrue(local(task, "config/form.json").exists());
        // The download asked for group 1, but the stored group id is G0001.
        assertEquals("G0001", SharedPreferencesUtils.getGroupId(app.activity, 0));
    }

    @Test
    public void downloadAnswersTheServersCodeOrOneForAPathOutsideItsFolder() throws Exception {
        int task = next++;
        // No task on the server gives 5010003, a missing group of a known task 5010004, a group
        // path leading out of the task folder 1, and a closed task 5010005.
        assertEquals("OK 5010003", download(task, "1"));
        StubServer.offlineTask(task, 1, false, "one");
        assertEquals("OK 5010004", download(task, "2"));
        assertEquals("OK 1", download(task, "/../../../../../x"));
        StubServer.write("offline/" + task + "/closed", "");
        assertEquals("OK 5010005", download(task, "1"));
    }

    @Test
    public void entryTaskSelectsATaskAndTakesItsSettings() throws Exception {
        int task = task(false, "one");
        // A second, long-line task is downloaded after the first, so EntryTaskAction has to switch
        // back to the first.
        task(true, "two");
        assertEquals("OK \"\"", call("OfflineTaskPlugin", "EntryTaskAction", "[{\"taskId\":\"" + task + "\",\"groupId\":\"G0001\"}]", 1000));
        assertEquals(String.format("T%04d", task), SharedPreferencesUtils.getTaskIdStr(app.activity, 0));
        // Interval and upload URL are read only after a 300 ms wait and are then expected to be
        // stored.
        app.await(300);
        assertEquals(300, SharedPreferencesUtils.getTaskintervalTimeDate(app.activity, 0));
        assertEquals(UrlConfig.offlineBaseUrl, SharedPreferencesUtils.getTaskUploadUrl(app.activity, 0));
    }

    @Test
    public void getConfigParamAnswersTaskInfo() throws Exception {
        // With nothing downloaded the answer is an empty string.
        assertEquals("OK \"\"", call("OfflineTaskPlugin", "getConfigParamAction", "[]", 1000));
        task(false, "one");
        // A short-line task reports longShortVoice 0 and a sample rate of 16000HZ.
        assertTrue(call("OfflineTaskPlugin", "getConfigParamAction", "[]", 1000).matches("OK \\{.*\"samplingRate\":\"16000HZ\",\"longShortVoice\":0}"));
    }

    @Test
    public void getFromJsonAnswersTheForm() throws Exception {
        task(false, "one");
        assertEquals("OK [{\"name\":\"speaker\",\"type\":\"text\"}]", call("OfflineTaskPlugin", "getFromJsonAction", "[]", 1000));
    }

    @Test
    public void getRecordTypeAnswersShortOrLong() throws Exception {
        // no task yet: short
        assertEquals("OK 0", call("OfflineTaskPlugin", "getRecordTypeAction", "[]", 1000));
        task(false, "one");
        assertEquals("OK 0", call("OfflineTaskPlugin", "getRecordTypeAction", "[]", 1000));
        task(true, "one");
        // A long-line task answers 1.
        assertEquals("OK 1", call("OfflineTaskPlugin", "getRecordTypeAction", "[]", 1000));
    }

    @Test
    public void checkAccountAnswersTheModeOfTheTask() throws Exception {
        int task = task(true, "one");
        // For a long-line task the mode answered is 2.
        assertEquals("OK 2", call("OfflineTaskPlugin", "checkAccountAction", "[{\"taskId\":\"" + task + "\",\"groupId\":\"G0001\"}]", 5000));
    }

    @Test
    public void checkAccountPassesTheServersRefusal() throws Exception {
        int task = task(false, "one", "two");
        // Package 2 is added to the same task, so group 2 exists on the server.
        StubServer.offlineTask(task, 2, false, "three");
        String account = "[{\"taskId\":\"" + task + "\",\"groupId\":\"G000%d\"}]";
        assertEquals("OK 0", call("OfflineTaskPlugin", "checkAccountAction", String.format(account, 1), 5000));
        // Another device claims group 2 on the server first, so the app's claim is refused with
        // 5010007; group 3 does not exist (5010004), and once closed the task gives 5010005 even
        // for group 1.
        HttpUtil.sendPost(OfflineUrlConfig.getIdentityUrl, "value=another-device&taskId=" + task + "&group=2");
        assertEquals("OK 5010007", call("OfflineTaskPlugin", "checkAccountAction", String.format(account, 2), 5000));
        assertEquals("OK 5010004", call("OfflineTaskPlugin", "checkAccountAction", String.format(account, 3), 5000));
        StubServer.write("offline/" + task + "/closed", "");
        assertEquals("OK 5010005", call("OfflineTaskPlugin", "checkAccountAction", String.format(account, 1), 5000));
    }

    @Test
    public void getCorpusAnswersTheLines() throws Exception {
        task(false, "Hello there", "Good morning");
        // Each sentence keeps its trailing newline and carries its serial number, starting at 1.
        assertEquals("OK [{\"serialNumber\":\"1\",\"sentence\":\"Hello there\\n\"},{\"serialNumber\":\"2\",\"sentence\":\"Good morning\\n\"}]",
                call("OfflineRecordPlugin", "getCorpusAction", "[]", 1000));
    }

    @Test
    public void startStopKeepsACheckedRecordingEncrypted() throws Exception {
        int task = task(false, "one");
        checkSettings();
        assertEquals("OK {\"code\":0}", record("startAction", "stopAction", 0, RecordCheckTest.speech(8000, 2), 4500));
        assertTrue(local(task, "G0001/wav/%s1.wav.enc").exists());
    }

    @Test
    public void aFailedCheckRemovesTheFilesButLaterLongLinesGoUnchecked() throws Exception {
        int task = task(false, "one", "two");
        checkSettings();
        assertEquals("OK {\"code\":5}", record("startAction", "stopAction", 1, new Sound(16000).silence(3), 2500));
        assertFalse(local(task, "G0001/wav/%s2.wav.enc").exists());
        assertFalse(local(task, "G0001/mp3/%s2.mp3").exists());
        task = task(true, "one", "two");
        checkSettings();
        // Silence then noise, stopped after 2.5 s, is kept with code 0 on a long-line task.
        Sound noise = new Sound(16000).silence(3).noise(3000);
        assertEquals("OK {\"code\":0}", record("startLongAction", "stopLongAction", 1, noise, 2500));
        assertTrue(local(task, "G0001/wav/%s2.wav.enc").exists());
        // stopped mid-sound, the recording is one stretch of what was played, its last read too
        byte[] wav = Files.readAllBytes(local(task, "G0001/drawTemp.wav").toPath());
        // Bytes 40 to 43 of a 44-byte WAV header hold the data length; the samples after byte 44
        // must appear as one unbroken run of the played PCM.
        int length = ByteBuffer.wrap(wav, 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        assertTrue(new String(noise.pcm(), ISO_8859_1).contains(new String(wav, 44, length, ISO_8859_1)));
    }

    @Test
    public void startLongStopLongChecksTheFirstLineAndNotesItsDuration() throws Exception {
        int task = task(true, "one", "two");
        checkSettings();
        assertEquals("OK {\"code\":0}", record("startLongAction", "stopLongAction", 0, RecordCheckTest.speech(8000, 2), 4500));
        assertTrue(local(task, "G0001/wav/%s1.wav.enc").exists());
        assertTrue(Double.parseDouble(new String(Files.readAllBytes(local(task, "G0001/wav/%s1_duration.txt").toPath()))) >= 3.5);
    }

    @Test
    public void getVolumeAnswersTheLevelWhileRecording() throws Exception {
        task(false, "one");
        call("OfflineRecordPlugin", "getCorpusAction", "[]", 1000);
        Microphone.play(new Sound(16000).tone(3, 1000).wav(temp()).getPath());
        app.exec("OfflineRecordPlugin", "startAction", "[\"0\"]");
        app.await(1500);
        // After 1.5 s of recording this tone, the level answered is 56.
        assertEquals("OK 56", call("OfflineRecordPlugin", "getVolumeAction", "[]", 1000));
        // Only the form of the stop answer is checked here.
        assertTrue(call("OfflineRecordPlugin", "stopAction", "[\"0\"]", 10000).startsWith("OK {\"code\":"));
    }

    @Test
    public void getDurationAnswersTheLineAndThePackage() throws Exception {
        int task = task(true, "one", "two");
        write(local(task, "G0001/wav/%s1_duration.txt"), "2.5");
        write(local(task, "G0001/wav/%s2_duration.txt"), "1.5");
        assertEquals("OK {\"duration\":1.5,\"totalDuration\":4}", call("OfflineRecordPlugin", "getDurationAction", "[\"1\"]", 1000));
    }

    @Test
    public void getAudioAddressAnswersADecryptedCopy() throws Exception {
        int task = task(false, "one", "two");
        File wav = new Sound(16000).tone(1, 1000).wav(temp());
        File enc = local(task, "G0001/wav/%s1.wav.enc");
        enc.getParentFile().mkdirs();
        assertEquals(0, Driver.encrypt(wav.getPath(), enc.getPath() + ".uploaded"));
        File copy = local(task, "G0001/drawTemp.wav");
        assertEquals("OK \"file://" + copy + "\"", call("OfflineRecordPlugin", "getAudioAddressAction", "[0]", 1000));
        assertArrayEquals(Files.readAllBytes(wav.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals("ERROR \"文件不存在\"", call("OfflineRecordPlugin", "getAudioAddressAction", "[1]", 1000));
    }

    @Test
    public void checkResultAnswersTheServersResultsWithLineAndRecordFlag() throws Exception {
        int before = task(false, "zero");
        StubServer.write(String.format("server/offline/results/%d/G0001.json", before),
                String.format("[{\"fileName\":\"T%04dG00011.wav.enc\",\"status\":1}]", before));
        // Results for an earlier task are answered while it is current, before a newer task is
        // downloaded.
        assertTrue(call("OfflineRecordResultPlugin", "checkResultAction", "[]", 5000).startsWith("OK [{"));
        int task = task(false, "one", "two");
        String name = String.format("T%04dG0001", task);
        StubServer.write(String.format("server/offline/results/%d/G0001.json", task),
                "[{\"fileName\":\"" + name + "2.wav.enc\",\"status\":1},{\"fileName\":\"" + name + "1.wav.enc\",\"status\":1},"
                        + "{\"fileName\":\"" + name + "1.wav.enc\",\"status\":2},{\"fileName\":\"" + name + "9.wav.enc\",\"status\":1}]");
        write(local(task, "G0001/wav/%s1.wav.enc"), "enc");
        assertEquals("OK [{\"fileName\":\"" + name + "2.wav.enc\",\"status\":1,\"sentence\":\"2\",\"record\":false},"
                + "{\"fileName\":\"" + name + "1.wav.enc\",\"status\":1,\"sentence\":\"1\",\"record\":true},"
                + "{\"fileName\":\"" + name + "9.wav.enc\",\"status\":1,\"record\":false}]",
                call("OfflineRecordResultPlugin", "checkResultAction", "[]", 5000));
    }

    @Test
    public void checkResultAnswersNothingOrTheServersMessage() throws Exception {
        int task = task(false, "one");
        // No result file on the server gives an empty string; a fileName that is not a string
        // gives -1; an unknown current task passes the server's message through.
        assertEquals("OK \"\"", call("OfflineRecordResultPlugin", "checkResultAction", "[]", 5000));
        StubServer.write(String.format("server/offline/results/%d/G0001.json", task), "[{\"fileName\":{},\"status\":1}]");
        assertEquals("OK -1", call("OfflineRecordResultPlugin", "checkResultAction", "[]", 5000));
        // next++ gives an id the server never received, and it becomes the current task.
        call("OfflineTaskPlugin", "EntryTaskAction", "[{\"taskId\":\"" + next++ + "\",\"groupId\":\"G0001\"}]", 1000);
        assertEquals("OK \"no such task or package\"", call("OfflineRecordResultPlugin", "checkResultAction", "[]", 5000));
    }

    @Test
    public void offlineTaskListCountsTheLocalRecordings() throws Exception {
        int task = task(false, "one", "two");
        write(local(task, "G0001/wav/%s1.wav.enc"), "enc");
        // One file still to upload and one marked .uploaded; the expected counts are 0 uploaded, 1
        // not uploaded, 2 recorded and 2 lines.
        write(local(task, "G0001/wav/%s2.wav.enc.uploaded"), "enc");
        String list = call("OfflineUploadPlugin", "offlineTaskListAction", "[]", 5000);
        assertTrue(list, list.contains(String.format("{\"caTaskId\":\"%04d\",\"packageCode\":\"G0001\",\"uploadedCount\":0,"
                + "\"notUploadedCount\":1,\"recordCount\":2,\"corpusCount\":2}", task)));
    }

    @Test
    public void offlineUploadSendsThePackageAndMarksItsFiles() throws Exception {
        int task = task(false, "one", "two");
        String upload = String.format("[{\"taskId\":\"%04d\",\"packageCode\":\"G0001\"}]", task);
        // nothing recorded yet: nothing to send
        assertEquals("OK \"\"", call("OfflineUploadPlugin", "offlineUploadAction", upload, 1000));
        String events = app.exec("EventHupPlugin", "addEventListenerAction", "[]");
        write(local(task, "G0001/wav/%s1.wav.enc"), "enc1");
        write(local(task, "G0001/wav/%s2.wav.enc"), "enc2");
        write(local(task, "G0001/info.txt"), "{\"speaker\":\"s\"}");
        // Another task is downloaded before the upload, so the upload has to act on the task named
        // in its argument.
        task(false, "another task entered");
        app.await(300);
        assertEquals("OK \"\"", call("OfflineUploadPlugin", "offlineUploadAction", upload, 1000));
        // the task list asked for while the package uploads
        app.exec("OfflineUploadPlugin", "offlineTaskListAction", "[]");
        // a progress event for each file and for the info upload running beside them, then 1
        List<String> progress = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // replaceAll empties each array and sorting fixes the order, since the info upload's
            // events interleave with the file events; after sorting, 1 comes first because '1'
            // sorts before '['.
            progress.add(app.next(events, 5000).replaceAll("\\[.*]", "[]"));
        }
        Collections.sort(progress);
        String event = "OK {\"action\":\"offlineUploadProgressAction\",\"data\":%s}";
        assertEquals(Arrays.asList(String.format(event, 1), String.format(event, "[]"), String.format(event, "[]"), String.format(event, "[]")), progress);
        // Uploaded files are marked by the .uploaded suffix, the info file by an info.uploaded
        // marker.
        assertTrue(local(task, "G0001/wav/%s2.wav.enc.uploaded").exists());
        assertTrue(local(task, "G0001/%sinfo.uploaded").exists());
        String received = String.format("server/offline/received/%d/G0001/T%04dG0001", task, task);
        assertEquals("enc1", StubServer.read(received + "1.wav.enc"));
        assertEquals("{\"speaker\":\"s\"}", StubServer.read(received + "info.txt"));
    }

    @Test
    public void offlineUploadReportsRefusedAndInterruptedTransfers() throws Exception {
        task(false, "one");
        // An id never put on the server.
        int unknown = next++;
        String events = app.exec("EventHupPlugin", "addEventListenerAction", "[]");
        write(local(unknown, "G0001/wav/%s1.wav.enc"), "enc1");
        app.await(300);
        String upload = String.format("[{\"taskId\":\"%04d\",\"packageCode\":\"G0001\"}]", unknown);
        app.network("none");
        call("OfflineUploadPlugin", "offlineUploadAction", upload, 1000);
        app.await(500);
        app.network("wifi");
        call("OfflineUploadPlugin", "offlineUploadAction", upload, 1000);
        // After one call without network and one over wifi, the listener is expected to get -1 for
        // the refused transfer, then 1.
        assertEquals("OK {\"action\":\"offlineUploadProgressAction\",\"data\":-1}", app.next(events, 5000));
        assertEquals("OK {\"action\":\"offlineUploadProgressAction\",\"data\":1}", app.next(events, 5000));
        // Port 1 on localhost refuses the connection, which is reported the same way, -1 then 1,
        // and the local file stays unmarked.
        SharedPreferencesUtils.setTaskUploadUrl(app.activity, 0, "http://127.0.0.1:1/");
        call("OfflineUploadPlugin", "offlineUploadAction", upload, 1000);
        assertEquals("OK {\"action\":\"offlineUploadProgressAction\",\"data\":-1}", app.next(events, 5000));
        assertEquals("OK {\"action\":\"offlineUploadProgressAction\",\"data\":1}", app.next(events, 5000));
        assertTrue(local(unknown, "G0001/wav/%s1.wav.enc").exists());
    }
}
