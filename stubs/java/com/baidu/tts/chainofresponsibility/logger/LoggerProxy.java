package com.baidu.tts.chainofresponsibility.logger;

// placeholder: issue 8
public class LoggerProxy {
    public static void printable(boolean printable) {
    }
}
