package com.collection.audio.client.offline.synthesis.listener;

import android.os.Handler;

// placeholder: issue 8
public class UiMessageListener {
    public UiMessageListener(Handler handler) {
    }
}
