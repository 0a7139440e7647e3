package com.collection.audio.client.offline.synthesis.control;

import android.content.Context;
import android.os.Handler;

// placeholder: issue 8
public class NonBlockSyntherizer extends MySyntherizer {
    public NonBlockSyntherizer(Context context, InitConfig initConfig, Handler handler) {
    }
}
