/*
 * Binds one native check on an audio file path; its library loads at class initialization.
 */
package com.collection.audio.client.record.check;

public class Dcoffset {

    static {
        System.loadLibrary("dcoffset");
    }

   public static native  char dcOffset(String audioPath);
}
