/*
 * Key names for values stored through SharedPreferencesUtils. The same constant must be used to
 * write and to read a value.
 */
package com.collection.audio.client.utils;

/**
 * SharedPreferences 中保存的键
 */
public class SharedPreferencesKey {

    public static final String userIdKey = "userId";

    public static final String taskIdKey = "taskId";

    public static final String dataIdKey = "dataId";

    public static final String taskInfoKey = "taskInfo";

    public static final String onlyWifiKey = "onlyWifi";

    public static final String publicKey = "publicKey";
}
