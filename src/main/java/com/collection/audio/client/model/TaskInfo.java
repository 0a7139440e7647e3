/*
 * Read-only task details parsed by Gson from the JSON the page saved.
 */
package com.collection.audio.client.model;

import com.google.gson.Gson;

/**
 * 页面保存的任务信息
 */
public class TaskInfo {

    private String taskId;
    private String dataId;
    private String taskName;
    private String taskType;

    /**
     * 未保存任务信息时返回空的 TaskInfo
     */
    public static TaskInfo objectFromData(String str) {
        // Gson returns null for null or empty input; malformed JSON throws JsonSyntaxException to
        // the caller.
        TaskInfo info = new Gson().fromJson(str, TaskInfo.class);
        return info == null ? new TaskInfo() : info;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getDataId() {
        return dataId;
    }

    public String getTaskName() {
        return taskName;
    }

    public String getTaskType() {
        return taskType;
    }
}
