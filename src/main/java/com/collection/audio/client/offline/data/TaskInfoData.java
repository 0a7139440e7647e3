/*
 * Mutable holder for one corpus item's identifiers, text and recording file paths. Each has a
 * getter and setter pair, except the dwv and mp3 paths, which have setters only.
 */
package com.collection.audio.client.offline.data;

/**
 * 语料中的一条及其录音文件路径
 */
public class TaskInfoData {

    private String taskId;
    private String groupId;
    private String questionStr;
    private String queueSentence;
    /**
     * Paths are stored as given; nothing here checks that the files exist.
     */
    private String recordWavPath;
    private String recordWavEncPath;
    private String recordDwvPath;
    private String recordMp3Path;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getQuestionStr() {
        return questionStr;
    }

    public void setQuestionStr(String questionStr) {
        this.questionStr = questionStr;
    }

    public String getQueueSentence() {
        return queueSentence;
    }

    public void setQueueSentence(String queueSentence) {
        this.queueSentence = queueSentence;
    }

    public String getRecordWavPath() {
        return recordWavPath;
    }

    public void setRecordWavPath(String recordWavPath) {
        this.recordWavPath = recordWavPath;
    }

    public String getRecordWavEncPath() {
        return recordWavEncPath;
    }

    public void setRecordWavEncPath(String recordWavEncPath) {
        this.recordWavEncPath = recordWavEncPath;
    }

    public void setRecordDwvPath(String recordDwvPath) {
        this.recordDwvPath = recordDwvPath;
    }

    public void setRecordMp3Path(String recordMp3Path) {
        this.recordMp3Path = recordMp3Path;
    }
}
