/*
 * Records a new video with the system camera into a file named after a JS-supplied number, or lets
 * the user pick an existing video through a system picker. startCamera and startAlbum store the JS
 * callback and launch an activity through Cordova, and onActivityResult later sends the resulting
 * file path to that stored callback. For the camera, the path is kept in a field between the
 * launch and the result. A separate action builds an upload record from a number and a path and
 * starts its upload.
 */
package com.collection.audio.client.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.collection.audio.client.MyApplication;
import com.collection.audio.client.activity.MainActivity;
import com.collection.audio.client.database.UploadFileInfo;
import com.collection.audio.client.http.upload.UploadFile;
import com.collection.audio.client.model.TaskInfo;
import com.collection.audio.client.utils.GetPathFromUri;
import com.collection.audio.client.utils.OSUtils;
import com.collection.audio.client.utils.SharedPreferencesKey;
import com.collection.audio.client.utils.SharedPreferencesUtils;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class VideoRecordPlugin2 extends CordovaPlugin {
    private String TAG = "VideoRecordPlugin";
    /**
     * Shared by all instances and replaced on every startCamera or startAlbum call; results go to
     * the latest of them.
     */
    private static CallbackContext mCallbackContext;
    private String startCameraAction = "startCamera";
    private String startAlbumAction = "startAlbum";
    private String uploadListAction = "uploadList";

    /**
     * Captured once when the instance is created, from MainActivity.mainActivity as it is at that
     * moment.
     */
    private Activity mActivity = MainActivity.mainActivity;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (startCameraAction.equals(action)) {
            mCallbackContext = callbackContext;
            if (args.length() > 0) {
                String fileName = args.getString(0);//解析录制时传递过来的参数
                startCamera(fileName);
            }
            return true;
        } else if (startAlbumAction.equals(action)) {
            mCallbackContext = callbackContext;
            if (args.length() > 0) {
                args.getString(0);
                startAlbum();
            }
            return true;
        } else if (uploadListAction.equals(action)) {
            // Needs two arguments; with exactly one, getString(1) throws a JSONException that
            // propagates out of execute and no record is created.
            if (args.length() > 0) {
                String number = args.getString(0);
                String filePath = args.getString(1);
                addUploadInfo(number, filePath);
                callbackContext.success();
            }
            return true;
        }
        return false;
    }

    ///录制
    public final int REQUEST_CODE_CAMERA = 201;
    /**
     * These request codes let onActivityResult tell a camera result apart from a picker result.
     */
    public final int REQUEST_CODE_PICK = 202;
    /**
     * Overwritten by each startCamera call; onActivityResult reports whatever value it holds when
     * the camera returns.
     */
    String FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    public void startCamera(String numberName) {
        // For numberName "A01" the target is A01.mp4 in a fixed folder on external storage.
        FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/datatang/" + numberName + ".mp4";

        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // An older file with the same name is removed and the parent folder is created, so the
        // camera app can write to this exact path.
        File out = new File(FILE_PATH);
        if (out.exists()) {
            out.delete();
        }
        out.getParentFile().mkdirs();
        Uri uri = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(out);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        } else {
            ContentValues contentValues = new ContentValues(1);
            contentValues.put(MediaStore.Images.Media.DATA, out.getAbsolutePath());
            // Without write permission the method returns before launching the camera, and JS
            // receives no result.
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            uri = FileProvider.getUriForFile(MyApplication.getContext(), "com.collection.audio.client.fileprovider", out);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        // Routing through cordova.startActivityForResult delivers the result to this plugin's
        // onActivityResult.
        cordova.startActivityForResult(this, intent, REQUEST_CODE_CAMERA);

    }

    public void startAlbum() {
        //相册
        if (OSUtils.isMiui()) {
            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "video/*");
            cordova.startActivityForResult(this, Intent.createChooser(pickIntent, "选择要导入的视频"), REQUEST_CODE_PICK);
        } else {
            Intent getAlbum;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                getAlbum = new Intent();
                getAlbum.setAction(Intent.ACTION_GET_CONTENT);
                getAlbum.setType("video/*");
            } else {
                getAlbum = new Intent(Intent.ACTION_OPEN_DOCUMENT);//打开文件类型
                getAlbum.setAction(Intent.ACTION_OPEN_DOCUMENT);
                getAlbum.addCategory(Intent.CATEGORY_OPENABLE);//可以打开的
                getAlbum.setType("video/*");
            }
            cordova.startActivityForResult(this, Intent.createChooser(getAlbum, "选择要导入的视频"), REQUEST_CODE_PICK);
        }

    }

    /**
     * True only for MEDIA_MOUNTED; a read-only mount returns false.
     */
    public static boolean hasSdcard() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancel, sends nothing to JS.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CAMERA:
                    //相机完成
                    Log.i(TAG, "拍摄完成，resultCode=" + FILE_PATH);
                    this.callJS(FILE_PATH);
                    break;
                case REQUEST_CODE_PICK:
                    //相册完成
                    String pathURL = GetPathFromUri.getPath(mActivity, data.getData());
                    Log.i(TAG, "拍摄完成，resultCode=" + pathURL);
                    this.callJS(pathURL);
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * success without a kept callback completes the call, so each launch can return only one path.
     */
    public static void callJS(String path) {
        if (mCallbackContext != null) {
            mCallbackContext.success(path);
        }
    }

    /**
     * Builds a record like the album plugin's upload record, but without a data id, MD5 or
     * substitute MD5, and with its state set directly to 0 before the upload starts.
     */
    public void addUploadInfo(String number, String filePath) {
        String userId = (String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.userIdKey, "000");
        String taskId = (String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.taskIdKey, "1218");
        UploadFileInfo info = new UploadFileInfo();
        info.setUserId(userId);
        info.setTaskId(taskId);
        info.setNumber(number);
        File file = new File(filePath);
        info.setFileName(file.getName());
        info.setFilePath(filePath);
        info.setFileLength(file.length());
        info.setUploadState(0);
        //获取任务名称和类型
        TaskInfo taskInfo = TaskInfo.objectFromData((String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.taskInfoKey, ""));
        info.setTaskName(taskInfo.getTaskName());
        info.setTaskType(taskInfo.getTaskType());
        UploadFile uploader = new UploadFile();
        //启动上传任务
        uploader.uploadFile(info);
    }
}
