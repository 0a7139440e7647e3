/*
 * Holds what MySyntherizer.init needs: app credentials, the TtsMode passed to initTts, extra
 * engine parameters and the listener that receives engine events. The constructor sets every field
 * and nothing here changes them later; the getters only read them back.
 */
package com.collection.audio.client.offline.synthesis.control;

import com.baidu.tts.client.TtsMode;
import com.collection.audio.client.offline.synthesis.listener.UiMessageListener;

import java.util.Map;

/**
 * 合成引擎的初始化参数
 */
public class InitConfig {
    private String appId;
    private String appKey;
    private String secretKey;
    private TtsMode ttsMode;
    /**
     * Each entry is passed to the engine's setParam in init before initTts. The map is stored by
     * reference, so it must not be null when init runs.
     */
    private Map<String, String> params;
    private UiMessageListener listener;

    public InitConfig(String appId, String appKey, String secretKey, TtsMode ttsMode, Map<String, String> params, UiMessageListener listener) {
        this.appId = appId;
        this.appKey = appKey;
        this.secretKey = secretKey;
        this.ttsMode = ttsMode;
        this.params = params;
        this.listener = listener;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public TtsMode getTtsMode() {
        return ttsMode;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public UiMessageListener getListener() {
        return listener;
    }
}
