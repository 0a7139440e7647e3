/*
 * Builds absolute paths to the text model and one voice's speech model inside a tts folder under
 * the app's files directory, creating that folder if needed. It only computes the paths and does
 * not check that the .dat files exist.
 */
package com.collection.audio.client.offline.synthesis.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * 离线合成资源: the text model and the model of one voice, in the app's storage.
 */
public class OfflineResource {
    private String textFilename;
    private String modelFilename;

    public OfflineResource(Context context, String voiceType) throws IOException {
        File dir = new File(context.getFilesDir(), "tts");
        // isDirectory is tested first, so mkdirs runs only when the folder is missing; a failed
        // mkdirs throws.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        textFilename = new File(dir, "bd_etts_text.dat").getAbsolutePath();
        modelFilename = new File(dir, "bd_etts_speech_" + voiceType + ".dat").getAbsolutePath();
    }

    public String getTextFilename() {
        return textFilename;
    }

    public String getModelFilename() {
        return modelFilename;
    }
}
