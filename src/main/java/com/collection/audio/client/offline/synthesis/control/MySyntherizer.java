package com.collection.audio.client.offline.synthesis.control;

// placeholder: issue 8
public class MySyntherizer {
    public int speak(String text) {
        return 0;
    }
}
