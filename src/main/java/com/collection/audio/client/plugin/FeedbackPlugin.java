/*
 * Cordova plugin that lets the user pick or shoot images, uploads each picked file, and answers JS
 * once every upload has reported back. startAlbum resets the shared arrays and counter, then opens
 * the picker, which passes the paths of existing files to callJS. callJS starts one upload per
 * path, all reporting to one main-thread handler. Each handled message bumps the counter, and once
 * the counter reaches the number of paths the handler sends the collected results to the stored
 * callback. deleteImage and uploadList reply at once, and getCacheList returns the cached record
 * list.
 */
package com.collection.audio.client.plugin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.collection.audio.client.activity.MainActivity;
import com.collection.audio.client.http.upload.UploadOthers;
import com.yanzhenjie.album.Action;
import com.yanzhenjie.album.Album;
import com.yanzhenjie.album.AlbumFile;

import java.io.File;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打开 图库,拍照 插件
 */

public class FeedbackPlugin extends CordovaPlugin {

    private String TAG = "ImageRecordPlugin";

    private String startCameraAction = "startAction";
    private String deleteImageAction = "deleteImage";
    private String getCacheListAction = "getCacheList";
    private String uploadListAction = "uploadList";
    /**
     * Paths of the picked files in the current batch; its length is the number of upload messages
     * the handler waits for.
     */
    JSONArray array;
    /**
     * Upload results collected from handler messages for the current batch.
     */
    JSONArray imagePaths;

    /**
     * Static and shared with mHandler. Each startAction call replaces it, so the picture result
     * goes to the latest startAction caller.
     */
    private static CallbackContext mCallbackContext;
    /**
     * The activity is read from the static field when the plugin is constructed and is used to
     * open the picker.
     */
    private Activity mActivity = MainActivity.mainActivity;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (startCameraAction.equals(action)) {
            // The callback is saved before the argument check, so even a call with no count
            // replaces the receiver of the next batch result.
            mCallbackContext = callbackContext;
            if (args.length() > 0) {
                startAlbum(args.getInt(0));
            }
            return true;
        } else if (deleteImageAction.equals(action)) {
            // Replies success at once; nothing is deleted here.
            callbackContext.success();
            return true;
        } else if (getCacheListAction.equals(action)) {
            callbackContext.success(TaskUtil.getRecordList());
            return true;
        } else if (uploadListAction.equals(action)) {
            if (args.length() > 0) {
                try {
                    // The argument is only checked to be a JSON array; anything else is answered
                    // with an error.
                    JSONArray jsonArray = args.getJSONArray(0);
                    callbackContext.success();
                } catch (JSONException e) {
                    e.printStackTrace();
                    callbackContext.error("参数错误");
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 打开图库
     *
     * @param count
     */
    public void startAlbum(int count) {
        array = new JSONArray();
        imagePaths = new JSONArray();
        // Resetting the arrays and counter here keeps results from an earlier batch out of this
        // one.
        picCount = 0;
        Album.image(mActivity) // 选择图片。
                .multipleChoice()
                .camera(true)
                .columnCount(3)
                .selectCount(count)
                .onResult(new Action<ArrayList<AlbumFile>>() {
                    @Override
                    public void onAction(ArrayList<AlbumFile> result) {
                        for (AlbumFile file : result) {
                            String filePath = file.getPath();
                            // Null or missing paths are skipped, so the batch can be shorter than
                            // the selection.
                            if (filePath != null && new File(filePath).exists()) {
                                array.put(file.getPath());
                            }
                        }

                        callJS(array);
                    }
                })
                .onCancel(new Action<String>() {
                    @Override
                    public void onAction(String result) {
                    }
                })
                .start();
    }

    int picCount = 0;
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Code 200 adds the message object to the results, and 201 only counts a file. Any
                // other code, such as the 0 sent for an empty batch, only triggers the completion
                // check.
                case 200:
                    JSONObject json = (JSONObject) msg.obj;
                    imagePaths.put(json);
                    picCount++;
                    break;
                case 201:
                    picCount++;
                    break;
            }
            // With no files selected, callJS sends one empty message, so an empty result is sent.
            if (picCount >= array.length()) {
                JSONObject result = new JSONObject();
                try {
                    result.put("picArray", imagePaths);
                    result.put("picCount", array.length());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mCallbackContext.success(result);
            }
        }
    };

    public void callJS(JSONArray array) {
        // An empty batch still needs one message so that the handler replies.
        if (array.length() == 0) {
            mHandler.sendEmptyMessage(0);
        }
        JSONArray paths = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            try {
                String path = array.getString(i);
                // Each path gets its own uploader, but all of them report to the same handler and
                // counter.
                UploadOthers uploadOther = new UploadOthers(mHandler);

                uploadOther.uploadToOSS(path);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

}
