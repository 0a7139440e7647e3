package com.baidu.tts.client;

// placeholder: issue 8
public enum TtsMode {
    MIX
}
