/*
 * Links the upload queue to the web layer. Records are stored in the database and queued as
 * UploadTasks on the shared UploadManager, with this object registered as their listener.
 * Progress, success and error callbacks re-read the records by status and push them as {action,
 * data} JSON through EventHupPlugin's kept callback. When a task id has no uploading records left,
 * an uploadCompleteAction event goes out.
 */
package com.collection.audio.client.http.upload;

import com.collection.audio.client.database.DatabaseUtil;
import com.collection.audio.client.database.UploadFileInfo;
import com.collection.audio.client.plugin.EventHupPlugin;
import com.collection.audio.client.plugin.TaskUtil;
import com.google.gson.Gson;

import java.io.File;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadFile implements UploadTaskListener {

    /**
     * Action names sent in the "action" field, which the receiving page uses to tell the event
     * lists apart.
     */
    public static final String uploadingListAction = "uploadingListAction";
    public static final String uploadCompleteAction = "uploadCompleteAction";      //上传完成action
    public static final String uploadedListAction = "uploadedListAction";       //已上传
    public static final String uploadFailedListAction = "uploadFailedListAction";  //上传失败的集合
    public static final String uploadRepeadItemAction = "uploadRepeadItemAction";  //重复action
    public static final String uploadedItemAction = "uploadedItemAction";  //上传完成的某一个
    public static final String uploadFailedItemAction = "uploadFailedItemAction";  //上传失败的某一个

    /**
     * Set to the shared UploadManager before every enqueue, so it is null until the first upload.
     */
    UploadManager uploadManager;
    DatabaseUtil util;

    /**
     * Lazy so methods called before or without the constructor still get the database helper.
     */
    public void initUtil(){
        if (util == null) {
            util = DatabaseUtil.getInstance();
        }
    }

    public UploadFile() {
        initUtil();
    }

    public void uploadFile(UploadFileInfo uploadFileInfo) {
        // A null record is ignored, with nothing saved or queued.
        if(uploadFileInfo == null) {
            return;
        }
        String filePath = uploadFileInfo.getFilePath();
        initUtil();
        // A record with no id is new and is always saved; one with an id is saved only if the
        // database has no row for that id.
        if(uploadFileInfo.getId() == null) {
            //保存数据库
            util.saveDataBase(uploadFileInfo);
        }else{  //从本地选择记录进行上传，数据库中没有时才保存
            List<UploadFileInfo> uploadFileInfoList = util.queryForIdDataBase(uploadFileInfo.getId());
            if(uploadFileInfoList == null || uploadFileInfoList.size() <= 0) {
                //保存数据库
                util.saveDataBase(uploadFileInfo);
            }
        }

        //开始上传
        uploadManager = UploadManager.getInstance();
        //第1步、创建UploadTask
        UploadTask uploadTask = new UploadTask.Builder()
                .setUploadFileInfo(uploadFileInfo)//上传文件信息
                .setFileName(filePath)//要上传的文件
                .setListener(this) //加入监听
                .build();
        //第2步，将uploadTask加入到上传队列
        uploadManager.addUploadTask(uploadTask);
    }

    //上传记录中的单个文件
    public void uploadRecordFile(UploadFileInfo uploadFileInfo){
        if(uploadFileInfo == null){
            return;
        }
        String filePath = uploadFileInfo.getFilePath();
        initUtil();
        // A record chosen from history already exists, so it is updated by record and task id
        // instead of being saved again.
        util.updateForUploadFileInfoAndTaskIdDataBase(uploadFileInfo);
        //开始上传
        uploadManager = UploadManager.getInstance();
        //第1步、创建UploadTask
        UploadTask uploadTask = new UploadTask.Builder()
                .setUploadFileInfo(uploadFileInfo)//上传文件信息
                .setFileName(filePath)//要上传的文件
                .setListener(this) //加入监听
                .build();
        //第2步，将uploadTask加入到上传队列
        uploadManager.addUploadTask(uploadTask);
    }

    /**
     * Queues the record again without touching the database; if it was in the error state, the
     * failed list is sent right away so the page can refresh.
     */
    public void reUploadFile(UploadFileInfo uploadFileInfo){
        // The record must not be null, since its path is read at once.
        String filePath = uploadFileInfo.getFilePath();
        //开始上传
        uploadManager = UploadManager.getInstance();
        //第1步、创建UploadTask
        UploadTask uploadTask = new UploadTask.Builder()
                .setUploadFileInfo(uploadFileInfo)//上传文件信息
                .setFileName(filePath)//要上传的文件
                .setListener(this) //加入监听
                .build();
        //第2步，将uploadTask加入到上传队列
        uploadManager.addUploadTask(uploadTask);

        //如果记录状态为失败时
         if(uploadFileInfo.getUploadState() == UploadStatus.UPLOAD_STATUS_ERROR){
             updataList(uploadFailedListAction);
         }
    }

    //对上传队列中未完成的记录重新上传
    public void reStartUploadAll(){
        uploadManager = UploadManager.getInstance();
        initUtil();
        // Records whose status is UPLOAD_STATUS_UPLOADING or lower are read back and queued again;
        // they have ids, so uploadFile does not save them a second time.
        List<UploadFileInfo> uploadingList = util.queryForLeStatusDataBase(UploadStatus.UPLOAD_STATUS_UPLOADING);
        for (UploadFileInfo uploadFileInfo : uploadingList) {
            uploadFile(uploadFileInfo);
        }
    }
    
    /**
     * Sends the three lists in turn so a page that has just bound gets the full state: uploading,
     * completed, then failed together with repeated.
     */
    public void bindUploadEvent(){
        initUtil();
        List<UploadFileInfo> uploadingList = util.queryForLeStatusDataBase(UploadStatus.UPLOAD_STATUS_UPLOADING);
        sendResult(uploadingList, uploadingListAction);
        updataList(UploadStatus.UPLOAD_STATUS_COMPLETED, uploadedListAction);
        updataList(uploadFailedListAction);
    }

    public List<UploadFileInfo> queryForStatusDataBase(int status) {
        // Used before initUtil has run, util is null, and the constructor always calls initUtil.
        return util.queryForStatusDataBase(status);
    }

    // 上传进度更新
    @Override
    public void onUploading(UploadTask uploadTask, String percent) {
        // The percent string must parse as a whole number; "45" sets index 45, while "45.5" throws
        // NumberFormatException.
        uploadTask.getBuilder().getUploadFileInfo().setIndex(Long.parseLong(percent));   //上传进度
        // The list is read again from the database each time, so every progress tick sends the
        // whole uploading list.
        List<UploadFileInfo> uploadingList = util.queryForLeStatusDataBase(UploadStatus.UPLOAD_STATUS_UPLOADING);
        sendResult(uploadingList, uploadingListAction);
    }

    //上传成功
    @Override
    public void onUploadSuccess(UploadTask uploadTask, File mFile) {
        // The completion check runs first, while the database still reflects this task's result,
        // and before the record is passed to TaskUtil.delete.
        setmCallbackFinish(uploadTask);
        TaskUtil.delete(uploadTask.getBuilder().getUploadFileInfo());
        updataList(UploadStatus.UPLOAD_STATUS_COMPLETED, uploadedListAction);
    }

    // 停止传输
    @Override
    public void onPause(UploadTask uploadTask) {
    }

    //上传失败对任务列表重新从数据库查询
    @Override
    public void onError(UploadTask uploadTask, int errorCode, int extraCode) {
       // An error is handled like success: first the completion check, then TaskUtil.delete, and
       // then the failed list is sent instead of the completed list.
       setmCallbackFinish(uploadTask);
       TaskUtil.delete(uploadTask.getBuilder().getUploadFileInfo());
       updataList(uploadFailedListAction);
    }

    /**
     * 传入状态 发送该状态的列表
     * @param uploadState
     * @param action
     */
    public void updataList(int uploadState, String action){
        // Sends every record that has exactly the given status, under the given action name.
        sendResult(queryForStatusDataBase(uploadState), action);
    }

    //发送状态为4和8的记录列表
    public void updataList(String action){
        List<UploadFileInfo> uploadedFailList = queryForStatusDataBase(UploadStatus.UPLOAD_STATUS_ERROR);
        // Repeated uploads are added to the failed list, so the page shows both in one list; this
        // needs the returned list to accept addAll.
        uploadedFailList.addAll(queryForStatusDataBase(UploadStatus.UPLOAD_REPEAD));
        sendResult(uploadedFailList, action);
    }

    /**
     * 查询记录是否全部传完
     * @param uploadTask
     */
    public void setmCallbackFinish(UploadTask uploadTask) {
        UploadFileInfo uploadFileInfo = uploadTask.getBuilder().getUploadFileInfo();
        String taskId = uploadFileInfo.getTaskId();
        //该taskId在传输中列表里查询为0时，该任务的所有文件都已处理完成
        List<UploadFileInfo> uploadingList = util.queryForTaskIdUploadingListDataBase(taskId);
        // Zero remaining uploading rows for this task id means every one of its files has
        // finished, whether by success or error.
        if (uploadingList.size() <= 0) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("taskId", taskId);
                jsonObject.put("taskType",uploadFileInfo.getTaskType());
                jsonObject.put("dataId",uploadFileInfo.getDataId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The payload holds taskId, taskType and dataId from the record that finished last.
            sendResult(jsonObject, uploadCompleteAction);
        }
    }

    public void sendResult(List<UploadFileInfo> uploadingList, String action) {
        JSONObject uploadingData = null;
        try {
            uploadingData = new JSONObject();
            uploadingData.put("action", action);
            // Each record becomes a JSON object through listToJSONArray.
            uploadingData.put("data", listToJSONArray(uploadingList));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With no bound callback the event is dropped and not saved for later.
        if (EventHupPlugin.mCallbackContext != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,uploadingData);
            // Keeping the callback lets the same JavaScript callback receive every later event,
            // not just this one.
            pluginResult.setKeepCallback(true);
            EventHupPlugin.mCallbackContext.sendPluginResult(pluginResult);
        }
    }

    public void sendResult(JSONObject uploadingData, String action) {
        JSONObject fileSendData = null;
        try {
            fileSendData = new JSONObject();
            fileSendData.put("action", action);
            // The JSON object is wrapped under "data" next to its action, the same shape the list
            // version uses.
            fileSendData.put("data", uploadingData);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (EventHupPlugin.mCallbackContext != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, fileSendData);
            pluginResult.setKeepCallback(true);
            EventHupPlugin.mCallbackContext.sendPluginResult(pluginResult);
        }
    }
    
    public JSONArray listToJSONArray(List<UploadFileInfo> uploadingList) {
        JSONArray uploadingArray = new JSONArray();
        for (UploadFileInfo uploadFileInfo : uploadingList) {
            Gson gson = new Gson();
            try {
                // Each record goes through a Gson string and is parsed into a JSONObject; a record
                // that fails to parse is skipped and the rest are kept.
                uploadingArray.put(new JSONObject(gson.toJson(uploadFileInfo)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return uploadingArray;
    }
}
