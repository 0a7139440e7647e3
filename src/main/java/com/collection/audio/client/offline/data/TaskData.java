/*
 * Holds offline task settings with getters only. Nothing here sets the fields, so they keep Java
 * defaults (null, 0, 0.0) unless filled by field-based deserialization.
 */
package com.collection.audio.client.offline.data;

/**
 * 离线任务配置 config/task.info
 */
public class TaskData {

    private String voiceParam;
    private double voice_min_mute;
    private String encode;
    private String uploadUrl;
    private int uploadPercent;
    private int soundMeter;
    private String samplingRate;
    private int longShortVoice;

    public String getVoiceParam() {
        return voiceParam;
    }

    public double getVoice_min_mute() {
        return voice_min_mute;
    }

    public String getEncode() {
        return encode;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public int getUploadPercent() {
        return uploadPercent;
    }

    public int getSoundMeter() {
        return soundMeter;
    }

    public String getSamplingRate() {
        return samplingRate;
    }

    public int getLongShortVoice() {
        return longShortVoice;
    }
}
