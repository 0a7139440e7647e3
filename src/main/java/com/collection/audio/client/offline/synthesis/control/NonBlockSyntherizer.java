/*
 * Runs init and every speak on a dedicated HandlerThread, so the constructing and calling threads
 * only enqueue messages. The looper handles messages in the order they were sent, so the INIT
 * posted by the constructor is handled before any SPEAK.
 */
package com.collection.audio.client.offline.synthesis.control;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * Sets the engine up and speaks on its own thread, so the caller's thread never waits; speak
 * returns 0 once the text is queued.
 */
public class NonBlockSyntherizer extends MySyntherizer {
    private static final int INIT = 1;
    private static final int SPEAK = 2;

    private Handler tHandler;

    public NonBlockSyntherizer(Context context, InitConfig initConfig, Handler mainHandler) {
        super(context, mainHandler);
        HandlerThread hThread = new HandlerThread("NonBlockSyntherizer-thread");
        hThread.start();
        tHandler = new Handler(hThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case INIT:
                        init((InitConfig) msg.obj);
                        break;
                    case SPEAK:
                        // Calls MySyntherizer.speak, not this class's override, which would only
                        // post another SPEAK message.
                        NonBlockSyntherizer.super.speak((String) msg.obj);
                        break;
                }
            }
        };
        // Posted only after tHandler exists. speak calls made right after construction queue
        // behind it.
        tHandler.sendMessage(tHandler.obtainMessage(INIT, initConfig));
    }

    @Override
    public int speak(String text) {
        tHandler.sendMessage(tHandler.obtainMessage(SPEAK, text));
        return 0;
    }
}
