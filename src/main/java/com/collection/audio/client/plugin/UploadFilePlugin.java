/*
 * Cordova plugin that lets the page control uploads: stop one file, restart one or all, delete
 * rows by item, by status or by task, and bind upload events. Rows arrive as JSON objects and are
 * mapped onto UploadFileInfo with Gson in toObject. After most deletions, the refreshed list for
 * the affected status is pushed back to JavaScript under a list action name such as
 * uploadedListAction. The DatabaseUtil singleton is stored in util at the start of each execute,
 * and the helper methods that read util depend on that.
 */
package com.collection.audio.client.plugin;

import com.collection.audio.client.database.DatabaseUtil;
import com.collection.audio.client.database.UploadFileInfo;
import com.collection.audio.client.http.upload.UploadFile;
import com.collection.audio.client.http.upload.UploadManager;
import com.collection.audio.client.http.upload.UploadStatus;
import com.google.gson.Gson;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadFilePlugin extends CordovaPlugin {

    DatabaseUtil util;

    /**
     * 停止上传
     */
    private final String stopAction="stopAction";

    /**
     *  开启上传服务
     *
     */

    private final String getUploadResultAction="getUploadResultAction";

    /**
     *  重新上传
     */
    private final String restartdAction="restartdAction";

    /**
     * 全部重新上传所有任务
     */

    private final String restartAllAction="restartAllAction";

    /**
     * 按状态删除当前任务的上传数据
     */
    public final String deleteTaskIdAction="deleteTaskIdAction";

    /**
     * 删除所有已完成的上传数据
     */
    private final String deleteCompletedAction="deleteAllAction";

    /**
     * 删除已完成的当前条目
     */
    private final String deleteItemAction="deleteItemAction";

    /**
     * 删除上传中的当前条目
     */
    private final String deleteUploadingdItemAction="deleteUploadingdItemAction";

    UploadManager uploadManager;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        util = DatabaseUtil.getInstance();

        // A fresh UploadFile per call, used here for the failed-list refresh and for event
        // binding.
        UploadFile uploadFile = new UploadFile();

        if (stopAction.equals(action)) {

            // Only replies when a file path is given.
            if (args.length() > 0) {
                String filePath = args.getString(0);
               this.stopUpload(filePath);
                callbackContext.success();
            }

            return true;
        }


        if (restartdAction.equals(action)) {

            if (args.length() > 0) {

                UploadFileInfo jsonItem = toObject(args);

                // The state is read from the page's copy of the row before restarting, so the
                // failed list is refreshed only for rows the page showed as failed.
                int state = jsonItem.getUploadState();

                this.reStartUpload(jsonItem);

                // 4：上传失败
                if (state == UploadStatus.UPLOAD_STATUS_ERROR) {
                    uploadFile.updataList("uploadFailedListAction");
                }

            }

            callbackContext.success();

            return true;
        }


        if (restartAllAction.equals(action)) {

            this.reStartUploadAll();

            callbackContext.success();

            return true;
        }

        if (deleteUploadingdItemAction.equals(action)) {

            if (args.length() > 0) {
                UploadFileInfo jsonItem = toObject(args);

                util.deleteForItemDataBase(jsonItem);

                // Resends the uploading list so the page drops the deleted row.
                updataList(UploadStatus.UPLOAD_STATUS_UPLOADING, "uploadingListAction");

                callbackContext.success();
            }
            return true;
        }

        if (deleteItemAction.equals(action)) {

            if (args.length() > 0) {

                UploadFileInfo jsonItem = toObject(args);

                util.deleteForItemDataBase(jsonItem);

                updataList(UploadStatus.UPLOAD_STATUS_COMPLETED, "uploadedListAction");

                callbackContext.success();

            }
            return true;
        }

        if (deleteCompletedAction.equals(action)) {

            // Deletes the completed rows selected by deleteForUserIdDataBase, then resends the
            // completed list.
            util.deleteForUserIdDataBase(UploadStatus.UPLOAD_STATUS_COMPLETED);

            updataList(UploadStatus.UPLOAD_STATUS_COMPLETED,"uploadedListAction");

            callbackContext.success();

            return true;
        }

        if (deleteTaskIdAction.equals(action)) {

            if (args.length() > 0) {

                UploadFileInfo jsonItem = toObject(args);

                // Needs both the row and a state; with only one argument nothing is deleted and no
                // reply is sent.
                if (args.length() > 1) {
                    int state = args.getInt(1);
                    this.deleteTaskId(state,jsonItem);

                    callbackContext.success();
                }

            }
            return true;
        }


        if (getUploadResultAction.equals(action)){

            // Replies success right after binding, not when any upload finishes.
            uploadFile.bindUploadEvent();

            callbackContext.success();

            return true;
        }

        return false;
    }


    /**
     * 按状态删除任务数据：4、8 上传失败，5 已完成，2、1 上传中
     */
    public void deleteTaskId(int state, UploadFileInfo jsonItem) {

        if (jsonItem == null) {
            return;
        }
        String taskId = jsonItem.getTaskId();

        UploadFile uploadFile = new UploadFile();
        // Failed and repeated rows are cleared together and share the failed list; a state outside
        // the three branches deletes nothing.
        if (state == UploadStatus.UPLOAD_STATUS_ERROR || state == UploadStatus.UPLOAD_REPEAD) {

            util.deleteForTaskIdDataBase(taskId, UploadStatus.UPLOAD_STATUS_ERROR);
            util.deleteForTaskIdDataBase(taskId, UploadStatus.UPLOAD_REPEAD);
            uploadFile.updataList("uploadFailedListAction");
        } else if (state == UploadStatus.UPLOAD_STATUS_COMPLETED) {
            util.deleteForTaskIdDataBase(taskId, UploadStatus.UPLOAD_STATUS_COMPLETED);
            uploadFile.updataList(state, "uploadedListAction");
        } else if (state == UploadStatus.UPLOAD_STATUS_UPLOADING) {

            // Both uploading and initial-state rows are removed before the uploading list is
            // resent.
            util.deleteForTaskIdDataBase(taskId, UploadStatus.UPLOAD_STATUS_UPLOADING);
            util.deleteForTaskIdDataBase(taskId, UploadStatus.UPLOAD_STATUS_INIT);

            uploadFile.updataList(state, "uploadingListAction");
        }
    }

    public UploadFileInfo toObject(JSONArray args){

        UploadFileInfo info=null;

        try {
            // Returns null when the first argument is missing or not an object; only JSONException
            // is caught, so Gson mapping errors propagate.
            JSONObject jsonItem = args.getJSONObject(0);

            Gson gson = new Gson();

            info = gson.fromJson(jsonItem.toString(), UploadFileInfo.class);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * 重新开始上传
     *
     */
    public void reStartUpload(int state, String filePath) {

        // Restarts every row that has this path and state, each through its own UploadFile.
        List<UploadFileInfo> list = util.queryForFilePathDataBase(filePath, state);

        for (int i = 0; i < list.size(); i++) {

            UploadFileInfo info = list.get(i);

            UploadFile uploadFile = new UploadFile();
            uploadFile.reUploadFile(info);
        }
    }

    /**
     * 重新开始上传
     *
     */
    public void reStartUpload(UploadFileInfo info) {

        UploadFile uploadFile = new UploadFile();
        uploadFile.reUploadFile(info);

    }

    /**
     * 重新开始所有
     */
    public void reStartUploadAll() {

        UploadFile uploadFile = new UploadFile();
        uploadFile.reStartUploadAll();
    }

    public void stopUpload(String filePath) {
        // Stops the task by file path through the UploadManager singleton; the uploadManager field
        // is not used.
        UploadManager.getInstance().stopUploadTask(filePath);
    }

    /**
     * 按上传状态查询数据
     *
     */
    public  List<UploadFileInfo> queryForStatusDataBase(int status) {

        return util.queryForStatusDataBase(status);

    }

    public void updataList(int state,String listAction) {
        // Queries all rows with the given status and sends them to JavaScript under listAction.
        SendResultToJs.sendResult(queryForStatusDataBase(state), listAction);
    }


}
