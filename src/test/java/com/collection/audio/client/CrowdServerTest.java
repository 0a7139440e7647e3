/*
 * Runs the plugins that talk to the crowd server against StubServer. Saving a user token stores
 * the user id and writes a device record on the server. Signature images land in the bucket's
 * object store. The version check compares the server's version file with the app version. Each
 * test starts its own AppBridge and builds ids from System.nanoTime(), so files left by other runs
 * or tests do not match.
 */
package com.collection.audio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.collection.audio.client.utils.SharedPreferencesKey;
import com.collection.audio.client.utils.SharedPreferencesUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrowdServerTest {

    /**
     * Base64 image data sent as the payload of a data URL; the test checks only that the stored
     * object starts with the PNG signature.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGP4z8AARwzEcQCukw/x0F8jngAAAABJRU5ErkJggg==";

    /**
     * Runs one plugin action and waits up to ms for its first answer, returned as the status word,
     * a space and the JSON payload.
     */
    private String call(AppBridge app, String service, String action, String args, long ms) {
        return app.next(app.exec(service, action, args), ms);
    }

    @Test
    public void saveUserInfoStoresTheUserAndSendsTheDevice() throws Exception {
        AppBridge app = AppBridge.start();
        String uid = "u" + System.nanoTime();
        String token = StubServer.token("{\"userId\":\"" + uid + "\"}");
        assertEquals("OK \"stop\"", call(app, "SaveUserInfoPlugin", "saveUserInfo", "[\"" + token + "\"]", 5000));
        assertEquals(uid, SharedPreferencesUtils.get(app.activity, SharedPreferencesKey.userIdKey, ""));
        // The device record is stored under the user id, and the app version 1.0.0 is expected in
        // it.
        assertTrue(StubServer.read("server/devices/" + uid + ".json").contains("\"appVersion\": \"1.0.0\""));

        // A token without a userId still replaces the stored public key, but the user id saved by
        // the first call is kept, not cleared.
        String noUser = StubServer.token("{\"name\":\"n\"}");
        assertEquals("OK \"stop\"", call(app, "SaveUserInfoPlugin", "saveUserInfo", "[\"" + noUser + "\"]", 5000));
        assertEquals(noUser, SharedPreferencesUtils.get(app.activity, SharedPreferencesKey.publicKey, ""));
        assertEquals(uid, SharedPreferencesUtils.get(app.activity, SharedPreferencesKey.userIdKey, ""));
    }

    @Test
    public void signaturesGoToOssAndAFailedUploadSaysSo() throws Exception {
        AppBridge app = AppBridge.start();
        SharedPreferencesUtils.put(app.activity, SharedPreferencesKey.publicKey, StubServer.token("{\"userId\":\"u1\"}"));
        String task = "t" + System.nanoTime();
        String args = "[{\"taskId\":\"" + task + "\",\"imageData\":\"data:image/png;base64," + PNG + "\"}]";
        for (String action : new String[]{"signature", "offlineSignature"}) {
            // substring(3) drops the leading "OK " so the rest parses as JSON; both actions are
            // expected to upload and answer the same way.
            JSONObject result = new JSONObject(call(app, "SaveTaskInfoPlugin", action, args, 10000).substring(3));
            assertEquals(true, result.get("isSuccess"));
            String url = result.getString("url");
            assertTrue(url, url.startsWith(UrlConfig.ossEndpoint + "/" + StubServer.BUCKET + "/crowd/app/signature/"));
            // The URL minus the endpoint is the bucket and object key, which StubServer.data maps
            // to a local file.
            File object = StubServer.data(url.substring(UrlConfig.ossEndpoint.length()));
            assertEquals("\u0089PNG", new String(Files.readAllBytes(object.toPath()), StandardCharsets.ISO_8859_1).substring(0, 4));
        }
        File bucket = StubServer.data(StubServer.BUCKET);
        File away = StubServer.data("away");
        // Moving the bucket folder away makes the upload fail; the finally block moves it back so
        // later tests still find the bucket.
        assertTrue(bucket.renameTo(away));
        try {
            assertEquals("OK {\"url\":\"\",\"isSuccess\":false}", call(app, "SaveTaskInfoPlugin", "signature", args, 10000));
        } finally {
            away.renameTo(bucket);
        }
    }

    @Test
    public void checkVersionComparesTheVersionFileWithTheApp() throws Exception {
        AppBridge app = AppBridge.start();
        File file = StubServer.data("crowd/app/Updata/RecorderVersion.xml");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "<update><version>1.0.1</version></update>".getBytes(StandardCharsets.UTF_8));
        // Server 1.0.1 against app 1.0.0 gives updateState 1; server 0.9.9, lower than the app,
        // gives 0.
        assertEquals("OK {\"currentVersion\":\"1.0.0\",\"updateState\":1}", call(app, "SystemPlugin", "checkVersionAction", "[]", 5000));
        Files.write(file.toPath(), "<update><version>0.9.9</version></update>".getBytes(StandardCharsets.UTF_8));
        assertEquals("OK {\"currentVersion\":\"1.0.0\",\"updateState\":0}", call(app, "SystemPlugin", "checkVersionAction", "[]", 5000));
    }
}
