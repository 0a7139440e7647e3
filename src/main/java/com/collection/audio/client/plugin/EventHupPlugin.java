/*
 * Holds one long-lived JS callback so native code can push events to the page at any time. Every
 * execute call stores its callback in a static field. sendResult wraps a payload as {action, data}
 * and sends it with keepCallback set, so the same callback can receive many results. Events sent
 * before any execute call are silently dropped.
 */
package com.collection.audio.client.plugin;

import com.collection.audio.client.http.upload.UploadFile;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管控 事件
 */

public class EventHupPlugin extends CordovaPlugin {

    UploadFile uploadFile;

    private final String addEventListenerAction = "addEventListenerAction";

    /**
     * Static, so sendResult can reach it without a plugin instance; the most recent caller is the
     * one that receives events.
     */
    public static CallbackContext mCallbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The callback is stored even for unknown actions, so any call replaces the event
        // receiver.
        mCallbackContext = callbackContext;
        if (addEventListenerAction.equals(action)) {
            return true;
        }
        return false;
    }

    /**
     * 返回结果回调
     */
    public static void sendResult(JSONObject msg, String action) {
        JSONObject data = null;
        try {
            data = new JSONObject();
            data.put("action", action);
            data.put("data", msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mCallbackContext != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data);
            // Keeping the callback means the JS side stays registered after each event instead of
            // being released after the first.
            pluginResult.setKeepCallback(true);
            mCallbackContext.sendPluginResult(pluginResult);
        }
    }

}
