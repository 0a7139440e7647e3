/*
 * Robolectric tests of the system-info actions, network type, browser intent, wifi-only flag and
 * permission check. They also cover saving task info, the typed preferences helper, and the base
 * activity that requests runtime permissions. Most checks go through call(), so each one waits for
 * a single callback result.
 */
package com.collection.audio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.collection.audio.client.model.TaskInfo;
import com.collection.audio.client.permission.PermissionBaseActivity;
import com.collection.audio.client.permission.PermissionListener;
import com.collection.audio.client.record.RecordFileManager;
import com.collection.audio.client.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SystemTest {

    /**
     * Runs one SystemPlugin action and returns its first result text, waiting up to 1000 ms.
     */
    private String call(AppBridge app, String action, String args) {
        return app.next(app.exec("SystemPlugin", action, args), 1000);
    }

    @Test
    public void systemQueries() {
        AppBridge app = AppBridge.start();
        // Robolectric's default locale yields en-US.
        assertEquals("OK \"en-US\"", call(app, "systemLanguageAction", "[]"));
        // Only the format is checked, a quoted run of digits, because the value depends on the
        // host.
        assertTrue(call(app, "systemMemorySizeAction", "[]").matches("OK \"\\d+\""));
        assertEquals("OK {\"currentVersion\":\"1.0.0\",\"updateState\":0}", call(app, "appVersionAction", "[]"));
        assertEquals("OK \"1.0.0\"", call(app, "getVersionNameAction", "[]"));
        // The id must be longer than 10 characters and identical on a second call, so it is stable
        // and not generated anew each time.
        String id = call(app, "getUniqueIdAction", "[]");
        assertTrue(id.length() > 10);
        assertEquals(id, call(app, "getUniqueIdAction", "[]"));
    }

    @Test
    public void networkTypeFollowsTheConnection() {
        AppBridge app = AppBridge.start();
        // Network type maps to quoted strings: wifi gives "1", mobile gives "0", and no connection
        // gives "-1".
        app.network("wifi");
        assertEquals("OK \"1\"", call(app, "systemNetworkTypeAction", "[]"));
        app.network("mobile");
        assertEquals("OK \"0\"", call(app, "systemNetworkTypeAction", "[]"));
        app.network("none");
        assertEquals("OK \"-1\"", call(app, "systemNetworkTypeAction", "[]"));
    }

    @Test
    public void toBrowserStartsTheViewIntent() {
        AppBridge app = AppBridge.start();
        // The action answers "OK" and fires a VIEW intent carrying the URL as its data, which the
        // bridge logs.
        assertEquals("OK \"OK\"", call(app, "toBrowserAction", "[\"http://example.com/app.apk\"]"));
        assertTrue(app.lines().contains("intent -1 action=android.intent.action.VIEW data=http://example.com/app.apk"));
    }

    @Test
    public void wifiOnlyFlagIsStored() {
        AppBridge app = AppBridge.start();
        // The flag reads 0 before it is ever set, and it comes back as a bare number, not a quoted
        // string.
        assertEquals("OK 0", call(app, "getwifiToUploadAction", "[]"));
        call(app, "setwifiToUploadAction", "[1]");
        assertEquals("OK 1", call(app, "getwifiToUploadAction", "[]"));
        call(app, "setwifiToUploadAction", "[0]");
        assertEquals("OK 0", call(app, "getwifiToUploadAction", "[]"));
    }

    @Test
    public void checkPermissionIsZeroOnlyWhenAllAreGranted() {
        AppBridge app = AppBridge.start();
        // The result stays 1 while any of RECORD_AUDIO, WRITE_EXTERNAL_STORAGE or READ_PHONE_STATE
        // is missing. Granting two of the three is still 1, and only all three give 0.
        assertEquals("OK 1", call(app, "checkPermissionAction", "[]"));
        app.grant("RECORD_AUDIO", "WRITE_EXTERNAL_STORAGE");
        assertEquals("OK 1", call(app, "checkPermissionAction", "[]"));
        app.grant("READ_PHONE_STATE");
        assertEquals("OK 0", call(app, "checkPermissionAction", "[]"));
    }

    @Test
    public void saveTaskInfoStoresTheIdsThatPathsFollow() {
        AppBridge app = AppBridge.start();
        // userId must be stored before saveTaskInfo, because the record path built afterwards uses
        // both the user and task ids.
        SharedPreferencesUtils.put(app.activity, "userId", "u1");
        // The argument is a JSON object held as a string inside the JSON array, so its quotes are
        // escaped twice.
        String cb = app.exec("SaveTaskInfoPlugin", "saveTaskInfo", "[\"{\\\"taskId\\\":\\\"t9\\\",\\\"dataId\\\":\\\"d9\\\",\\\"taskType\\\":\\\"CV\\\"}\"]");
        assertEquals("OK \"OK\"", app.next(cb, 1000));
        assertEquals("d9", SharedPreferencesUtils.get(app.activity, "dataId", ""));
        // The record for number "3" follows the saved ids, giving dataPlus/u1/t9/wav/u1_t9_3.wav.
        assertTrue(RecordFileManager.getRecordFile(app.activity, "3").endsWith("dataPlus/u1/t9/wav/u1_t9_3.wav"));
        // The whole task JSON is stored under "taskInfo" and parses back with its task type.
        assertEquals("CV", TaskInfo.objectFromData((String) SharedPreferencesUtils.get(app.activity, "taskInfo", "")).getTaskType());
    }

    @Test
    public void preferencesKeepTypesAndDefaults() {
        AppBridge app = AppBridge.start();
        // get returns the default for an absent key, and the default's type matches what comes
        // back. For example, int default 7 reads 7 before the put and 3 after put(n, 3).
        assertEquals("000", SharedPreferencesUtils.get(app.activity, "k", "000"));
        assertEquals(7, SharedPreferencesUtils.get(app.activity, "n", 7));
        SharedPreferencesUtils.put(app.activity, "n", 3);
        SharedPreferencesUtils.put(app.activity, "b", true);
        SharedPreferencesUtils.put(app.activity, "k", "v");
        assertEquals(3, SharedPreferencesUtils.get(app.activity, "n", 7));
        assertEquals(true, SharedPreferencesUtils.get(app.activity, "b", false));
        assertEquals("v", SharedPreferencesUtils.get(app.activity, "k", "000"));
        // Parsing an empty string yields an object whose fields are null rather than an exception.
        TaskInfo empty = TaskInfo.objectFromData("");
        assertNull(empty.getTaskId());
        assertNull(empty.getTaskType());
    }

    @Test
    public void permissionRequestReportsGrantedOrDenied() {
        // The permission activity is built on its own, outside AppBridge.
        PermissionBaseActivity activity = Robolectric.buildActivity(PermissionBaseActivity.class).setup().get();
        List<String> outcome = new ArrayList<>();
        PermissionListener listener = new PermissionListener() {
            @Override
            public void onGranted() {
                outcome.add("granted");
            }

            @Override
            public void onDenied(List<String> denied) {
                outcome.addAll(denied);
            }
        };
        String[] wanted = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        // Neither permission is granted yet, so the request goes to the system with request code
        // 100.
        activity.requestRunPermisssion(wanted, listener);
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        // With CAMERA granted and RECORD_AUDIO denied, onDenied receives only the denied name, and
        // onGranted is not called.
        activity.onRequestPermissionsResult(100, wanted, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("[android.permission.RECORD_AUDIO]", outcome.toString());
        shadowOf(activity.getApplication()).grantPermissions(wanted);
        // Once both are granted, the request calls onGranted straight away, since outcome.get(1)
        // is read right after the call with no result delivered.
        activity.requestRunPermisssion(wanted, listener);
        assertEquals("granted", outcome.get(1));
    }
}
