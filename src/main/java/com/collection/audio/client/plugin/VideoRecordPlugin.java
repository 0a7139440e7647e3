/*
 * Bridges JS actions to native video handling: startAlbum opens a multi-select video picker whose
 * selection limit comes from the parsed parameter; each picked file goes back to JS as path and
 * size and is then queued for upload. The upload record combines values from shared preferences,
 * the parameter and the file's MD5. Other actions delete upload records locally and on the server
 * on a background thread, delete thumbnail files for the current task's records, or return the
 * record list. The static callback stored by startAlbum is what callJS writes to, so results reach
 * whichever call stored it last.
 */
package com.collection.audio.client.plugin;

import android.app.Activity;
import android.util.Log;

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
import com.collection.audio.client.utils.Thumbnail;
import com.yanzhenjie.album.Action;
import com.yanzhenjie.album.Album;
import com.yanzhenjie.album.AlbumFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoRecordPlugin extends CordovaPlugin {
    private String TAG = "VideoRecordPlugin";
    /**
     * Static and set by every startAlbum call, so an album result is reported to the most recent
     * startAlbum caller.
     */
    private static CallbackContext mCallbackContext;
    private String startAlbumAction = "startAlbum";
    private String getCacheListAction = "getCacheList";
    private String deleteVideoAction = "deleteVideo";
    private String deleteThumbAction = "deleteThumb";


    /**
     * Read once when the plugin instance is created, so it holds whatever
     * MainActivity.mainActivity referenced at that moment.
     */
    private Activity mActivity = MainActivity.mainActivity;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (startAlbumAction.equals(action)) {
            mCallbackContext = callbackContext;
            // With no arguments the callback is still stored, but no picker opens.
            if (args.length() > 0) {
                ImagePluginParam param = ImagePluginParam.objectFromData(args.getString(0));//解析录制时传递过来的参数
                startAlbum(param);
            }

            return true;
        } else if (deleteVideoAction.equals(action)) {
            // The deletion runs on its own thread, so success reaches JS before any record or
            // server file is actually removed.
            messgaeDelete(args);
            callbackContext.success();
            return true;
        } else if (deleteVideoAction.equals(action)) {
            messgaeDelete(args);
            callbackContext.success();
            return true;
        } else if (deleteThumbAction.equals(action)) {
            // Runs synchronously on the calling thread, so success is sent only after every
            // thumbnail check has finished.
            deleteThumb();
            callbackContext.success();
            return true;
        } else if (getCacheListAction.equals(action)) {
            //获取录制列表
            callbackContext.success(TaskUtil.getRecordList());
            return true;
        }
        return false;
    }

    ///录制

    public void startAlbum(final ImagePluginParam param) {
        // Passed as the checked list, so the picker opens with nothing preselected.
        ArrayList<AlbumFile> mAlbumFiles = new ArrayList<>();
        int numb = 1;
        // Any failure to parse the limit falls back to one selection: a limit of "3" allows three
        // videos, while "abc" or a null limit allows one.
        try {
            numb = Integer.parseInt(param.getLimit());
        } catch (Exception e) {
            numb = 1;
        }


        array = new JSONArray();
        Album.video(mActivity)
                .multipleChoice()
                .camera(true)
                .columnCount(3)
                .selectCount(numb)
                .checkedList(mAlbumFiles)
                .onResult(new Action<ArrayList<AlbumFile>>() {
                    @Override
                    public void onAction(ArrayList<AlbumFile> result) {

                        // Each picked file is reported and queued on its own, in the order the
                        // picker returns them.
                        for (AlbumFile file : result) {
                            callJS(param, file.getPath());//回调js
                        }
                    }
                })
                .onCancel(new Action<String>() {
                    // Cancelling sends nothing to JS, so the stored callback receives no result
                    // for this call.
                    @Override
                    public void onAction(String result) {
                        //返回
                    }
                })
                .start();
    }

    /**
     * Does nothing unless a callback is stored; the size comes from File.length, which gives 0
     * when the file is missing, and the thumbnail call is made only for an existing file.
     */
    public void callJS(ImagePluginParam param, String path) {
        if (mCallbackContext != null) {
            JSONObject mJSONObject = new JSONObject();
            File f = new File(path);
            if (f.exists()) {
                Thumbnail.getVideoThumb(path);
            }
            try {
                mJSONObject.put("path", path);
                mJSONObject.put("size", f.length());
                // Kept, so the results of the later files of a pick reach JS too.
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, mJSONObject);
                pluginResult.setKeepCallback(true);
                // The result is sent before the upload record is built, so JS sees the file even
                // if building the record fails afterwards.
                mCallbackContext.sendPluginResult(pluginResult);
                //录制完成
                //上传
                addUploadInfo(param, path);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    DatabaseUtil util;

    /**
     * User, task and data ids come from shared preferences, with fixed fallbacks when a key is
     * absent. The subject id comes from the parameter, and the task name and type from the stored
     * task JSON. The record is set to the initial upload state before UploadFile receives it.
     */
    public void addUploadInfo(ImagePluginParam param, String filePath) {
        String userId = (String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.userIdKey, "000");
        String taskId = (String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.taskIdKey, "1218");
        String dataId = (String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.dataIdKey, "000");
        util = DatabaseUtil.getInstance();
        UploadFileInfo info = new UploadFileInfo();
        info.setUserId(userId);
        info.setTaskId(taskId);
        info.setNumber(param.getSubJectId());
        // The substitute MD5 is copied only when both the parameter's MD5 object and its value are
        // present.
        if (param.getSubstituteMD5() != null && param.getSubstituteMD5().getMd5() != null)
            info.setSubstituteMd5(param.getSubstituteMD5().getMd5());
        File file = new File(filePath);
        info.setFileName(file.getName());
        info.setFilePath(filePath);
        info.setFileLength(file.length());
        // Hashes the whole file on the calling thread, so large videos delay this method.
        info.setMd5(MD5Util.getFileMD5String(new File(filePath)));
        info.setDataId(dataId);
        //获取任务名称和类型
        TaskInfo taskInfo = TaskInfo.objectFromData((String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.taskInfoKey, ""));
        info.setTaskName(taskInfo.getTaskName());
        info.setTaskType(taskInfo.getTaskType());
        UploadFile uploader = new UploadFile();
        //准备上传的状态
        info.setUploadState(UploadStatus.UPLOAD_STATUS_INIT);
        uploader.uploadFile(info);
    }

    JSONArray array;

    JSONArray mArray;

    /**
     * Expects args as stimulus id, data id, file path and a fourth element. With fewer than four
     * elements, getString throws at the first missing index, so the thread ends in the catch
     * without deleting anything.
     */
    public void messgaeDelete(JSONArray args) {
        final JSONArray mArray = args;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String taskId = (String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.taskIdKey, "1218");
                    String stimulusId = mArray.getString(0);
                    String dataId = mArray.getString(1);
                    String filePath = mArray.getString(2);
                    mArray.getString(3);
                    Log.e("-----------dele", "-----------dele1111--");
                    // Finds local records that match the data id, the current task id and the
                    // stimulus id together.
                    List<UploadFileInfo> data = DatabaseUtil.getInstance().queryForFileTaskIdAndNumberDataBase(dataId, taskId, stimulusId);
                    if (data.size() > 0) {
                        for (int i = 0; i < data.size(); i++) {
                            Log.e("-----------dele", "-----------dele2");
                            UploadFileInfo info = data.get(i);
                            // Across the two branches, every upload state leads to
                            // deleteForItemDataBase, so each matching local record is removed
                            // before its server delete request.
                            if (info.getUploadState() == UploadStatus.UPLOAD_REPEAD || info.getUploadState() <= UploadStatus.UPLOAD_STATUS_UPLOADING) {
                                DatabaseUtil.getInstance().deleteForItemDataBase(info);
                            } else {
                                if (info.getUploadState() > UploadStatus.UPLOAD_STATUS_UPLOADING && info.getUploadState() != UploadStatus.UPLOAD_REPEAD) {
                                    DatabaseUtil.getInstance().deleteForItemDataBase(info);
                                }
                            }
                            Log.e("-----------dele", "-----------dele2--" + info);
                            // The server response is only logged; a failed remote delete does not
                            // bring back the local record.
                            String result = HttpUtil.deleteUpload(info);//删除任务
                            Log.e("-----------dele", "-----------dele2----" + result);
                        }
                    } else {//本地查询不到记录，调接口删除文件
                        // With no local record, the server delete is keyed by stimulus id and
                        // path, and is skipped when the path is empty.
                        if (filePath != null && !"".equals(filePath)) {
                            HttpUtil.deleteUpload(stimulusId, filePath);//删除任务
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Derives each thumbnail path from the record's file path for all records of the current task;
     * each existing thumbnail is deleted and the result of delete is ignored.
     */
    public void deleteThumb() {
        //删除缩略图
        String taskId = (String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.taskIdKey, "1218");
        String userId = (String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.userIdKey, "");
        List<UploadFileInfo> data = DatabaseUtil.getInstance().queryForTaskIdDataBase(taskId);
        for (int i = 0; i < data.size(); i++) {
            UploadFileInfo info = data.get(i);
            String thumbPath = Thumbnail.getVideoThumbPath(info.getFilePath());
            File f = new File(thumbPath);
            if (f.exists()) {
                f.delete();
            }
        }
    }
}
