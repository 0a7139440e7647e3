package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

// placeholder: issue 8
public class MobclickAgent {
    public static void onEvent(Context context, String eventId, Map<String, String> map) {
    }
}
