/*
 * Cordova bridge that lets the web layer pick images, list and delete cached ones, and queue
 * picked images for upload. A camera or album call parses the first argument into an
 * ImagePluginParam and opens a multi-select picker with the cached paths pre-checked. On confirm,
 * only newly picked files that exist go to callJS, which answers JavaScript with each path and its
 * MD5, then records and queues each file through addUploadInfo. Deletion runs on its own thread
 * and clears both local records and server uploads. The picker state (array, number) lives in
 * fields that each startAlbum call resets.
 */
package com.collection.audio.client.plugin;

import android.app.Activity;

import com.collection.audio.client.MyApplication;
import com.collection.audio.client.activity.MainActivity;
import com.collection.audio.client.database.DatabaseUtil;
import com.collection.audio.client.database.UploadFileInfo;
import com.collection.audio.client.http.HttpUtil;
import com.collection.audio.client.http.upload.UploadFile;
import com.collection.audio.client.http.upload.UploadStatus;
import com.collection.audio.client.model.TaskInfo;
import com.collection.audio.client.utils.MD5Util;
import com.collection.audio.client.utils.SharedPreferencesKey;
import com.collection.audio.client.utils.SharedPreferencesUtils;
import com.yanzhenjie.album.Action;
import com.yanzhenjie.album.Album;
import com.yanzhenjie.album.AlbumFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拍照录制
 */
public class ImageRecordPlugin extends CordovaPlugin {
    private String TAG = "ImageRecordPlugin";
    /**
     * Static, so every instance of this plugin shares it.
     */
    private static CallbackContext mCallbackContext;
    private String startCameraAction = "startCamera";
    private String startAlbumAction = "startAlbum";
    private String deleteImageAction = "deleteImage";
    private String getCacheListAction = "getCacheList";
    private String uploadListAction = "uploadList";
    /**
     * Read once when the plugin is constructed, so the picker opens on whatever
     * MainActivity.mainActivity held at that moment.
     */
    private Activity mActivity = MainActivity.mainActivity;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {


        // The camera and album actions both open the same picker, which always offers the camera.
        // Only they set the static context, so callJS answers the latest picker call.
        if (startCameraAction.equals(action)) {
            mCallbackContext = callbackContext;
            initParam(args);
            return true;
        } else if (startAlbumAction.equals(action)) {
            mCallbackContext = callbackContext;
            initParam(args);
            return true;
        } else if (deleteImageAction.equals(action)) {
            // The success answer is sent as soon as the deletion thread starts, before any record
            // or server deletion has run.
            imageDelete(args);
            callbackContext.success();
            return true;
        } else if (getCacheListAction.equals(action)) {
            callbackContext.success(TaskUtil.getRecordList());
            return true;
        } else if (uploadListAction.equals(action)) {
            // With no arguments no callback is sent at all. A non-array first argument is caught
            // here and reported as an error instead of escaping execute.
            if (args.length() > 0) {
                try {
                    // 仅校验参数是否为数组
                    args.getJSONArray(0);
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

    void initParam(JSONArray args ) throws JSONException {
        // With no arguments the picker is not opened and the stored callback is never answered.
        if (args.length() > 0) {
            ImagePluginParam param = ImagePluginParam.objectFromData(args.getString(0));
            startAlbum(param);
        }
    }

    /**
     * 将cache列表的字符串增加到列表中
     *
     * @param param
     * @return
     */
    public ArrayList<AlbumFile> arrayToList(List<String> param) {
        ArrayList<AlbumFile> list = new ArrayList<>();
        // A cache path whose file no longer exists is left out of the list. An exception on one
        // entry is printed and the loop goes on with the next.
        for (int i = 0; i < param.size(); i++) {
            try {
                String path = param.get(i);
                File file = new File(path);
                if (file.exists()) {
                    AlbumFile album = new AlbumFile();
                    album.setPath(path);
                    album.setChecked(true);
                    album.setDisable(true);
                    album.setThumbPath(param.get(i));
                    list.add(album);
                } else {
                    number--;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    JSONArray array;
    int number;

    public void startAlbum(final ImagePluginParam param) {
        final List<String> cacheList = param.getCacheList();
        ArrayList<AlbumFile> imageList = arrayToList(cacheList);
        // Parsed after arrayToList and used as the picker's select count. A non-numeric limit
        // throws NumberFormatException before the picker opens.
        number = Integer.parseInt(param.getLimit());
        // A fresh array for each picker call, filled only by that call's onResult.
        array = new JSONArray();
        Album.image(mActivity)
                .multipleChoice()
                .camera(true)
                .columnCount(3)
                .selectCount(number)
                .checkedList(imageList)
                .onResult(new Action<ArrayList<AlbumFile>>() {
                    @Override
                    public void onAction(ArrayList<AlbumFile> result) {
                        for (AlbumFile file : result) {
                            String path = file.getPath();
                            // Drops null paths, files that no longer exist and paths already in
                            // the cache list, so pre-checked entries returned by the picker are
                            // not reported twice. Example: cache [a.jpg] and result [a.jpg, b.jpg]
                            // give array [b.jpg].
                            if (path != null && new File(path).exists() && !cacheList.contains(path)) {
                                array.put(file.getPath());
                            }
                        }
                        callJS(param, array);
                    }
                })
                .onCancel(new Action<String>() {
                    @Override
                    public void onAction(String result) {

                    }
                })
                .start();
    }

    public void callJS( ImagePluginParam param, JSONArray array) {
        // Each file's MD5 is computed once here and reused for both the JavaScript answer and the
        // upload records. A JSONException on one entry skips only that entry.
        JSONArray filesWithMd5 = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            try {
                String path = array.getString(i);


                JSONObject object = new JSONObject();
                File file = new File(path);
                object.put("path", path);
                object.put("md5", MD5Util.getFileMD5String(file));
                filesWithMd5.put(object);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // JavaScript gets the full list before any duplicate check, so a file later flagged as
        // repeated is still in this answer.
        if (mCallbackContext != null) {
            mCallbackContext.success(filesWithMd5);
        }
        for (int i = 0; i < filesWithMd5.length(); i++) {
            try {
                JSONObject object = filesWithMd5.getJSONObject(i);
                String path = object.getString("path");
                String md5 = object.getString("md5");
                // Each file is added to the task's image cache first, then registered for upload.
                TaskUtil.setSaveImageCahe(param, path);
                addUploadInfo(param,path, md5);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void addUploadInfo( ImagePluginParam param,String path, String md5) {
        // User id, task id and data id come from SharedPreferences, falling back to "000", "1218"
        // and "000" when unset. The task id and data id are written by
        // SaveTaskInfoPlugin.saveTaskInfo.
        String userId = (String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.userIdKey, "000");

        String taskId = (String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.taskIdKey, "1218");
        String dataId = (String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.dataIdKey, "000");
        util = DatabaseUtil.getInstance();
        UploadFileInfo fileInfo = new UploadFileInfo();
        fileInfo.setUserId(userId);
        fileInfo.setTaskId(taskId);
        fileInfo.setNumber(param.getSubJectId());
        // The substitute MD5 is copied only when both the wrapper and its md5 are non-null.
        if(param.getSubstituteMD5()!=null&& param.getSubstituteMD5().getMd5()!=null){
            fileInfo.setSubstituteMd5(param.getSubstituteMD5().getMd5());
        }

        File file = new File(path);
        fileInfo.setFileName(file.getName());
        fileInfo.setFilePath(path);
        fileInfo.setFileLength(file.length());
        fileInfo.setMd5(md5);
        fileInfo.setDataId(dataId);
        // Task name and type come from the JSON that SaveTaskInfoPlugin's saveTaskInfo action
        // stored under taskInfoKey.
        TaskInfo model = TaskInfo.objectFromData((String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.taskInfoKey, ""));
        fileInfo.setTaskName(model.getTaskName());
        fileInfo.setTaskType(model.getTaskType());
        // A duplicate is any stored row with this MD5 under the same task id, so the same image in
        // another task still uploads.
        List<UploadFileInfo> md5List = util.queryForMd5DataBase(md5, taskId);
        UploadFile uploadFile = new UploadFile();
        // Duplicate branch: the row is saved as UPLOAD_REPEAD and pushed to JavaScript as a
        // one-element list under uploadRepeadItemAction. The failed list is then refreshed and the
        // item removed from the task cache, so it is never uploaded.
        if (md5List.size() > 0) {
            // 重复文件
            fileInfo.setUploadState(UploadStatus.UPLOAD_REPEAD);
            util.saveDataBase(fileInfo);
            List<UploadFileInfo> properties = new ArrayList<>();

            properties.add(fileInfo);
            SendResultToJs.sendResult(properties, "uploadRepeadItemAction");
            uploadFile.updataList("uploadFailedListAction");
            TaskUtil.delete(fileInfo);
        } else {
            // New files start in UPLOAD_STATUS_INIT and are handed to UploadFile for upload.
            fileInfo.setUploadState(UploadStatus.UPLOAD_STATUS_INIT);
            uploadFile.uploadFile(fileInfo);

        }
    }


    DatabaseUtil util;
    JSONArray mArray;

    public void imageDelete(JSONArray array) {

        final JSONArray mArray = array;
        // Runs off the Cordova thread because it does database work and network calls.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String taskId = (String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.taskIdKey, "1218");
                    // Arguments are read in order: MD5, number, item id, then a fourth value. The
                    // fourth is read only so that a call with fewer than four elements throws and
                    // aborts the whole deletion before anything is removed.
                    String md5 = mArray.getString(0);
                    String number = mArray.getString(1);
                    String itemId = mArray.getString(2);
                    mArray.getString(3);
                    // The local cache entry is removed before the database rows are looked up by
                    // number, task id and MD5.
                    TaskUtil.delete(md5, number);
                    List<UploadFileInfo> itemList = DatabaseUtil.getInstance().queryForFileTaskIdAndNumberDataBase(number, taskId, md5);
                    if (itemList.size() > 0) {
                        for (int i = 0; i < itemList.size(); i++) {
                            UploadFileInfo fileInfo = itemList.get(i);
                            DatabaseUtil.getInstance().deleteForItemDataBase(fileInfo);
                            // Every matching row is deleted locally. The server upload is deleted
                            // only for rows whose state is above UPLOAD_STATUS_UPLOADING and is
                            // not UPLOAD_REPEAD.
                            if (fileInfo.getUploadState() > UploadStatus.UPLOAD_STATUS_UPLOADING && fileInfo.getUploadState() != UploadStatus.UPLOAD_REPEAD) {
                                HttpUtil.deleteUpload(fileInfo);
                            }
                        }
                    } else {
                        // With no matching rows, the server deletion is still requested by MD5 and
                        // item id.
                        HttpUtil.deleteUpload(md5, itemId);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }
}
