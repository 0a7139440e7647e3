/*
 * A lazily created, process-wide singleton that needs init with a Context before
 * isNetworkAvailable is called. getUniqueIdToFile does not depend on init; it keeps a random UUID
 * in the files directory.
 */
package com.collection.audio.client.offline.utils;

import android.content.Context;

import com.collection.audio.client.utils.NetUtils;

import java.io.File;
import java.util.UUID;

/**
 * 设备环境：网络状态和设备唯一标识
 */
public class Environment {

    private static Environment instance;

    private Context context;

    public static synchronized Environment getInstance() {
        if (instance == null) {
            instance = new Environment();
        }
        return instance;
    }

    public void init(Context context) {
        // Keeping the application context rather than the given one stops the singleton from
        // holding an Activity.
        this.context = context.getApplicationContext();
    }

    public boolean isNetworkAvailable() {
        return NetUtils.getNetworkType(context) != -1;
    }

    /**
     * 首次生成后保存在文件中，之后返回同一个标识
     */
    public String getUniqueIdToFile(Context context) {
        File file = new File(context.getFilesDir(), "uniqueId.txt");
        String id = file.exists() ? FileUtils.readFile(file.getPath()) : "";
        // A missing file, or a null or empty read, yields a new UUID. The new UUID is written
        // back, so later calls return the same id.
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            FileUtils.writeToFile(file.getPath(), id);
        }
        return id;
    }
}
