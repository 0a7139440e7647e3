package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Umeng analytics SDK's MobclickAgent (not served here): records each event in
 * the log under the tag "MobclickAgent" as "eventId {key=value, ...}" instead of sending it.
 */
public class MobclickAgent {
    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        Log.i("MobclickAgent", eventId + " " + new TreeMap<>(map));
    }
}
