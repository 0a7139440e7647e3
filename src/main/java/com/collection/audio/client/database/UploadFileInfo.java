/*
 * Upload record whose fields are stored one to one as upload_file columns via Gson in
 * DatabaseUtil, so renaming a field renames its column and its JSON key.
 */
package com.collection.audio.client.database;

/**
 * 上传记录，字段名即页面收到的 JSON 键
 * 上传状态：0、1 等待上传，2 上传中，4 失败，5 完成，8 重复
 */
public class UploadFileInfo {

    /**
     * Null until DatabaseUtil.saveDataBase writes back the generated row id; while it is null,
     * Gson leaves it out and SQLite assigns the id.
     */
    private Integer id;
    private String userId;
    private String taskId;
    /**
     * Used with taskId as the match key when updateForUploadFileInfoAndTaskIdDataBase decides
     * between an update and an insert.
     */
    private String number;
    private String fileName;
    private String filePath;
    /**
     * Fields without getters, such as this one, are still stored and read back, because Gson works
     * on fields, not accessors.
     */
    private long fileLength;
    /**
     * Compared numerically in queries: 2 or below means waiting or uploading, and 5 is excluded
     * from the not-uploaded query.
     */
    private int uploadState;
    private String dataId;
    private String taskName;
    private String taskType;
    /**
     * Duplicate lookups pair it with taskId.
     */
    private String md5;
    /**
     * Sent together with md5 to checkUpload and uploadFinish.
     */
    private String substituteMd5;
    /**
     * Stored in the quoted column "index", since index is an SQL keyword.
     */
    private long index;
    private int blockId;
    private int cancelUploadState;
    private int effectiveDuration;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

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

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public int getUploadState() {
        return uploadState;
    }

    public void setUploadState(int uploadState) {
        this.uploadState = uploadState;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getSubstituteMd5() {
        return substituteMd5;
    }

    public void setSubstituteMd5(String substituteMd5) {
        this.substituteMd5 = substituteMd5;
    }

    public void setIndex(long index) {
        this.index = index;
    }

    public void setBlockId(int blockId) {
        this.blockId = blockId;
    }

    public void setCancelUploadState(int cancelUploadState) {
        this.cancelUploadState = cancelUploadState;
    }

    public void setEffectiveDuration(int effectiveDuration) {
        this.effectiveDuration = effectiveDuration;
    }
}
