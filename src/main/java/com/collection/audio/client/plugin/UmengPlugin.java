/*
 * Reports analytics events to Umeng through MobclickAgent. Page events arrive from JavaScript
 * through webEventAction, and HTTP results come from native code through the static
 * setUmenHttpResult. Each event joins two strings with an underscore into one map value.
 */
package com.collection.audio.client.plugin;

import android.content.Context;

import com.collection.audio.client.MyApplication;
import com.collection.audio.client.database.DatabaseUtil;
import com.collection.audio.client.utils.SharedPreferencesKey;
import com.collection.audio.client.utils.SharedPreferencesUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UmengPlugin extends CordovaPlugin {

    private final String webEventAction="webEventAction";

    DatabaseUtil util;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        util = DatabaseUtil.getInstance();

        if (webEventAction.equals(action)) {
            // With no argument nothing is reported and no reply is sent.
            if (args.length() > 0) {

                JSONObject jsonItem = args.getJSONObject(0);

                this.setUmenWebResult(jsonItem);

                callbackContext.success();

            }

            return true;
        }
        return false;
    }

    /**
     * 统计js页面事件
     */
    public void setUmenWebResult(JSONObject jsonItem){

        try {

            // A missing key throws here, the event is skipped, and execute still replies success.
            String currentPage=jsonItem.getString("currentPage");
            String currentEvent=jsonItem.getString("currentEvent");

            Context context = MyApplication.getContext();
            String eventId="web_event";
            Map<String, String> map = new HashMap<>();
            // e.g. page home and event click give home_click, sent under event id web_event.
            String action=currentPage+"_"+currentEvent;
            map.put("action", action);

            MobclickAgent.onEvent(context,eventId,map);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 统计http请求结果
     */
    public static void setUmenHttpResult(String action){

        String userId = (String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.userIdKey, "000");

        Context context = MyApplication.getContext();
        String eventId = "httpResult";
        Map<String, String> map = new HashMap<>();
        // Prefixes the stored user id (default 000), e.g. action 200 becomes 000_200.
        action=userId+"_"+action;
        map.put("httpCode", action);

        MobclickAgent.onEvent(context, eventId, map);

    }

}
