/*
 * End-to-end upload tests against the stub server. Each test writes a file, queues its row in
 * state 1, starts the workers with restartAllAction, and checks the events, the final row state,
 * the bytes under the bucket, and the server's files.json and access.log. Final states seen are 5
 * finished, 4 failed and 8 repeat, while 1 stays queued. Two tests hold a lock (the
 * OSSConfiguration class, or the preferences lock) to pin the order of worker steps against plugin
 * calls.
 */
package com.collection.audio.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.collection.audio.client.database.DatabaseUtil;
import com.collection.audio.client.database.UploadFileInfo;
import com.collection.audio.client.http.oss.OSSConfiguration;
import com.collection.audio.client.utils.MD5Util;
import com.collection.audio.client.utils.SharedPreferencesKey;
import com.collection.audio.client.utils.SharedPreferencesUtils;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class UploadTaskTest {

    private AppBridge app;
    private DatabaseUtil db;
    private String events;
    private String task;

    @Before
    public void setUp() {
        app = AppBridge.start();
        db = DatabaseUtil.getInstance();
        events = app.exec("EventHupPlugin", "addEventListenerAction", "[]");
        task = "t" + System.nanoTime();
        // The stored token's claims carry userId u1. A row owned by another user gets its finish
        // refused, as aRefusedFinishIsTriedThreeTimesThenFails shows.
        SharedPreferencesUtils.put(app.activity, SharedPreferencesKey.publicKey, StubServer.token("{\"userId\":\"u1\"}"));
        SharedPreferencesUtils.put(app.activity, SharedPreferencesKey.userIdKey, "u1");
        SharedPreferencesUtils.put(app.activity, SharedPreferencesKey.taskIdKey, task);
    }

    /**
     * A captured file's record as the capture plugins queue it (state 1).
     */
    private UploadFileInfo record(String name, byte[] content, String userId, String taskType) throws Exception {
        // The task prefix keeps file names unique per test. The md5 comes from the content, so
        // equal bytes give equal md5, which the repeat test relies on.
        File file = new File(app.activity.getFilesDir(), task + name);
        Files.write(file.toPath(), content);
        UploadFileInfo info = new UploadFileInfo();
        info.setUserId(userId);
        info.setTaskId(task);
        info.setNumber(name);
        info.setFileName(file.getName());
        info.setFilePath(file.getPath());
        info.setMd5(MD5Util.getFileMD5String(file));
        info.setTaskType(taskType);
        info.setUploadState(1);
        db.saveDataBase(info);
        return info;
    }

    /**
     * Random content gives each file a distinct md5 unless a test reuses the same array.
     */
    private static byte[] bytes(int length) {
        byte[] b = new byte[length];
        new Random().nextBytes(b);
        return b;
    }

    private int state(UploadFileInfo info) {
        // Reads the row by id; a deleted row makes get(0) throw.
        return db.queryForIdDataBase(info.getId()).get(0).getUploadState();
    }

    private void waitFor(String path, String text, boolean present) throws Exception {
        // Polls up to 500 times, 20 ms apart (about 10 s), until the file's containing text
        // matches present, then asserts with the text as the message.
        for (int i = 0; i < 500 && StubServer.read(path).contains(text) != present; i++) {
            Thread.sleep(20);
        }
        assertEquals(text, present, StubServer.read(path).contains(text));
    }

    private String restartAll() {
        return app.next(app.exec("UploadFilePlugin", "restartAllAction", "[]"), 1000);
    }

    @Test
    public void queuedRecordIsUploadedAndFinished() throws Exception {
        byte[] content = bytes(600000);
        UploadFileInfo info = record("a.wav", content, "u1", "CL");
        restartAll();
        String seen = app.until(events, "uploadedItemAction");
        // The event reports uploadState 2 at index 100, while the stored row ends in state 5.
        assertTrue(seen, seen.contains("\"uploadState\":2,") && seen.contains("\"index\":100,"));
        assertEquals(5, state(info));
        String key = "crowd/app/taskVoicecollect/" + task + "/u1/" + info.getFileName();
        assertArrayEquals(content, Files.readAllBytes(StubServer.data(StubServer.BUCKET + "/" + key).toPath()));
        // The server records the object URL as the endpoint, bucket and key joined by slashes.
        waitFor("server/files.json", "\"url\": \"" + UrlConfig.ossEndpoint + "/" + StubServer.BUCKET + "/" + key + "\"", true);
    }

    @Test
    public void theSameFileAgainIsARepeat() throws Exception {
        byte[] content = bytes(1000);
        record("a.jpg", content, "u1", "CP");
        restartAll();
        app.until(events, "uploadedItemAction");
        // The same bytes give the same md5, so the second upload is reported as a repeat and its
        // row ends in state 8.
        UploadFileInfo again = record("b.jpg", content, "u1", "CP");
        restartAll();
        // The text until returns also contains the failed-item event.
        assertTrue(app.until(events, "uploadRepeadItemAction").contains("uploadFailedItemAction"));
        assertEquals(8, state(again));
    }

    @Test
    public void aRefusedFinishIsTriedThreeTimesThenFails() throws Exception {
        UploadFileInfo info = record("a.wav", bytes(1000), "someone-else", "CL");
        // split with limit -1 gives occurrences plus one. Since the count is taken before the
        // upload, a rise of 3 means exactly three finish calls.
        int finishes = StubServer.read("server/access.log").split("uploadFinish", -1).length;
        restartAll();
        app.until(events, "uploadFailedItemAction");
        assertEquals(4, state(info));
        assertEquals(finishes + 3, StubServer.read("server/access.log").split("uploadFinish", -1).length);
    }

    @Test
    public void aVideoOfACvTaskTakesItsThumbnailAlong() throws Exception {
        UploadFileInfo info = record("v.mp4", bytes(3000), "u1", "CV");
        // The thumbnail sits beside the video with _thumb.jpg in place of .mp4 and is uploaded
        // under taskVideoCollect.
        Files.write(new File(info.getFilePath().replace(".mp4", "_thumb.jpg")).toPath(), bytes(200));
        restartAll();
        app.until(events, "uploadedItemAction");
        String thumb = "crowd/app/taskVideoCollect/" + task + "/u1/" + task + "v_thumb.jpg";
        waitFor("server/files.json", "\"thumbUrl\": \"" + UrlConfig.ossEndpoint + "/" + StubServer.BUCKET + "/" + thumb + "\"", true);
        assertTrue(StubServer.data(StubServer.BUCKET + "/" + thumb).exists());
    }

    @Test
    public void stopKeepsAQueuedFileFromUploadingAndEndsAStartedOne() throws Exception {
        // 40 << 20 is 41943040 bytes, large enough that the first upload is still running when it
        // is stopped.
        UploadFileInfo first = record("a.wav", bytes(40 << 20), "u1", "CL");
        UploadFileInfo second = record("b.wav", bytes(1000), "u1", "CL");
        restartAll();
        // Stopping the second file while it is only queued keeps it in state 1 and off the server.
        app.next(app.exec("UploadFilePlugin", "stopAction", "[\"" + second.getFilePath() + "\"]"), 1000);
        app.until(events, "uploadingListAction");
        app.next(app.exec("UploadFilePlugin", "stopAction", "[\"" + first.getFilePath() + "\"]"), 1000);
        UploadFileInfo third = record("c.wav", bytes(1000), "u1", "CL");
        // Holding this class's monitor blocks the third file's worker inside UploadTask.upload.
        // The loop waits up to 1500 × 10 ms for such a BLOCKED thread, so the stop lands after the
        // start but before any bytes or progress.
        synchronized (OSSConfiguration.class) {
            app.next(app.exec("UploadFilePlugin", "restartdAction", "[" + new Gson().toJson(third) + "]"), 1000);
            // started: its thread waits for the OSS client, before the upload and any progress
            for (int i = 0; i < 1500 && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getState() == Thread.State.BLOCKED
                    && Arrays.toString(t.getStackTrace()).contains("UploadTask.upload")); i++) {
                Thread.sleep(10);
            }
            app.next(app.exec("UploadFilePlugin", "stopAction", "[\"" + third.getFilePath() + "\"]"), 1000);
        }
        // After 3 s no uploaded event may appear, the large file must not be finished, and the
        // stopped files stay in state 1.
        app.await(3000);
        assertFalse(String.join("\n", app.lines()).contains("uploadedItemAction"));
        assertTrue(state(first) != 5);
        assertEquals(1, state(third));
        assertEquals(1, state(second));
        assertFalse(StubServer.read("server/access.log").contains(second.getFileName()));
    }

    @Test
    public void anUploadThatFailsIsMarkedFailed() throws Exception {
        UploadFileInfo info = record("a.wav", bytes(1000), "u1", "CL");
        // With the file gone, the upload fails and the row ends in state 4.
        new File(info.getFilePath()).delete();
        restartAll();
        app.until(events, "uploadFailedItemAction");
        assertEquals(4, state(info));
    }

    @Test
    public void nothingIsSentWithoutNetworkOrWithoutARecord() throws Exception {
        String log = StubServer.read("server/access.log");
        // With no network, restartAll sends nothing. After wifi returns, restarting a path with no
        // row and no file sends nothing either, so access.log is unchanged.
        app.network("none");
        UploadFileInfo info = record("a.wav", bytes(1000), "u1", "CL");
        restartAll();
        app.await(500);
        app.network("wifi");
        String gone = "{\"filePath\":\"" + new File(app.activity.getFilesDir(), "gone.wav") + "\",\"uploadState\":4}";
        app.next(app.exec("UploadFilePlugin", "restartdAction", "[" + gone + "]"), 1000);
        app.await(500);
        assertEquals(1, state(info));
        assertEquals(log, StubServer.read("server/access.log"));
    }

    @Test
    public void deleteImageRemovesTheServersRecord() throws Exception {
        UploadFileInfo info = record("a.jpg", bytes(1000), "u1", "CP");
        UploadFileInfo other = record("b.jpg", bytes(1000), "u1", "CP");
        // A file named like the number in the working folder must survive the delete, so deleting
        // removes the recorded file and not this one.
        File sameNameAsTheNumber = new File("a.jpg");
        Files.write(sameNameAsTheNumber.toPath(), bytes(1));
        sameNameAsTheNumber.deleteOnExit();
        restartAll();
        app.until(events, "uploadedItemAction");
        waitFor("server/files.json", info.getMd5(), true);
        waitFor("server/files.json", other.getMd5(), true);
        // both deletes arrive before either worker reads its arguments (it reads the settings first)
        synchronized (ReflectionHelpers.getField(app.activity.getSharedPreferences(SharedPreferencesUtils.FILE_NAME, 0), "mLock")) {
            app.exec("ImageRecordPlugin", "deleteImage", "[\"" + info.getMd5() + "\",\"a.jpg\",\"0\",\"x\"]");
            app.exec("ImageRecordPlugin", "deleteImage", "[\"" + other.getMd5() + "\",\"b.jpg\",\"0\",\"x\"]");
        }
        // Both server records disappear, both rows are removed, and the stray a.jpg remains.
        waitFor("server/files.json", info.getMd5(), false);
        waitFor("server/files.json", other.getMd5(), false);
        assertTrue(db.queryForIdDataBase(info.getId()).isEmpty());
        assertTrue(db.queryForIdDataBase(other.getId()).isEmpty());
        assertTrue(sameNameAsTheNumber.exists());
    }

    @Test
    public void deleteVideoWithoutALocalRecordAsksTheServer() throws Exception {
        File video = new File(app.activity.getFilesDir(), task + ".mp4");
        Files.write(video.toPath(), bytes(1000));
        // This upload goes through the plugin with number n1 and creates no row through record().
        // deleteVideo then has to find the server's record by the file's path.
        app.exec("VideoRecordPlugin2", "uploadList", "[\"n1\",\"" + video + "\"]");
        app.until(events, "uploadedItemAction");
        waitFor("server/files.json", video.getPath(), true);
        app.exec("VideoRecordPlugin", "deleteVideo", "[\"n1\",\"d1\",\"" + video + "\",\"x\"]");
        waitFor("server/files.json", video.getPath(), false);
        assertFalse(StubServer.read("server/files.json").contains(task));
    }
}
