/*
 * Binds three native checks on an audio file path, loading their shared library once, when the
 * class initializes.
 */
package com.collection.audio.client.record.check;

public class Lossenergy {

    static {
        System.loadLibrary("lossenergy");
    }

    public static native  float  getReverb(String audioPath);
    public static native  int  getLossenergy(String audioPath);
    public static native  int  getDisturb(String audioPath);
}
