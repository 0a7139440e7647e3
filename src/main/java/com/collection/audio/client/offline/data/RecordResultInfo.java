/*
 * One result converted between org.json and Gson by round-tripping through its JSON text.
 */
package com.collection.audio.client.offline.data;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务端返回的一条录音结果，附上语料序号和本机是否有录音文件
 */
public class RecordResultInfo {

    private String fileName;
    private int status;
    private String sentence;
    private boolean record;

    public static RecordResultInfo jsonToResultInfo(JSONObject object) {
        return new Gson().fromJson(object.toString(), RecordResultInfo.class);
    }

    public static JSONObject infoToJSONObject(RecordResultInfo info) {
        try {
            // Gson omits null fields, so an unset sentence has no key, while record is always
            // present as true or false.
            return new JSONObject(new Gson().toJson(info));
        } catch (JSONException e) {
            e.printStackTrace();
            // An empty object is returned if the Gson output cannot be parsed.
            return new JSONObject();
        }
    }

    public String getFileName() {
        return fileName;
    }

    public void setSentence(String sentence) {
        this.sentence = sentence;
    }

    public void setRecord(boolean record) {
        this.record = record;
    }
}
