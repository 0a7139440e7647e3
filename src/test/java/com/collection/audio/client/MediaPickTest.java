/*
 * Drives the media plugins as the page does. A picker is started with exec, and AppBridge.pick,
 * cancelPick or result supplies what the user chose. The test then reads both the direct answer on
 * the picker's callback and the upload events on the listener registered in setUp. Uploads land in
 * StubServer's bucket and leave a row in the upload database whose state is checked. Each test
 * uses a fresh task id, so files and records of other tests do not match.
 */
package com.collection.audio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.collection.audio.client.database.CacheRecordDatabaseUtil;
import com.collection.audio.client.database.DatabaseUtil;
import com.collection.audio.client.database.UploadFileInfo;
import com.collection.audio.client.utils.MD5Util;
import com.collection.audio.client.utils.SharedPreferencesKey;
import com.collection.audio.client.utils.SharedPreferencesUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaPickTest {

    private AppBridge app;
    /**
     * Callback id of the event listener; upload events such as uploadedItemAction and
     * uploadRepeadItemAction arrive on it.
     */
    private String events;
    private String task;

    @Before
    public void setUp() {
        app = AppBridge.start();
        events = app.exec("EventHupPlugin", "addEventListenerAction", "[]");
        task = "t" + System.nanoTime();
        // Token and user id are stored before any picker runs; the user id u1 appears in the
        // object keys asserted below.
        SharedPreferencesUtils.put(app.activity, SharedPreferencesKey.publicKey, StubServer.token("{\"userId\":\"u1\"}"));
        SharedPreferencesUtils.put(app.activity, SharedPreferencesKey.userIdKey, "u1");
    }

    private void task(String type) {
        // The only argument is a JSON string that itself holds JSON, hence the doubled escaping;
        // CP is set before image picks and CV before video picks.
        app.exec("SaveTaskInfoPlugin", "saveTaskInfo", "[\"{\\\"taskId\\\":\\\"" + task + "\\\",\\\"dataId\\\":\\\"d1\\\",\\\"taskType\\\":\\\"" + type + "\\\"}\"]");
    }

    /**
     * Both the name and the content are prefixed with the task id, so c.jpg written with content b
     * is byte for byte the same as b.jpg of the same test.
     */
    private String file(String name, String content) throws Exception {
        File file = new File(app.activity.getFilesDir(), task + name);
        Files.write(file.toPath(), (task + content).getBytes());
        return file.getPath();
    }

    private List<UploadFileInfo> records(String path) {
        return DatabaseUtil.getInstance().queryForFilePathDataBase(path, 8);
    }

    @Test
    public void imagesPickedAreAnsweredWithTheirMd5AndUploaded() throws Exception {
        task("CP");
        String cached = file("a.jpg", "a");
        String picked = file("b.jpg", "b");
        String param = "[\"{\\\"subJectId\\\":\\\"s1\\\",\\\"limit\\\":\\\"3\\\",\\\"cacheList\\\":[\\\"" + cached + "\\\"]}\"]";
        String cb = app.exec("ImageRecordPlugin", "startAlbum", param);
        assertTrue(app.lines().toString().contains("component=com.yanzhenjie.album.app.album.AlbumActivity"));
        // The cached path was already listed in cacheList, so only the newly picked file is
        // expected back, with its path and its MD5.
        app.pick(cached, picked);
        JSONArray answer = new JSONArray(app.next(cb, 1000).substring(3));
        assertEquals(1, answer.length());
        assertEquals(picked, answer.getJSONObject(0).getString("path"));
        assertEquals(MD5Util.getFileMD5String(new File(picked)), answer.getJSONObject(0).getString("md5"));
        app.until(events, "uploadedItemAction");
        // After uploadedItemAction the file's row has state 5; the duplicate below is expected to
        // leave state 8.
        assertEquals(5, records(picked).get(0).getUploadState());
        assertTrue(StubServer.data(StubServer.BUCKET + "/crowd/app/taskPictureCollect/" + task + "/u1/" + new File(picked).getName()).exists());

        // Same content as b.jpg under another name, so its MD5 matches and the upload is reported
        // with uploadRepeadItemAction instead.
        String copy = file("c.jpg", "b");
        app.exec("ImageRecordPlugin", "startCamera", param);
        app.pick(copy);
        app.until(events, "uploadRepeadItemAction");
        assertEquals(8, records(copy).get(0).getUploadState());

        String unnumbered = file("d.jpg", "d");
        // No subJectId here; the assertion below expects no cache record under this file's MD5 for
        // the task, although the upload still happens.
        app.exec("ImageRecordPlugin", "startAlbum", "[\"{\\\"limit\\\":\\\"5\\\",\\\"cacheList\\\":[]}\"]");
        app.pick(unnumbered);
        app.until(events, "uploadedItemAction");
        assertTrue(CacheRecordDatabaseUtil.getInstance().queryForMd5DataBase(MD5Util.getFileMD5String(new File(unnumbered)), task).isEmpty());
    }

    @Test
    public void imageArgumentsAreChecked() {
        // A limit that is not a number is answered as ERROR with the parse exception's message,
        // "For input string".
        assertEquals("ERROR \"For input string: \\\"x\\\"\"", app.next(app.exec("ImageRecordPlugin", "startAlbum",
                "[\"{\\\"subJectId\\\":\\\"s1\\\",\\\"limit\\\":\\\"x\\\",\\\"cacheList\\\":[]}\"]"), 1000));
        // uploadList takes an array as its first argument; a bare string is refused with an ERROR.
        assertEquals("OK \"OK\"", app.next(app.exec("ImageRecordPlugin", "uploadList", "[[\"a\"]]"), 1000));
        assertEquals("ERROR \"参数错误\"", app.next(app.exec("ImageRecordPlugin", "uploadList", "[\"a\"]"), 1000));
    }

    @Test
    public void videoPickedMakesItsThumbnailWhichGoesUpWithIt() throws Exception {
        task("CV");
        String video = file("v.mp4", "v");
        String second = file("w.mp4", "w");
        String cb = app.exec("VideoRecordPlugin", "startAlbum", "[\"{\\\"subJectId\\\":\\\"s2\\\",\\\"limit\\\":\\\"2\\\"}\"]");
        app.pick(video, second);
        // Each picked video is answered on its own on the same callback, in pick order, with its
        // path and size in bytes.
        JSONObject answer = new JSONObject(app.next(cb, 1000).substring(3));
        assertEquals(video, answer.getString("path"));
        assertEquals(new File(video).length(), answer.getLong("size"));
        assertEquals(second, new JSONObject(app.next(cb, 1000).substring(3)).getString("path"));
        // The thumbnail is written beside the video, with .mp4 replaced by _thumb.jpg.
        File thumb = new File(video.replace(".mp4", "_thumb.jpg"));
        assertTrue(thumb.exists());
        app.until(events, "uploadedItemAction");
        String key = StubServer.BUCKET + "/crowd/app/taskVideoCollect/" + task + "/u1/" + thumb.getName();
        // The thumbnail object may appear after the event, so it is polled for up to 500 × 20 ms =
        // 10 s.
        for (int i = 0; i < 500 && !StubServer.data(key).exists(); i++) {
            Thread.sleep(20);
        }
        assertTrue(StubServer.data(key).exists());
        assertEquals("OK \"OK\"", app.next(app.exec("VideoRecordPlugin", "deleteThumb", "[]"), 1000));
        assertFalse(thumb.exists());
    }

    @Test
    public void cameraAndDocumentPickerAnswerThePath() throws Exception {
        task("CV");
        // Without the storage permission no capture intent is started; after grant, the same call
        // starts one with request code 201.
        String cb = app.exec("VideoRecordPlugin2", "startCamera", "[\"a1\"]");
        assertFalse(app.lines().toString().contains("VIDEO_CAPTURE"));
        app.grant("WRITE_EXTERNAL_STORAGE");
        cb = app.exec("VideoRecordPlugin2", "startCamera", "[\"a1\"]");
        assertTrue(app.lines().toString().contains("intent 201 action=android.media.action.VIDEO_CAPTURE output=content://com.collection.audio.client.fileprovider/external/datatang/a1.mp4"));
        // result answers request 201 with -1, Android's RESULT_OK, and a file; the answer is the
        // output path under datatang named after the argument a1.
        app.result(201, -1, file("shot.mp4", "shot"));
        String shot = app.next(cb, 1000);
        assertTrue(shot, shot.matches("OK \".*/datatang/a1.mp4\""));
        // substring(4, length - 1) strips OK, the space and both quotes, leaving the path that
        // must exist.
        assertTrue(new File(shot.substring(4, shot.length() - 1)).exists());

        cb = app.exec("VideoRecordPlugin2", "startAlbum", "[\"x\"]");
        assertTrue(app.lines().toString().contains("intent 202 action=android.intent.action.CHOOSER android.intent.extra.INTENT=(action=android.intent.action.OPEN_DOCUMENT type=video/*)"));
        String chosen = file("chosen.mp4", "chosen");
        app.result(202, -1, "file://" + chosen);
        assertEquals("OK \"" + chosen + "\"", app.next(cb, 1000));
        assertEquals("OK \"OK\"", app.next(app.exec("VideoRecordPlugin2", "uploadList", "[\"n1\",\"" + chosen + "\"]"), 1000));
        app.until(events, "uploadedItemAction");
        assertEquals(5, records(chosen).get(0).getUploadState());
    }

    @Test
    public void feedbackPicturesAnswerWithTheirOssPaths() throws Exception {
        // The single answer lists the OSS path of each picture, so it comes only after both
        // uploads, hence the 15 s wait.
        String cb = app.exec("FeedbackPlugin", "startAction", "[3]");
        String a = file("fa.png", "a");
        String b = file("fb.png", "b");
        app.pick(a, b);
        String answer = app.next(cb, 15000);
        JSONObject result = new JSONObject(answer.substring(3));
        assertEquals(2, result.getInt("picCount"));
        assertEquals(2, result.getJSONArray("picArray").length());
        assertTrue(answer, answer.contains("\"path\":\"" + a + "\"") && answer.contains(StubServer.BUCKET + "/crowd/app/feedback/u1/" + new File(b).getName()));

        cb = app.exec("FeedbackPlugin", "startAction", "[3]");
        // A cancelled pick is expected to get no answer at all within 300 ms, not an error.
        app.cancelPick();
        assertNull(app.next(cb, 300));
    }
}
