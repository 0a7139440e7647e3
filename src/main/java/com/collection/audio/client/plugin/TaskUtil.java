/*
 * Static helpers that turn a recorded or picked file into a cache-database row, list the current
 * task's not-yet-uploaded rows as JSON, and delete cache rows. A row's identity comes from shared
 * preferences (user, task and data ids, stored task info) plus the file's MD5, so those
 * preferences should be filled before a row is built. Database access goes through the
 * CacheRecordDatabaseUtil and DatabaseUtil singletons, and the static util field is reassigned to
 * the cache singleton at each use.
 */
package com.collection.audio.client.plugin;

import com.collection.audio.client.MyApplication;
import com.collection.audio.client.database.CacheRecordDatabaseUtil;
import com.collection.audio.client.database.CacheRecordInfo;
import com.collection.audio.client.database.DatabaseUtil;
import com.collection.audio.client.database.UploadFileInfo;
import com.collection.audio.client.model.TaskInfo;
import com.collection.audio.client.utils.MD5Util;
import com.collection.audio.client.utils.SharedPreferencesKey;
import com.collection.audio.client.utils.SharedPreferencesUtils;
import com.google.gson.Gson;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskUtil {

    static CacheRecordDatabaseUtil util;

    /**
     * 保存当前录音文件信息到缓存数据库
     *
     * @param subJectId
     * @param filePath
     */
    public static void setSaveRecord(String subJectId, String filePath) {

        // No duplicate check is made here; setSaveImageCahe is the variant that skips files
        // already cached.
        CacheRecordInfo recordInfo = initCacheRecordInfo(subJectId, filePath);

        util = CacheRecordDatabaseUtil.getInstance();

        util.saveDataBase(recordInfo);
    }

    /**
     * 保存文件信息到缓存数据库，相同md5的记录已存在时不再保存
     *
     * @param imagePlugin
     * @param filePath
     */
    public static void setSaveImageCahe(ImagePluginParam imagePlugin, String filePath) {

        CacheRecordInfo recordInfo = initCacheRecordInfo(imagePlugin.getSubJectId(), filePath);

        util = CacheRecordDatabaseUtil.getInstance();

        String md5=recordInfo.getMd5();
        String taskId=recordInfo.getTaskId();
        // A row with the same MD5 under the same task id counts as a duplicate, so the same file
        // can still be cached once for each task.
        List<CacheRecordInfo> cacheRecordInfoList = util.queryForMd5DataBase(md5, taskId);

        if (cacheRecordInfoList.size() > 0) {
            return;
        }

        util.saveDataBase(recordInfo);

    }

    /**
     * 创建当前录音文件信息到缓存数据库
     *
     * @param subJectId
     * @param filePath
     */

    public static CacheRecordInfo  initCacheRecordInfo(String subJectId, String filePath) {

        // Defaults when a key is unset: user id 000, task id 1218, data id 000.
        String userId = (String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.userIdKey, "000");
        String taskId = (String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.taskIdKey, "1218");
        String dataId = (String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.dataIdKey, "000");

        //初始化数据库信息
        CacheRecordInfo record = new CacheRecordInfo();

        record.setUserId(userId);
        record.setTaskId(taskId);
        record.setNumber(subJectId);
        record.setDataId(dataId);

        // This MD5 is the value setSaveImageCahe later uses to detect duplicates.
        String md5 = MD5Util.getFileMD5String(new File(filePath));

        record.setFilePath(filePath);

        //上传状态
        int uploadState = 0;

        // Every new row starts with upload state 0.
        record.setUploadState(uploadState);

        record.setMd5(md5);

        // The task type comes from the task info JSON saved in preferences.
        TaskInfo taskInfo = TaskInfo.objectFromData((String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.taskInfoKey, ""));
        String taskType = taskInfo.getTaskType();
        record.setTaskType(taskType);

        return record;

    }

    /**
     * 列表查询当前任务Id的录音上传记录
     */
    public static JSONArray getRecordList() {

        String taskId = (String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.taskIdKey, "1218");

        // Reads from the upload database, not the cache database, filtered by the stored task id.
        List<UploadFileInfo> uploadFileInfo = DatabaseUtil.getInstance().queryForTaskIdIsNotUploadedDataBase(taskId);

        return listUploadFileInfoToJSONArray(uploadFileInfo);

    }

    public static JSONArray listToJSONArray(List<CacheRecordInfo> list) {

        JSONArray data = new JSONArray();

        // Each item is serialized by Gson and reparsed into a JSONObject; an item that fails to
        // parse is skipped and the others are still added.
        for (CacheRecordInfo item : list) {
            Gson gson = new Gson();
            try {
                JSONObject result = new JSONObject(gson.toJson(item));
                data.put(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return data;

    }

    public static JSONArray listUploadFileInfoToJSONArray(List<UploadFileInfo> list) {

        JSONArray data = new JSONArray();

        // Same conversion as listToJSONArray, applied to upload rows.
        for (UploadFileInfo item : list) {
            Gson gson = new Gson();
            try {
                JSONObject result = new JSONObject(gson.toJson(item));
                data.put(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return data;

    }

    /**
     * 删除数据库item
     */
    public static void delete(UploadFileInfo item) {

        if (item == null) {
            return;
        }

        int uploadState = item.getUploadState();
        String taskId = item.getTaskId();
        String number = item.getNumber();
        String filePath = item.getFilePath();

        util = CacheRecordDatabaseUtil.getInstance();

        // Removes the cache row that matches the item's task id, number and file path.
        CacheRecordInfo recordInfo = util.deleteForFilePathDataBase(taskId, number, filePath);

    }

    public static CacheRecordInfo  delete(String number, String filePath) {

        // The task id comes from preferences, not from the caller; the returned value is what the
        // cache database reports for the deletion.
        String taskId = (String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.taskIdKey, "1218");

        util = CacheRecordDatabaseUtil.getInstance();

        return util.deleteForFilePathDataBase(taskId, number, filePath);

    }

}
