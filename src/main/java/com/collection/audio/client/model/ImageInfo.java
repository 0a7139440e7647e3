/*
 * Holds a JSON payload parsed with Gson: a top-level object with subJectId, lowerLimit and a list
 * of entries, and each entry carries a nested tagRecord object and a resultFile string. Every type
 * has static factories. The one-argument forms hand the whole text to Gson. The two-argument forms
 * first parse the text with org.json, take the value under the given key as a string and feed that
 * to Gson. The keyed forms catch JSONException, such as a missing key or malformed text, print the
 * stack trace and return null for single objects or an empty list for lists.
 */
package com.collection.audio.client.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageInfo {

    /**
     * Gson fills these fields from JSON keys spelled exactly like the field names, since no name
     * annotation is present, so renaming a field changes which key it reads.
     */
    private String subJectId;
    private int lowerLimit;
    private List<ListBean> list;

    /**
     * 解析单个
     */
    public static ImageInfo objectFromData(String data) {

        // JSON keys with no matching field are ignored, and fields with no matching key keep their
        // defaults: null for subJectId and list, 0 for lowerLimit.
        return new Gson().fromJson(data, ImageInfo.class);
    }

    public String getSubJectId() {
        return subJectId;
    }

    public void setSubJectId(String subJectId) {
        this.subJectId = subJectId;
    }

    public int getLowerLimit() {
        return lowerLimit;
    }

    public void setLowerLimit(int lowerLimit) {
        this.lowerLimit = lowerLimit;
    }

    public List<ListBean> getList() {
        return list;
    }

    public void setList(List<ListBean> list) {
        this.list = list;
    }

    /**
     * Package-private, so code outside this package can call getList but cannot name its element
     * type.
     */
    static class ListBean {

        private TagRecordBean tagRecord;
        private String resultFile;

        /**
         * 解析单个
         */
        public static ListBean objectFromData(String data) {

            return new Gson().fromJson(data, ListBean.class);
        }

        /**
         * 解析单个
         */
        public static ListBean objectFromData(String data, String key) {

            try {
                JSONObject jsonObject = new JSONObject(data);
                // The value under key is read as text and then parsed a second time, so the object
                // itself is decoded by Gson rather than by org.json.
                return new Gson().fromJson(jsonObject.getString(key), ListBean.class);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * 解析list
         */
        public static List<ListBean> arrayListBeanFromData(String data) {

            // The anonymous TypeToken subclass keeps the ArrayList<ListBean> element type at
            // runtime; with a raw List type, Gson would have no element type and the items would
            // not become ListBean.
            Type listType = new TypeToken<ArrayList<ListBean>>(){}.getType();

            return new Gson().fromJson(data, listType);
        }

        /**
         * 解析list
         */
        public static List<ListBean> arrayListBeanFromData(String data, String key) {

            try {
                JSONObject jsonObject = new JSONObject(data);
                Type listType = new TypeToken<ArrayList<ListBean>>(){}.getType();
                return new Gson().fromJson(jsonObject.getString(key), listType);
            } catch (JSONException e) {
                e.printStackTrace();
                // On failure this returns an empty mutable list rather than null, so callers can
                // iterate the result without a null check.
                return new ArrayList<>();
            }
        }

        public String getResultFile() {
            return resultFile;
        }

        public void setResultFile(String resultFile) {
            this.resultFile = resultFile;
        }

        public TagRecordBean getTagRecord() {
            return tagRecord;
        }

        public void setTagRecord(TagRecordBean tagRecord) {
            this.tagRecord = tagRecord;
        }

        /**
         * Declares no fields, so Gson produces an empty instance whatever the JSON object
         * contains.
         */
        public static class TagRecordBean {

            /**
             * 解析单个
             */
            public static TagRecordBean objectFromData(String data) {

                return new Gson().fromJson(data, TagRecordBean.class);
            }

            /**
             * 解析单个
             */
            public static TagRecordBean objectFromData(String data, String key) {

                try {
                    JSONObject jsonObject = new JSONObject(data);
                    return new Gson().fromJson(jsonObject.getString(key), TagRecordBean.class);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            /**
             * 解析list
             */
            public static List<TagRecordBean> arrayTagRecordBeanFromData(String data) {

                Type listType = new TypeToken<ArrayList<TagRecordBean>>(){}.getType();

                return new Gson().fromJson(data, listType);
            }

            /**
             * 解析list
             */
            public static List<TagRecordBean> arrayTagRecordBeanFromData(String data, String key) {

                try {
                    JSONObject jsonObject = new JSONObject(data);
                    Type listType = new TypeToken<ArrayList<TagRecordBean>>(){}.getType();
                    return new Gson().fromJson(jsonObject.getString(key), listType);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return new ArrayList<>();
                }
            }

        }
    }
}
