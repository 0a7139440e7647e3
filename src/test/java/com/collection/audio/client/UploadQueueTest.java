/*
 * Tests of the upload record table through DatabaseUtil and of the UploadFilePlugin actions that
 * list, delete and restart records. Each test uses a task id made from nanoTime, and numbers()
 * keeps only that task's rows, so rows left by other tests in the same database don't interfere.
 * List events arrive on the listener callback registered in setUp and are read one per next()
 * call. The states used group as follows: 1 is uploading, 5 is uploaded, 4 and 8 are failed, and 0
 * and 2 appear in the uploading-list query.
 */
package com.collection.audio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.collection.audio.client.database.DatabaseUtil;
import com.collection.audio.client.database.UploadFileInfo;
import com.collection.audio.client.http.upload.UploadTask;
import com.collection.audio.client.utils.SharedPreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UploadQueueTest {

    private AppBridge app;
    private DatabaseUtil db;
    /**
     * Callback id of the event listener; every list or tip event is read from it in arrival order.
     */
    private String events;
    /**
     * Unique task id for this test's rows.
     */
    private String task;

    @Before
    public void setUp() {
        app = AppBridge.start();
        db = DatabaseUtil.getInstance();
        // The listener is registered before any action so that events the actions emit are queued
        // on it.
        events = app.exec("EventHupPlugin", "addEventListenerAction", "[]");
        task = "t" + System.nanoTime();
        SharedPreferencesUtils.put(app.activity, "taskId", task);
        SharedPreferencesUtils.put(app.activity, "userId", "u1");
    }

    /**
     * Saves a row in the given state with path /data/<task>/<number>.wav and md5 "md5" plus the
     * number. No file is written at that path.
     */
    private UploadFileInfo record(String number, int state) {
        UploadFileInfo info = new UploadFileInfo();
        info.setUserId("u1");
        info.setTaskId(task);
        info.setNumber(number);
        info.setFilePath("/data/" + task + "/" + number + ".wav");
        info.setMd5("md5" + number);
        info.setUploadState(state);
        db.saveDataBase(info);
        return info;
    }

    /**
     * Joins the numbers of this task's rows in list order, so rows a and b give "ab", and rows of
     * other tasks are skipped.
     */
    private String numbers(List<UploadFileInfo> list) {
        StringBuilder sb = new StringBuilder();
        for (UploadFileInfo info : list) {
            if (task.equals(info.getTaskId())) {
                sb.append(info.getNumber());
            }
        }
        return sb.toString();
    }

    private String call(String service, String action, String args) {
        return app.next(app.exec(service, action, args), 1000);
    }

    /**
     * Next event on the listener, waiting up to 1000 ms.
     */
    private String event() {
        return app.next(events, 1000);
    }

    @Test
    public void uploadResultSendsTheThreeLists() {
        record("a", 1);
        record("b", 5);
        record("c", 4);
        record("d", 8);
        // The action answers "OK", then emits three events in order: the uploading list (state 1),
        // the uploaded list (5), and the failed list (4 and 8).
        assertEquals("OK \"OK\"", call("UploadFilePlugin", "getUploadResultAction", "[]"));
        assertTrue(event().matches("OK \\{\"action\":\"uploadingListAction\",\"data\":\\[.*\"number\":\"a\".*"));
        String uploaded = event();
        assertTrue(uploaded.startsWith("OK {\"action\":\"uploadedListAction\"") && uploaded.contains("\"number\":\"b\""));
        String failed = event();
        assertTrue(failed.startsWith("OK {\"action\":\"uploadFailedListAction\"") && failed.contains("\"number\":\"c\"") && failed.contains("\"number\":\"d\""));
    }

    @Test
    public void deleteTaskIdClearsTheStatesOfTheTask() {
        record("a", 1);
        record("b", 2);
        record("c", 4);
        record("d", 8);
        record("e", 5);
        String item = "{\"taskId\":\"" + task + "\"}";
        // Deleting with state 4 also removes the state-8 row, since "abe" remains, and then emits
        // the failed list.
        call("UploadFilePlugin", "deleteTaskIdAction", "[" + item + ",4]");
        assertTrue(event().contains("uploadFailedListAction"));
        assertEquals("abe", numbers(db.queryForTaskIdDataBase(task)));
        call("UploadFilePlugin", "deleteTaskIdAction", "[" + item + ",5]");
        assertEquals("ab", numbers(db.queryForTaskIdDataBase(task)));
        // State 2 removes both a (state 1) and b (state 2), leaving no rows for the task.
        call("UploadFilePlugin", "deleteTaskIdAction", "[" + item + ",2]");
        assertEquals("", numbers(db.queryForTaskIdDataBase(task)));
        // Without a state argument no result arrives within 100 ms, and the test expects null.
        assertEquals(null, app.next(app.exec("UploadFilePlugin", "deleteTaskIdAction", "[" + item + "]"), 100));
    }

    @Test
    public void deleteItemsAndTheUsersFinishedRecords() {
        UploadFileInfo a = record("a", 5);
        UploadFileInfo b = record("b", 2);
        record("c", 5);
        record("d", 4);
        // Deleting the uploaded row a by id emits the uploaded list, and deleting uploading row b
        // emits the uploading list.
        call("UploadFilePlugin", "deleteItemAction", "[{\"id\":" + a.getId() + "}]");
        assertTrue(event().startsWith("OK {\"action\":\"uploadedListAction\""));
        call("UploadFilePlugin", "deleteUploadingdItemAction", "[{\"id\":" + b.getId() + "}]");
        assertTrue(event().startsWith("OK {\"action\":\"uploadingListAction\""));
        assertEquals("cd", numbers(db.queryForTaskIdDataBase(task)));
        // Of the rows left, deleteAllAction removes c (state 5) and keeps d (state 4).
        call("UploadFilePlugin", "deleteAllAction", "[]");
        assertEquals("d", numbers(db.queryForTaskIdDataBase(task)));
    }

    @Test
    public void cacheListsHoldTheTasksUnfinishedRecords() {
        record("a", 1);
        record("b", 5);
        record("c", 8);
        // Each capture plugin's cache list holds this task's rows in states 1 and 8 but not state
        // 5.
        for (String plugin : new String[]{"AudioRecordPlugin", "ImageRecordPlugin", "VideoRecordPlugin", "FreedomSpeechPlugin", "FeedbackPlugin"}) {
            String list = call(plugin, "getCacheList", "[]");
            assertTrue(list, list.contains("\"number\":\"a\"") && list.contains("\"number\":\"c\"") && !list.contains("\"number\":\"b\""));
        }
    }

    @Test
    public void wifiOnlyUploadSendsTheTipOnceAndWaits() {
        app.network("mobile");
        call("SystemPlugin", "setwifiToUploadAction", "[1]");
        // The counter is static and carries over between tests, so it is reset before the tip is
        // expected.
        UploadTask.firstUploadToast = 0;
        record("a", 1);
        record("b", 1);
        call("UploadFilePlugin", "restartAllAction", "[]");
        app.await(500);
        // Two queued rows on a mobile network give exactly one tip event with isUpload false. No
        // further event comes within 300 ms, and both rows stay in state 1.
        assertEquals("OK {\"action\":\"onlyWifiTipsAction\",\"data\":{\"isUpload\":false}}", event());
        assertEquals(null, app.next(events, 300));
        assertEquals("ab", numbers(db.queryForLeStatusDataBase(1)));
        // Clears the stored flag so later tests upload on any network.
        call("SystemPlugin", "setwifiToUploadAction", "[0]");
    }

    @Test
    public void tableRules() {
        UploadFileInfo a = record("a", 0);
        record("b", 2);
        record("c", 4);
        record("d", 5);
        // The uploading list holds states 0 and 2 only.
        assertEquals("ab", numbers(db.queryForTaskIdUploadingListDataBase(task)));
        // Looked up by path with 4, rows in states 0, 2 and 4 match, so the results join to "abc",
        // while the state-5 row d does not.
        assertEquals("abc", numbers(db.queryForFilePathDataBase(a.getFilePath(), 4)) + numbers(db.queryForFilePathDataBase("/data/" + task + "/b.wav", 4))
                + numbers(db.queryForFilePathDataBase("/data/" + task + "/c.wav", 4)) + numbers(db.queryForFilePathDataBase("/data/" + task + "/d.wav", 4)));
        assertEquals("c", numbers(db.queryForStatusDataBase(4)));
        // "Not uploaded" covers states 0, 2 and 4 and leaves out 5.
        assertEquals("abc", numbers(db.queryForTaskIdIsNotUploadedDataBase(task)));
        UploadFileInfo again = new UploadFileInfo();
        again.setTaskId(task);
        again.setNumber("a");
        again.setUploadState(1);
        // An update matching an existing task and number reuses that row's id. With number e and a
        // null id, a new row is inserted, giving abcde.
        db.updateForUploadFileInfoAndTaskIdDataBase(again);
        assertEquals(a.getId(), again.getId());
        again.setNumber("e");
        again.setId(null);
        db.updateForUploadFileInfoAndTaskIdDataBase(again);
        assertEquals("abcde", numbers(db.queryForTaskIdDataBase(task)));
        SharedPreferencesUtils.put(app.activity, "userId", "other");
        // With the current user changed to "other", deleting state 5 leaves u1's rows, including
        // d, untouched.
        db.deleteForUserIdDataBase(5);
        assertEquals("abcde", numbers(db.queryForTaskIdDataBase(task)));
    }
}
