/*
 * Stores the application Context statically at startup so code without a Context can use
 * getContext; it is null before onCreate runs.
 */
package com.collection.audio.client;

import android.app.Application;
import android.content.Context;

/**
 * 应用入口，保存全局 Context 供各插件使用
 */
public class MyApplication extends Application {

    public static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }

    public static Context getContext() {
        return mContext;
    }
}
