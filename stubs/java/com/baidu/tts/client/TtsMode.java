package com.baidu.tts.client;

/**
 * Stand-in for the Baidu TTS SDK's TtsMode (not served here).
 */
public enum TtsMode {
    MIX
}
