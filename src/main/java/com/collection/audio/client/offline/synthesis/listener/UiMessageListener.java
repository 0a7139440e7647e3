/*
 * Turns the engine's playback start and finish callbacks into PRINT messages on the handler given
 * in the constructor. Each message is tagged with the utterance id. MySyntherizer hands this
 * listener to the engine through InitConfig.
 */
package com.collection.audio.client.offline.synthesis.listener;

import android.os.Handler;

import com.baidu.tts.client.SpeechSynthesizerListener;
import com.collection.audio.client.offline.synthesis.MainHandlerConstant;

/**
 * Passes the engine's events to the main handler as PRINT messages.
 */
public class UiMessageListener implements SpeechSynthesizerListener, MainHandlerConstant {
    private Handler mainHandler;

    public UiMessageListener(Handler handler) {
        this.mainHandler = handler;
    }

    @Override
    public void onSpeechStart(String utteranceId) {
        sendMessage("播放开始, 序列号:" + utteranceId);
    }

    @Override
    public void onSpeechFinish(String utteranceId) {
        sendMessage("播放结束, 序列号:" + utteranceId);
    }

    protected void sendMessage(String message) {
        mainHandler.sendMessage(mainHandler.obtainMessage(PRINT, message));
    }
}
