/*
 * Single-method callback that takes an int progress value.
 */
package com.collection.audio.client.offline;

/**
 * 录音进度回调
 */
public interface UpdataProgress {
    void updataProgress(int progress);
}
