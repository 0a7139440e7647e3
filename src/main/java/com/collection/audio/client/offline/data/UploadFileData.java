/*
 * Write-only holder for an offline upload: the file name and path, the file's raw bytes in
 * fileStr, and user info text with its own path.
 */
package com.collection.audio.client.offline.data;

/**
 * 待上传的离线录音文件
 */
public class UploadFileData {

    private String fileName;
    private String filePath;
    private byte[] fileStr;
    private String userInfo;
    private String userInfoPath;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileStr(byte[] fileStr) {
        this.fileStr = fileStr;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }

    public void setUserInfoPath(String userInfoPath) {
        this.userInfoPath = userInfoPath;
    }
}
