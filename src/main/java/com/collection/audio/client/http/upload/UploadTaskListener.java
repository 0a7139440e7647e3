/*
 * Callbacks UploadTask makes on the main thread for pause, percent progress, success with the
 * file, and errors.
 */
package com.collection.audio.client.http.upload;

import java.io.File;

public interface UploadTaskListener {
    public void onPause(UploadTask task);
    public void onUploading(UploadTask task, String percent);
    public void onUploadSuccess(UploadTask task, File file);
    public void onError(UploadTask task, int code, int position);
}
