/*
 * Plain record mapped to and from cache_record by field name through Gson, so each field name is a
 * column name.
 */
package com.collection.audio.client.database;

/**
 * 本地缓存的录制文件记录
 */
public class CacheRecordInfo {

    private String userId;
    private String taskId;
    /**
     * May be null; deleteForFilePathDataBase treats null and empty as the same.
     */
    private String number;
    private String dataId;
    /**
     * Part of the delete key, together with taskId and number.
     */
    private String filePath;
    /**
     * Primitive, so it is always written on insert, and a NULL column read back leaves it 0.
     */
    private int uploadState;
    /**
     * Together with taskId, the lookup key of queryForMd5DataBase.
     */
    private String md5;
    private String taskType;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getUploadState() {
        return uploadState;
    }

    public void setUploadState(int uploadState) {
        this.uploadState = uploadState;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }
}
