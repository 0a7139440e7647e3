/*
 * Stores the login token sent by the web layer and derives the user identity from it. The token is
 * split on dots and its second segment is Base64-decoded as a JSON payload. The userId found there
 * is saved and used as the push alias, and a device report to the server follows.
 */
package com.collection.audio.client.plugin;

import android.util.Log;

import com.collection.audio.client.JpushConfig;
import com.collection.audio.client.MyApplication;
import com.collection.audio.client.http.HttpUtil;
import com.collection.audio.client.utils.AppUtils;
import com.collection.audio.client.utils.Base64Util;
import com.collection.audio.client.utils.SharedPreferencesKey;
import com.collection.audio.client.utils.SharedPreferencesUtils;
import com.collection.audio.client.utils.SystemUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保存用户信息
 */
public class SaveUserInfoPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("saveUserInfo".equals(action)) {
            saveUserInfo(args.getString(0));
            // "stop" is sent as soon as saveUserInfo returns, whatever happened inside it.
            callbackContext.success("stop");
            return true;
        }
        return false;
    }


    public void saveUserInfo(String publicKey) {
        // The token is stored before parsing, so it is kept even if extracting the user id fails.
        SharedPreferencesUtils.put(MyApplication.getContext(), SharedPreferencesKey.publicKey, publicKey);
        userId(publicKey);
    }

    public void userId(String publicKey) {
        // A token with no dot makes strs[1] throw ArrayIndexOutOfBoundsException, which is not
        // caught here. Example: "a.b.c" splits into a, b and c, and the payload is decoded from b.
        String strs[] = publicKey.split("\\.");
        String payload = Base64Util.getFromBase64(strs[1]);
        try {
            JSONObject object = new JSONObject(payload);
            String uid = object.getString("userId");
            Log.e("----------fgggg", "----------fgggguid" + uid);
            SharedPreferencesUtils.put(MyApplication.getContext(), SharedPreferencesKey.userIdKey, uid);
            JpushConfig.setAlias(uid);
            sendDevice();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendDevice() {
        String model = SystemUtil.getSystemModel();
        String system = SystemUtil.getSystemVersion();
        String vendor = SystemUtil.getDeviceBrand();
        String version = AppUtils.getVersionName(MyApplication.getContext());
        try {
            // The report carries platform, model, OS version, brand, app version name and two
            // language forms from SystemPlugin, sent as one JSON string.
            JSONObject object = new JSONObject();
            object.put("sys", "android");
            object.put("model", model);
            object.put("version", system);
            object.put("vendor", vendor);
            object.put("appVersion", version);
            object.put("language", SystemPlugin.getSystemLanguage2());
            object.put("localLanguage", SystemPlugin.getSystemLanguage());
            HttpUtil.sendDeviceInfo(object.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
