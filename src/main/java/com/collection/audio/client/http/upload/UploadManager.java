/*
 * Queues upload tasks on one background thread, so uploads run one at a time in submission order.
 * Each task is tracked by its file name so it can be stopped.
 */
package com.collection.audio.client.http.upload;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 上传队列：任务依次在后台线程上传
 */
public class UploadManager {

    private static UploadManager instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Entries are removed only by stopUploadTask; adding a task with an existing key replaces both
     * map entries.
     */
    private final Map<String, Future<?>> futures = new HashMap<>();

    private final Map<String, UploadTask> tasks = new HashMap<>();

    public static synchronized UploadManager getInstance() {
        if (instance == null) {
            instance = new UploadManager();
        }
        return instance;
    }

    public synchronized void addUploadTask(UploadTask uploadTask) {
        tasks.put(uploadTask.getFileName(), uploadTask);
        futures.put(uploadTask.getFileName(), executor.submit(uploadTask));
    }

    /**
     * 记录任务的最新状态
     */
    public synchronized void updateUploadTask(UploadTask uploadTask) {
        tasks.put(uploadTask.getFileName(), uploadTask);
    }

    /**
     * 取消排队中的上传；已开始的停止其上传
     */
    public synchronized void stopUploadTask(String filePath) {
        Future<?> future = futures.remove(filePath);
        UploadTask task = tasks.remove(filePath);
        if (future != null) {
            // cancel(false) keeps a queued task from starting but does not interrupt a running
            // one; stop() handles that case.
            future.cancel(false);
        }
        if (task != null) {
            task.stop();
        }
    }
}
