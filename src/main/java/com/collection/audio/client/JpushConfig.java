package com.collection.audio.client;

// placeholder: issue 8
public class JpushConfig {
    public static void setAlias(String alias) {
    }
}
