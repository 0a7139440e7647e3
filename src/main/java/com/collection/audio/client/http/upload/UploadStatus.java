/*
 * Integer codes from 1 to 8 for upload outcomes. UploadTask sends them as main-thread Handler
 * message types and stores them as a record's upload state.
 */
package com.collection.audio.client.http.upload;

public class UploadStatus {

    public static final int UPLOAD_STATUS_INIT = 0x0001;   //初始状态
    public static final int UPLOAD_STATUS_UPLOADING = 0x0002;  //上传中
    public static final int UPLOAD_STATUS_CANCEL = 0x0003;   //取消
    public static final int UPLOAD_STATUS_ERROR = 0x0004; //失败
    public static final int UPLOAD_STATUS_COMPLETED = 0x0005; //成功
    public static final int UPLOAD_STATUS_PAUSE = 0x0006;  //上传暂停

    public static final int UPLOAD_ERROR_FILE_NOT_FOUND = 0x0007;//文件找不到失败

    public static final int UPLOAD_REPEAD = 0x0008;//重复上传
}
