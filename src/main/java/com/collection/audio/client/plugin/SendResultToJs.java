/*
 * Pushes events from native code to the web layer through the long-lived callback kept in
 * EventHupPlugin.mCallbackContext. Every helper wraps its payload as {"action": ..., "data": ...}
 * and sends it with keepCallback set; when no context is registered the event is dropped. The list
 * helpers turn each element into a nested JSON object via Gson before wrapping. The single-item
 * helpers wrap their argument in a one-element list so JavaScript receives an array.
 */
package com.collection.audio.client.plugin;

import android.util.Log;

import com.collection.audio.client.database.UploadFileInfo;
import com.zalletia.audio.FreedomCheckMessage;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendResultToJs {
    /**
     * 返回上传队列列表
     *
     * @param obj
     * @param action
     */
    public static void sendResult(Object obj, String action) {
        // The overload is chosen at compile time, so this one takes arguments whose static type is
        // not List<UploadFileInfo>. obj goes into data as given, without the Gson conversion the
        // list overload applies.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("action", action);
            jsonObject.put("data", obj);


        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without a registered event callback the message is built and then discarded.
        if (EventHupPlugin.mCallbackContext != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
            pluginResult.setKeepCallback(true); // 保持连接，设置后才能保证js一直能够收到消息
            EventHupPlugin.mCallbackContext.sendPluginResult(pluginResult);
        }

    }

    /**
     * 单个文件异常上传
     *
     * @param fileInfo
     * @param action
     */
    public static void sendResultToList(UploadFileInfo fileInfo, String action) {
        List<UploadFileInfo> list = new ArrayList<>();
        list.add(fileInfo);
        sendResult(list, action);
    }

    /**
     * 返回上传队列列表
     *
     * @param infoList
     * @param action
     */
    public static void sendResult(List<UploadFileInfo> infoList, String action) {
        // Selected for List<UploadFileInfo> arguments, as in ImageRecordPlugin's duplicate report.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("action", action);
            jsonObject.put("data", listToJSONArray(infoList));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (EventHupPlugin.mCallbackContext != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
            pluginResult.setKeepCallback(true); // 保持连接，设置后才能保证js一直能够收到消息
            EventHupPlugin.mCallbackContext.sendPluginResult(pluginResult);
        }

    }

    public static JSONArray listToJSONArray(List<UploadFileInfo> infoList) {
        JSONArray jsonArray = new JSONArray();
        for (UploadFileInfo info : infoList
        ) {
            // Each item is serialized by Gson and parsed back, so it nests as an object rather
            // than a quoted string. An entry that fails to parse is skipped, so two infos normally
            // give an array of two objects.
            Gson gson = new Gson();
            try {
                JSONObject object = new JSONObject(gson.toJson(info));
                jsonArray.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return jsonArray;

    }

    /**
     * 返回上传队列列表
     *
     * @param jsonArray
     * @param action
     */
    public static void sendJSONArryaResult(JSONArray jsonArray, String action) {
        // Takes an already built array, so no conversion happens here.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("action", action);
            jsonObject.put("data", jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (EventHupPlugin.mCallbackContext != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
            pluginResult.setKeepCallback(true); // 保持连接，设置后才能保证js一直能够收到消息
            EventHupPlugin.mCallbackContext.sendPluginResult(pluginResult);
        }
    }


    public static void sendResultToListFreedom(FreedomCheckMessage fileInfo, String action) {
        List<FreedomCheckMessage> list = new ArrayList<>();
        list.add(fileInfo);
        sendResultFreedom(list, action);
    }

    public static void sendResultFreedom(List<FreedomCheckMessage> infoList, String action) {
        // Same envelope and delivery as the UploadFileInfo list overload, for FreedomCheckMessage
        // items. It also logs the whole payload before sending.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("action", action);
            jsonObject.put("data", listToJSONArrayFreedom(infoList));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (EventHupPlugin.mCallbackContext != null) {
            Log.e("-------aaa", "-------ddddddsendResult" + jsonObject.toString());
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
            pluginResult.setKeepCallback(true); // 保持连接，设置后才能保证js一直能够收到消息
            EventHupPlugin.mCallbackContext.sendPluginResult(pluginResult);
        }

    }

    public static JSONArray listToJSONArrayFreedom(List<FreedomCheckMessage> infoList) {
        JSONArray jsonArray = new JSONArray();
        for (FreedomCheckMessage info : infoList
        ) {
            Gson gson = new Gson();
            try {
                JSONObject object = new JSONObject(gson.toJson(info));
                jsonArray.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return jsonArray;

    }
}
