/*
 * Gson-mapped holder for image plugin parameters: an optional MD5 holder, a string list, a limit
 * and a subject id, each with plain getters and setters. Static factories build one object or a
 * list, either from a whole JSON string or from the value stored under one key of a JSON object.
 * The nested SubstituteMD5Bean repeats the same factory pattern for a single md5 field. Gson fills
 * the private fields by name, so renaming a field changes the JSON key it reads.
 */
package com.collection.audio.client.plugin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ImagePluginParam {

    private SubstituteMD5Bean substituteMD5;
    private List<String> cacheList;
    private String limit;
    private String subJectId;

    public static ImagePluginParam objectFromData(String str) {

        // Gson throws JsonSyntaxException on malformed JSON; that exception is not caught here.
        return new Gson().fromJson(str, ImagePluginParam.class);
    }

    public static ImagePluginParam objectFromData(String str, String key) {

        try {
            JSONObject jsonObject = new JSONObject(str);

            // A missing key or invalid outer JSON raises JSONException, which is caught, so the
            // result is null.
            return new Gson().fromJson(jsonObject.getString(key), ImagePluginParam.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static List<ImagePluginParam> arrayImagePluginParamFromData(String str) {

        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // ImagePluginParam elements instead of maps.
        Type listType = new TypeToken<ArrayList<ImagePluginParam>>() {
        }.getType();

        return new Gson().fromJson(str, listType);
    }

    public static List<ImagePluginParam> arrayImagePluginParamFromData(String str, String key) {

        try {
            JSONObject jsonObject = new JSONObject(str);
            Type listType = new TypeToken<ArrayList<ImagePluginParam>>() {
            }.getType();

            return new Gson().fromJson(jsonObject.getString(key), listType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Unlike the single-object variant, which returns null, the keyed list variant returns an
        // empty list when the key or outer JSON is invalid.
        return new ArrayList();
    }

    public String getSubJectId() {
        return subJectId;
    }

    public void setSubJectId(String subJectId) {
        this.subJectId = subJectId;
    }

    public String getLimit() {
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public SubstituteMD5Bean getSubstituteMD5() {
        return substituteMD5;
    }

    public void setSubstituteMD5(SubstituteMD5Bean substituteMD5) {
        this.substituteMD5 = substituteMD5;
    }

    public List<String> getCacheList() {
        return cacheList;
    }

    public void setCacheList(List<String> cacheList) {
        this.cacheList = cacheList;
    }

    /**
     * Static nested class, so Gson can create it without an outer instance; it maps an object with
     * an md5 key.
     */
    public static class SubstituteMD5Bean {
        private String md5;

        public static SubstituteMD5Bean objectFromData(String str) {

            return new Gson().fromJson(str, SubstituteMD5Bean.class);
        }

        /**
         * Same rule as the outer class: null when the key or outer JSON is invalid, and an empty
         * list from the keyed list variant below.
         */
        public static SubstituteMD5Bean objectFromData(String str, String key) {

            try {
                JSONObject jsonObject = new JSONObject(str);

                return new Gson().fromJson(jsonObject.getString(key), SubstituteMD5Bean.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        public static List<SubstituteMD5Bean> arraySubstituteMD5BeanFromData(String str) {

            Type listType = new TypeToken<ArrayList<SubstituteMD5Bean>>() {
            }.getType();

            return new Gson().fromJson(str, listType);
        }

        public static List<SubstituteMD5Bean> arraySubstituteMD5BeanFromData(String str, String key) {

            try {
                JSONObject jsonObject = new JSONObject(str);
                Type listType = new TypeToken<ArrayList<SubstituteMD5Bean>>() {
                }.getType();

                return new Gson().fromJson(jsonObject.getString(key), listType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new ArrayList();
        }

        public String getMd5() {
            return md5;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }
    }
}
