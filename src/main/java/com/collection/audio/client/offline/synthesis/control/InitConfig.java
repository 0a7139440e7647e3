package com.collection.audio.client.offline.synthesis.control;

import com.baidu.tts.client.TtsMode;
import com.collection.audio.client.offline.synthesis.listener.UiMessageListener;

import java.util.Map;

// placeholder: issue 8
public class InitConfig {
    public InitConfig(String appId, String appKey, String secretKey, TtsMode ttsMode, Map<String, String> params, UiMessageListener listener) {
    }
}
