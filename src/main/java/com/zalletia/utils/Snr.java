/*
 * Exposes signal-to-noise and clipping checks from the native library snr, which is loaded when
 * the class is first initialized.
 */
package com.zalletia.utils;

/**
 * 信噪比能量计算
 */
public final class Snr {

    private Snr() {
    }

    static {
        System.loadLibrary("snr");
    }


    public static native String getSnr(String path);

    /**
     * 削波
     */
    public static native int JudgeClip(String filepath, double start, double end);

}
