package com.collection.audio.client.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

/**
 * Receives custom push messages; the latest one waits in currentMessage until JPushPlugin hands it
 * out.
 */
public class PushMessageReceiver extends BroadcastReceiver {
    public static String currentMessage;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            currentMessage = intent.getStringExtra(JPushInterface.EXTRA_MESSAGE);
        }
    }
}
