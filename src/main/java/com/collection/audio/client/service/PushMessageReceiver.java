package com.collection.audio.client.service;

// placeholder: issue 8
public class PushMessageReceiver {
    public static String currentMessage;
}
