package com.baidu.tts.chainofresponsibility.logger;

import android.util.Log;

/**
 * Stand-in for the Baidu TTS SDK's LoggerProxy (not served here): the engine's log, written to
 * logcat only while printable.
 */
public class LoggerProxy {
    private static volatile boolean printable;

    public static void printable(boolean printable) {
        LoggerProxy.printable = printable;
    }

    public static void d(String tag, String message) {
        if (printable) {
            Log.d(tag, message);
        }
    }
}
