package com.baidu.tts.client;

import android.content.Context;

import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Baidu TTS SDK's SpeechSynthesizer (not served here): a plain engine that takes
 * the text, logs it under the tag "SpeechSynthesizer" and reports start and finish to its
 * listener. It makes no sound.
 */
public class SpeechSynthesizer {
    public static final String PARAM_SPEAKER = "spk";
    public static final String PARAM_VOLUME = "vol";
    public static final String PARAM_SPEED = "spd";
    public static final String PARAM_PITCH = "pit";
    public static final String PARAM_MIX_MODE = "mix_mode";
    public static final String MIX_MODE_DEFAULT = "MIX_MODE_DEFAULT";
    public static final String PARAM_TTS_TEXT_MODEL_FILE = "tts_text_model_file";
    public static final String PARAM_TTS_SPEECH_MODEL_FILE = "tts_speech_model_file";

    private static final String TAG = "SpeechSynthesizer";
    private static SpeechSynthesizer instance;

    private Context context;
    private SpeechSynthesizerListener listener;
    private String appId;
    private String apiKey;
    private String secretKey;
    private final Map<String, String> params = new HashMap<>();
    private TtsMode ttsMode;
    private int utterances;

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) {
            instance = new SpeechSynthesizer();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    public int setAppId(String appId) {
        this.appId = appId;
        return 0;
    }

    public int setApiKey(String apiKey, String secretKey) {
        this.apiKey = apiKey;
        this.secretKey = secretKey;
        return 0;
    }

    public int setParam(String key, String value) {
        params.put(key, value);
        return 0;
    }

    /**
     * 0 when the engine is ready; -1 without a context or credentials.
     */
    public synchronized int initTts(TtsMode ttsMode) {
        if (context == null || appId == null || apiKey == null || secretKey == null) {
            return -1;
        }
        this.ttsMode = ttsMode;
        LoggerProxy.d(TAG, "initTts " + ttsMode + " speaker " + params.get(PARAM_SPEAKER));
        return 0;
    }

    /**
     * 0 when the text was taken; -1 before initTts succeeded.
     */
    public synchronized int speak(String text) {
        if (ttsMode == null) {
            return -1;
        }
        String utteranceId = String.valueOf(utterances++);
        listener.onSpeechStart(utteranceId);
        LoggerProxy.d(TAG, "speak " + text);
        listener.onSpeechFinish(utteranceId);
        return 0;
    }
}
