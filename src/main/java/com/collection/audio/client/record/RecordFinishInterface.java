package com.collection.audio.client.record;

/**
 * Callback that receives a finished recording's path, name and type.
 */
public interface RecordFinishInterface {
    /**
     * 录音完成后回调
     */
    void isFinishRecord(String path,String name,int type);
}
