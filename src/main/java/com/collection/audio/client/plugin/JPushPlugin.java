/*
 * Hands the web layer the push message that PushMessageReceiver last stored, answering an empty
 * string when none is pending.
 */
package com.collection.audio.client.plugin;

import com.collection.audio.client.service.PushMessageReceiver;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class JPushPlugin extends CordovaPlugin {
    public final String getPushMessageAction="getPushMessageAction";
    CallbackContext mCallbackContext;
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        mCallbackContext = callbackContext;
        if (getPushMessageAction.equals(action)) {

            if (PushMessageReceiver.currentMessage == null) {
                callbackContext.success("");

            } else {

                callbackContext.success(PushMessageReceiver.currentMessage);
            }
            // Cleared after every read, so each message reaches at most one call and the next call
            // gets "".
            PushMessageReceiver.currentMessage = null;
            return true;

        }

        return false;
    }
}
