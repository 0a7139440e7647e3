/*
 * Holds a recording task's audio settings and builds them from JSON with Gson, either from the
 * whole string or from the value under one key of an outer JSON object, as one object or as a
 * list. readTaskConfig loads the settings from config.txt in the record file directory each time
 * it is called. The recorder classes call it during setup and use the sound source setting to
 * choose the input.
 */
package com.collection.audio.client.record;

import com.collection.audio.client.MyApplication;
import com.collection.audio.client.offline.utils.FileUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务配置实体类
 *
 */
public class AudioConfig {

    /**
     * Only the exact strings "MIC" or "mic" switch the recorders to the plain microphone source;
     * any other value, including null, leaves voice recognition.
     */
    private String soundSourceSetting;
    private int beforeMuteS;
    private int afterMuteS;
    private int noiseLimit;
    private int muteThreshold;
    private int minVolume;
    private int maxVolume;
    private int ignoreTime;
    private int largeVolumeRate;
    private String samplingRate;

    /**
     * Gson fills fields by name, so a field missing from the JSON keeps its default: 0 for ints,
     * null for strings. Gson's parse errors are not caught here.
     */
    public static AudioConfig objectFromData(String str) {

        return new Gson().fromJson(str, AudioConfig.class);
    }

    /**
     * getString also turns a nested object into its JSON text, so the key may hold either an
     * object or a string containing JSON. A missing key or unparsable outer string is logged and
     * yields null.
     */
    public static AudioConfig objectFromData(String str, String key) {

        try {
            JSONObject jsonObject = new JSONObject(str);

            return new Gson().fromJson(jsonObject.getString(key), AudioConfig.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static List<AudioConfig> arrayAudioConfigFromData(String str) {

        // The anonymous TypeToken subclass keeps the generic element type, which a plain class
        // literal would lose to erasure, so Gson builds AudioConfig items.
        Type listType = new TypeToken<ArrayList<AudioConfig>>() {
        }.getType();

        return new Gson().fromJson(str, listType);
    }

    public static List<AudioConfig> arrayAudioConfigFromData(String str, String key) {

        try {
            JSONObject jsonObject = new JSONObject(str);
            Type listType = new TypeToken<ArrayList<AudioConfig>>() {
            }.getType();

            return new Gson().fromJson(jsonObject.getString(key), listType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Unlike the single-object variant, a failure here gives an empty list rather than null.
        return new ArrayList<>();
    }

    public String getSoundSourceSetting() {
        return soundSourceSetting;
    }

    public void setSoundSourceSetting(String soundSourceSetting) {
        this.soundSourceSetting = soundSourceSetting;
    }

    public int getBeforeMuteS() {
        return beforeMuteS;
    }

    public void setBeforeMuteS(int beforeMuteS) {
        this.beforeMuteS = beforeMuteS;
    }

    public int getAfterMuteS() {
        return afterMuteS;
    }

    public void setAfterMuteS(int afterMuteS) {
        this.afterMuteS = afterMuteS;
    }

    public int getNoiseLimit() {
        return noiseLimit;
    }

    public void setNoiseLimit(int noiseLimit) {
        this.noiseLimit = noiseLimit;
    }

    public int getMuteThreshold() {
        return muteThreshold;
    }

    public void setMuteThreshold(int muteThreshold) {
        this.muteThreshold = muteThreshold;
    }

    public int getMinVolume() {
        return minVolume;
    }

    public void setMinVolume(int minVolume) {
        this.minVolume = minVolume;
    }

    public int getMaxVolume() {
        return maxVolume;
    }

    public void setMaxVolume(int maxVolume) {
        this.maxVolume = maxVolume;
    }

    public int getIgnoreTime() {
        return ignoreTime;
    }

    public void setIgnoreTime(int ignoreTime) {
        this.ignoreTime = ignoreTime;
    }

    public int getLargeVolumeRate() {
        return largeVolumeRate;
    }

    public void setLargeVolumeRate(int largeVolumeRate) {
        this.largeVolumeRate = largeVolumeRate;
    }

    public String getSamplingRate() {
        return samplingRate;
    }

    public void setSamplingRate(String samplingRate) {
        this.samplingRate = samplingRate;
    }

    @Override
    public String toString() {
        return "AudioConfig{" +
                "soundSourceSetting='" + soundSourceSetting + '\'' +
                ", beforeMuteS=" + beforeMuteS +
                ", afterMuteS=" + afterMuteS +
                ", noiseLimit=" + noiseLimit +
                ", muteThreshold=" + muteThreshold +
                ", minVolume=" + minVolume +
                ", maxVolume=" + maxVolume +
                ", ignoreTime=" + ignoreTime +
                ", largeVolumeRate=" + largeVolumeRate +
                ", samplingRate=" + samplingRate +
                '}';
    }

    /**
     * Returns null when config.txt does not exist, so callers must check. The file name is
     * appended with no separator, so the record directory string has to end in one.
     */
    public static AudioConfig readTaskConfig() {

        String jsonPath = RecordFileManager.getRecordFilePath(MyApplication.getContext()) + "config.txt";
        File fileRead = new File(jsonPath);
        if (!fileRead.exists()) {
            return null;
        }
        String content = FileUtils.readFileToString(fileRead);

        return AudioConfig.objectFromData(content);
    }
}
