package com.collection.audio.client;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.collection.audio.client.activity.MainActivity;
import com.collection.audio.client.database.CacheRecordDatabaseUtil;
import com.collection.audio.client.database.DatabaseUtil;
import com.collection.audio.client.http.upload.UploadManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.yanzhenjie.album.Action;
import com.yanzhenjie.album.AlbumFile;
import com.yanzhenjie.album.app.album.AlbumActivity;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Consumer;

/**
 * Boots MainActivity from the manifest under Robolectric and talks to Cordova as the page's
 * JavaScript bridge does: the gap_init prompt, then _cordovaNative exec and retrieveJsMessages.
 * Every plugin result becomes a line "callbackId STATUS message", every started activity a line
 * "intent requestCode ...", every log message of a stand-in for an outside SDK a line "log tag message".
 */
public class AppBridge {

    private static final Gson QUOTE = new GsonBuilder().disableHtmlEscaping().create();
    static final String[] STAND_IN_LOGS = {"SpeechSynthesizer", "MobclickAgent", "JPushInterface"};

    public final MainActivity activity;
    public final WebView webView;
    private final ExposedJsApi api;
    private final int secret;
    private int nextCallbackId = 1;
    private final List<String> lines = new ArrayList<>();
    private final Map<String, Integer> read = new HashMap<>();
    private final Map<Integer, Intent> startedForResult = new HashMap<>();
    private final Map<String, Integer> logsRead = new HashMap<>();
    public Consumer<String> onLine = line -> { };

    static {
        StubServer.start();
    }

    /**
     * A new app: the app's singletons from an earlier start in this JVM are dropped first.
     */
    public static AppBridge start() {
        for (Class<?> type : new Class<?>[]{DatabaseUtil.class, CacheRecordDatabaseUtil.class, UploadManager.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        return new AppBridge();
    }

    private AppBridge() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(100);
        ShadowWebView shadow = shadowOf(webView);
        String url = shadow.getLastLoadedUrl();
        shadow.getWebViewClient().onPageStarted(webView, url, null);
        shadow.getWebViewClient().onPageFinished(webView, url);
        JsPromptResult prompt = new JsPromptResult(result -> { });
        shadow.getWebChromeClient().onJsPrompt(webView, url, "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        api = (ExposedJsApi) shadow.getJavascriptInterface("_cordovaNative");
        drain();
    }

    /**
     * Calls a plugin action with a new callback id, as cordova.exec does, and returns that id.
     */
    public String exec(String service, String action, String args) {
        String callbackId = service + nextCallbackId++;
        try {
            decode(api.exec(secret, service, action, callbackId, args));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        drain();
        return callbackId;
    }

    /**
     * Runs what the app posted to the main looper and collects new results and started activities.
     */
    public void drain() {
        ShadowLooper.idleMainLooper();
        try {
            decode(api.retrieveJsMessages(secret, false));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            startedForResult.put(started.requestCode, started.intent);
            add("intent " + started.requestCode + " " + describe(started.intent));
        }
        for (String tag : STAND_IN_LOGS) {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
            for (int i = logsRead.getOrDefault(tag, 0); i < logs.size(); i++) {
                add("log " + tag + " " + logs.get(i).msg);
            }
            logsRead.put(tag, logs.size());
        }
    }

    /**
     * Keeps the app running for ms milliseconds, collecting what arrives.
     */
    public void await(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            drain();
            sleep();
        } while (System.currentTimeMillis() < end);
        drain();
    }

    /**
     * The next unread result of callbackId ("STATUS message"), waiting up to timeoutMs; null if none.
     */
    public String next(String callbackId, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            drain();
            for (int i = read.getOrDefault(callbackId, 0); i < lines.size(); i++) {
                if (lines.get(i).startsWith(callbackId + " ")) {
                    read.put(callbackId, i + 1);
                    return lines.get(i).substring(callbackId.length() + 1);
                }
            }
            if (System.currentTimeMillis() > end) {
                return null;
            }
            sleep();
        }
    }

    /**
     * The results of callbackId, one a line, up to and including the first that holds the action
     * (events on EventHupPlugin's kept callback), waiting up to 15 s for each.
     */
    public String until(String callbackId, String action) {
        StringBuilder seen = new StringBuilder();
        String result;
        while ((result = next(callbackId, 15000)) != null) {
            seen.append(result).append('\n');
            if (result.contains("\"action\":\"" + action + "\"")) {
                return seen.toString();
            }
        }
        throw new AssertionError("no " + action + " in\n" + seen);
    }

    /**
     * Every line collected so far.
     */
    public List<String> lines() {
        drain();
        return new ArrayList<>(lines);
    }

    private void add(String line) {
        lines.add(line);
        onLine.accept(line);
    }

    private void decode(String encoded) throws Exception {
        while (encoded != null && !encoded.isEmpty()) {
            boolean more = encoded.endsWith("*");
            int i = 0;
            int end = more ? encoded.length() - 1 : encoded.length();
            while (i < end) {
                int space = encoded.indexOf(' ', i);
                int length = Integer.parseInt(encoded.substring(i, space));
                message(encoded.substring(space + 1, space + 1 + length));
                i = space + 1 + length;
            }
            encoded = more ? api.retrieveJsMessages(secret, false) : null;
        }
    }

    // [S|F]<keepCallback><status> <callbackId> <encoded message>
    private void message(String message) {
        if (message.charAt(0) == 'J') {
            add("js " + message.substring(1));
            return;
        }
        int first = message.indexOf(' ');
        int second = message.indexOf(' ', first + 1);
        PluginResult.Status status = PluginResult.Status.values()[Integer.parseInt(message.substring(2, first))];
        add(message.substring(first + 1, second) + " " + status + " " + payload(message.substring(second + 1)));
    }

    private static String payload(String payload) {
        switch (payload.charAt(0)) {
            case 's':
                return QUOTE.toJson(payload.substring(1));
            case 'n':
            case 'S':
            case 'A':
                return payload.substring(1);
            case 't':
                return "true";
            case 'f':
                return "false";
            case 'N':
                return "null";
            default:
                return payload.replace("\\/", "/");
        }
    }

    static String describe(Intent intent) {
        StringBuilder sb = new StringBuilder("action=" + intent.getAction());
        if (intent.getData() != null) {
            sb.append(" data=").append(intent.getData());
        }
        if (intent.getType() != null) {
            sb.append(" type=").append(intent.getType());
        }
        if (intent.getComponent() != null) {
            sb.append(" component=").append(intent.getComponent().getClassName());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : new TreeSet<>(extras.keySet())) {
                Object value = extras.get(key);
                sb.append(' ').append(key).append('=').append(value instanceof Intent ? "(" + describe((Intent) value) + ")" : value);
            }
        }
        return sb.toString();
    }

    /**
     * The person grants permissions (names with or without the android.permission. prefix).
     */
    public void grant(String... permissions) {
        for (String permission : permissions) {
            shadowOf(activity.getApplication()).grantPermissions(permission.contains(".") ? permission : "android.permission." + permission);
        }
    }

    /**
     * The device's connection: wifi, mobile or none.
     */
    public void network(String type) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo("none".equals(type) ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                "wifi".equals(type) ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * The person chooses these files in the open Album picker.
     */
    public void pick(String... paths) {
        ArrayList<AlbumFile> files = new ArrayList<>();
        for (String path : paths) {
            AlbumFile file = new AlbumFile();
            file.setPath(path);
            file.setSize(new File(path).length());
            files.add(file);
            // the device's decoder: the first frame of a chosen video is a plain image
            ShadowMediaMetadataRetriever.addFrame(path, 1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        }
        Action<ArrayList<AlbumFile>> result = AlbumActivity.sResult;
        closePicker();
        result.onAction(files);
        drain();
    }

    /**
     * The person closes the Album picker.
     */
    public void cancelPick() {
        Action<String> cancel = AlbumActivity.sCancel;
        closePicker();
        cancel.onAction("User canceled.");
        drain();
    }

    private static void closePicker() {
        AlbumActivity.sResult = null;
        AlbumActivity.sCancel = null;
    }

    /**
     * The activity started for requestCode returns. A camera started with an output Uri gets the
     * file at path written there; otherwise path (a file path or a Uri) is the returned data.
     */
    public void result(int requestCode, int resultCode, String path) throws IOException {
        Intent data = null;
        Intent request = startedForResult.get(requestCode);
        Uri output = request == null ? null : request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (path != null && output != null) {
            // res/xml/file_paths.xml: "external" is the external storage root
            Files.copy(Paths.get(path), new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external/".length())).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } else if (path != null) {
            data = new Intent().setData(path.contains("://") ? Uri.parse(path) : Uri.fromFile(new File(path)));
        }
        shadowOf(activity).callOnActivityResult(requestCode, resultCode, data);
        drain();
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
