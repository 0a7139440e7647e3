package com.zalletia.audio;

// placeholder: issue 6
public class Vad {
    public static void getVadMulti(String wavPath, String txtPath) {
    }
}
