/*
 * Configures the shared SpeechSynthesizer from an InitConfig and reports the outcome to the UI
 * thread through mainHandler. init must run before speak, because speak uses mSpeechSynthesizer
 * and init is where it is assigned. speak calls the engine on the caller's own thread;
 * NonBlockSyntherizer moves both calls onto a worker thread.
 */
package com.collection.audio.client.offline.synthesis.control;

import android.content.Context;
import android.os.Handler;

import com.baidu.tts.client.SpeechSynthesizer;
import com.collection.audio.client.offline.synthesis.MainHandlerConstant;

import java.util.Map;

/**
 * Sets up the synthesis engine from an InitConfig and passes text to it.
 */
public class MySyntherizer implements MainHandlerConstant {
    protected SpeechSynthesizer mSpeechSynthesizer;
    protected Context context;
    protected Handler mainHandler;

    protected MySyntherizer(Context context, Handler mainHandler) {
        this.context = context;
        this.mainHandler = mainHandler;
    }

    /**
     * Sends INIT_SUCCESS to the main handler when the engine is ready, otherwise PRINT with the
     * engine's error code.
     */
    protected boolean init(InitConfig config) {
        mSpeechSynthesizer = SpeechSynthesizer.getInstance();
        mSpeechSynthesizer.setContext(context);
        // Context, listener, credentials and parameters are all applied before initTts below, so
        // the engine is started with every setting in place.
        mSpeechSynthesizer.setSpeechSynthesizerListener(config.getListener());
        mSpeechSynthesizer.setAppId(config.getAppId());
        mSpeechSynthesizer.setApiKey(config.getAppKey(), config.getSecretKey());
        for (Map.Entry<String, String> param : config.getParams().entrySet()) {
            mSpeechSynthesizer.setParam(param.getKey(), param.getValue());
        }
        int result = mSpeechSynthesizer.initTts(config.getTtsMode());
        // A result of 0 is the only success; any other code goes to the UI as text, and the method
        // returns false.
        if (result != 0) {
            sendToUiThread(PRINT, "initTts error " + result);
            return false;
        }
        sendToUiThread(INIT_SUCCESS, "initTts ok");
        return true;
    }

    /**
     * 合成并播放，返回引擎的结果码，0为成功
     */
    public int speak(String text) {
        return mSpeechSynthesizer.speak(text);
    }

    /**
     * obtainMessage fills what and obj, so the handler receives the code (PRINT or INIT_SUCCESS)
     * with the text as msg.obj.
     */
    protected void sendToUiThread(int what, String message) {
        mainHandler.sendMessage(mainHandler.obtainMessage(what, message));
    }
}
