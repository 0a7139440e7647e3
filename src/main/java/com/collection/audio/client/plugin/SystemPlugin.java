/*
 * Cordova plugin that answers JavaScript calls for device and app facts: locale, free internal
 * storage, network type, asset root path, app version, a unique id and a permission check. It also
 * opens a URL in a browser and reads or stores the Wi-Fi-only upload switch. execute matches the
 * action string against the fields below and replies through the given CallbackContext. The update
 * check is the one two-step path: execute stores the callback in mCallbackContext, checkVersion
 * fetches and compares the remote version, and sendAppVersion replies through that stored
 * callback, so sendAppVersion must not run before that field is set.
 */
package com.collection.audio.client.plugin;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.util.Xml;

import androidx.core.content.ContextCompat;

import com.collection.audio.client.MyApplication;
import com.collection.audio.client.activity.MainActivity;
import com.collection.audio.client.http.upload.UploadFile;
import com.collection.audio.client.http.upload.UploadTask;
import com.collection.audio.client.offline.OfflineUrlConfig;
import com.collection.audio.client.offline.utils.Environment;
import com.collection.audio.client.utils.AppUtils;
import com.collection.audio.client.utils.NetUtils;
import com.collection.audio.client.utils.SharedPreferencesKey;
import com.collection.audio.client.utils.SharedPreferencesUtils;
import com.collection.audio.client.utils.StorageUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class SystemPlugin extends CordovaPlugin {

    /**
     *  系统语言
     */
    private String systemLanguage="systemLanguageAction";

    /**
     *  系统内存
     */
    private String systemMemorySize="systemMemorySizeAction";

    /**
     *  系统网络类型
     */
    private String systemNetworkType="systemNetworkTypeAction";

    /**
     * android位置
     */
    private String rootPathAction="rootPathAction";

    /**
     * 当前App的版本
     */
    private String appVersionAction="appVersionAction";


    /**
     * app版本号
     */
    private String getVersionNameAction="getVersionNameAction";

    /**
     * 检查更新
     */
    private String checkVersionAction="checkVersionAction";

    /**
     * 跳转到浏览器下载
     */
    private String toBrowserAction="toBrowserAction";

    /**
     * 获得设置文件流量开关
     */
    private String getwifiToUploadAction="getwifiToUploadAction";

    /**
     * 设置文件流量开关
     */

    private String setwifiToUploadAction="setwifiToUploadAction";

    /**
     * 获得android的唯一id
     */
    private String getUniqueIdAction="getUniqueIdAction";

    /**
     * 检查权限
     */
    private String checkPermission="checkPermissionAction";

    /**
     * 需要检查的权限
     */
    String[] permissions = { Manifest.permission.RECORD_AUDIO,Manifest.permission.WRITE_EXTERNAL_STORAGE
            ,Manifest.permission.READ_PHONE_STATE};

    /**
     * Set only by the checkVersionAction branch and read by sendAppVersion; each new check
     * replaces it, so a reply goes to the most recently stored callback.
     */
    CallbackContext mCallbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Each branch replies and returns true; an unmatched action falls through to return false,
        // which tells Cordova the action is not handled here.
        if (systemLanguage.equals(action)) {

            callbackContext.success(getSystemLanguage());
            return true;

        }

         if (systemMemorySize.equals(action)) {

            // The long is turned into a String, so the page receives text rather than a JSON
            // number.
            callbackContext.success(getSystemInternalMemorySize()+"");

            return true;
        }

         if (systemNetworkType.equals(action)) {

            callbackContext.success(getSystemNetworkType()+"");

            return true;
        }

         if (rootPathAction.equals(action)) {

            // A fixed path to the bundled web content; nothing is queried.
            callbackContext.success("file:///android_asset/www");

            return true;
        }

         if (appVersionAction.equals(action)) {

            this.getVersion(callbackContext);

            return true;
        }

         if (getVersionNameAction.equals(action)) {

            callbackContext.success(getVersionName());

            return true;
        }

         if (toBrowserAction.equals(action)) {

             // Without a URL argument nothing is opened, but success is still returned.
             if (args.length()>0){
                 String url = args.getString(0);
                 toBrowser(url);
             }

            callbackContext.success();

            return true;
        }

         if (checkVersionAction.equals(action)) {

             // The callback must be stored before checkVersion runs, because sendAppVersion
             // replies through this field.
             mCallbackContext = callbackContext;
             checkVersion();

            return true;
        }

        if (setwifiToUploadAction.equals(action)) {


            if (args.length() > 0) {
                int onlyWifi = args.getInt(0);
                // The flag is stored as an int; when it is 0 (Wi-Fi-only turned off),
                // reStartUploadAll is called and UploadTask.firstUploadToast is set back to 0.
                SharedPreferencesUtils.put(MyApplication.getContext(), SharedPreferencesKey.onlyWifiKey, onlyWifi);

                if (onlyWifi == 0) {
                    reStartUploadAll();
                    UploadTask.firstUploadToast = 0;
                }
            }

            callbackContext.success();

            return true;
        }

        if (getwifiToUploadAction.equals(action)) {
            // The stored value must be an Integer for this cast; 0 is returned when nothing has
            // been stored yet.
            int value=(int)SharedPreferencesUtils.get(MyApplication.getContext(),SharedPreferencesKey.onlyWifiKey,0);
            callbackContext.success(value);
            return true;
        }

        if (getUniqueIdAction.equals(action)) {
            String value = Environment.getInstance().getUniqueIdToFile(MyApplication.getContext());
            callbackContext.success(value);
            return true;
        }

        if (checkPermission.equals(action)) {
            // Replies 0 when all three listed permissions are granted and 1 otherwise.
            callbackContext.success(checkPermission());
            return true;
        }
        return false;
    }



    public static String getSystemLanguage() {
        final Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android N the first entry of the user's locale list is used; older versions
            // fall back to the JVM default locale.
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        // Language and country are joined by a hyphen, e.g. zh and CN give zh-CN.
        return locale.getLanguage()+"-"+locale.getCountry();
    }
    public static String getSystemLanguage2() {
        final Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        // Same locale choice as getSystemLanguage, but only the language is returned, e.g. zh.
        return locale.getLanguage();
    }

    /**
     * 获得内存剩余空间
     */
    public long getSystemInternalMemorySize() {

        return StorageUtil.getAvailableInternalMemorySize();
    }

    /**
     * 获得系统网络类型
     */
    public int getSystemNetworkType() {

        return NetUtils.getNetworkType(MyApplication.getContext());
    }

    /**
     * 发送APP版本信息
     */
    public void sendAppVersion(int updateState) {

        String version = getVersionName();

        JSONObject params = new JSONObject();
        try {
            params.put("currentVersion", version);
            params.put("updateState", updateState);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Relies on mCallbackContext having been set by execute before checkVersion was called.
        mCallbackContext.success(params);
    }


    /**
     * 检查更新
     */
    public void checkVersion() {
        // Stays 0 on any HTTP, XML or number-parsing failure, so a failed check reports no update
        // instead of an error.
        int updateState = 0;
        Request request = new Request.Builder().url(OfflineUrlConfig.updateApkAddress).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (response.isSuccessful()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(response.body().string()));
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    // Only the first version element is read; the break below ends the scan after
                    // it.
                    if (parser.getEventType() == XmlPullParser.START_TAG && "version".equals(parser.getName())) {
                        String[] latest = parser.nextText().trim().split("\\.");
                        String[] current = getVersionName().split("\\.");
                        // Numeric parts are compared left to right, with the shorter list padded
                        // by 0, and the first differing part decides. Latest 1.2.10 against
                        // current 1.2.9: parts 1 and 2 match, then 10 > 9 gives 1. Latest 1.2
                        // against 1.2.0 finds no difference and stays 0, and an older remote
                        // version also gives 0.
                        for (int i = 0; i < Math.max(latest.length, current.length); i++) {
                            int l = i < latest.length ? Integer.parseInt(latest[i]) : 0;
                            int c = i < current.length ? Integer.parseInt(current[i]) : 0;
                            if (l != c) {
                                updateState = l > c ? 1 : 0;
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Called after the try block so the page still gets a reply when the request or parsing
        // throws.
        sendAppVersion(updateState);
    }

    /**
     * 跳转到浏览器下载
     *
     */
    public void toBrowser(String url) {

        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");

        Uri content_url = Uri.parse(url);
        intent.setData(content_url);

        // Starts the view intent from the static MainActivity.mainActivity reference, so that
        // activity instance must exist.
        MainActivity.mainActivity.startActivity(intent);

    }

    /**
     * 当前应用版本号
     *
     */
    public void getVersion(CallbackContext mCallbackContext) {

        String version = AppUtils.getVersionName(MyApplication.getContext());

        JSONObject params = new JSONObject();
        try {
            params.put("currentVersion", version);
            params.put("updateState", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mCallbackContext.success(params);
    }

    /**
     * 当前应用版本号
     *
     */
    public String getVersionName() {
        return AppUtils.getVersionName(MyApplication.getContext());

    }

    /**
     * 重新启动所有上传
     */
    public void reStartUploadAll() {

        UploadFile uploadFile = new UploadFile();
        uploadFile.reStartUploadAll();
    }

    /**
     * 所有权限均已授予返回0，否则返回1
     */
    int checkPermission(){

        // Only whether this list ends up empty decides the result.
        List<String> needPermissions = new ArrayList<>();

        for (String permission : permissions) {
            int grantResult = ContextCompat.checkSelfPermission(MyApplication.getContext(),permission);
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                needPermissions.add(permission);
            }
        }
        if(needPermissions.isEmpty()){
            return 0;
        }else {
            return 1;
        }
    }
}
