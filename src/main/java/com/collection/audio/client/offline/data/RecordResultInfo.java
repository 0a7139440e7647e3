package com.collection.audio.client.offline.data;

import org.json.JSONObject;

// placeholder: issue 7
public class RecordResultInfo {

    private String fileName;

    public static RecordResultInfo jsonToResultInfo(JSONObject object) {
        return new RecordResultInfo();
    }

    public static JSONObject infoToJSONObject(RecordResultInfo info) {
        return new JSONObject();
    }

    public String getFileName() {
        return fileName;
    }

    public void setSentence(String sentence) {
    }

    public void setRecord(boolean record) {
    }
}
