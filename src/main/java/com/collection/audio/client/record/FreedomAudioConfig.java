/*
 * Maps freedom-mode settings, each a flag, a numeric key and a double, from JSON with Gson, using
 * the same single, keyed and list helpers as AudioConfig. readTaskConfig reads the list from
 * freedomConfig.txt in the record file directory.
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
public class FreedomAudioConfig {

    private int flag;
    private int propertyKey;
    private double propertyName;

    /**
     * Fields absent from the JSON keep 0; Gson's parse errors are not caught here.
     */
    public static FreedomAudioConfig objectFromData(String str) {

        return new Gson().fromJson(str, FreedomAudioConfig.class);
    }

    /**
     * A missing key or unparsable outer JSON is logged and gives null.
     */
    public static FreedomAudioConfig objectFromData(String str, String key) {

        try {
            JSONObject jsonObject = new JSONObject(str);

            return new Gson().fromJson(jsonObject.getString(key), FreedomAudioConfig.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static List<FreedomAudioConfig> arrayFreedomAudioConfigFromData(String str) {

        Type listType = new TypeToken<ArrayList<FreedomAudioConfig>>() {
        }.getType();

        return new Gson().fromJson(str, listType);
    }

    /**
     * The TypeToken keeps the element type so Gson builds FreedomAudioConfig items; on a JSON
     * error an empty list is returned instead of null.
     */
    public static List<FreedomAudioConfig> arrayFreedomAudioConfigFromData(String str, String key) {

        try {
            JSONObject jsonObject = new JSONObject(str);
            Type listType = new TypeToken<ArrayList<FreedomAudioConfig>>() {
            }.getType();

            return new Gson().fromJson(jsonObject.getString(key), listType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getPropertyKey() {
        return propertyKey;
    }

    public void setPropertyKey(int propertyKey) {
        this.propertyKey = propertyKey;
    }

    public double getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(double propertyName) {
        this.propertyName = propertyName;
    }

    /**
     * Reads and parses the file on every call, with no caching, and returns the whole list.
     */
    public static List<FreedomAudioConfig> readTaskConfig() {

        String jsonPath = RecordFileManager.getRecordFilePath(MyApplication.getContext()) + "freedomConfig.txt";

        File fileRead = new File(jsonPath);
        String content = FileUtils.readFileToString(fileRead);

        return FreedomAudioConfig.arrayFreedomAudioConfigFromData(content);
    }

}
