/*
 * Cordova activity that publishes its current instance statically and loads the configured start
 * page.
 */
package com.collection.audio.client.activity;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * Cordova 页面容器，插件通过 mainActivity 打开图库、相机等页面
 */
public class MainActivity extends CordovaActivity {

    public static MainActivity mainActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Overwritten by each newly created instance.
        mainActivity = this;
        loadUrl(launchUrl);
    }
}
