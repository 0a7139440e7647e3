package com.collection.audio.client.offline.synthesis.util;

import android.content.Context;

import java.io.IOException;

// placeholder: issue 8
public class OfflineResource {
    public OfflineResource(Context context, String voiceType) throws IOException {
    }

    public String getTextFilename() {
        return "";
    }

    public String getModelFilename() {
        return "";
    }
}
