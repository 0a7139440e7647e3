/*
 * Cordova plugin that connects the web layer to offline task listing and file upload. execute
 * dispatches on the action name. The task-list action fetches the list on a worker thread and
 * answers later through mExportHandler. The upload action finds the task's local folder, collects
 * its files through SearchZip, and starts a background batch upload plus a separate upload of the
 * task's info text file. Worker threads do not touch Cordova directly: they post numbered messages
 * to mExportHandler, which pushes progress (10), completion (13) and per-file failure (15) to JS.
 * isUploadFile, uploadList, mTaskId and the static serverData are shared between execute, the
 * worker threads and the handler.
 */
package com.collection.audio.client.offline;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.collection.audio.client.MyApplication;
import com.collection.audio.client.offline.download.HttpUtil;
import com.collection.audio.client.offline.utils.ArrayKV;
import com.collection.audio.client.offline.utils.Environment;
import com.collection.audio.client.offline.utils.FileUtils;
import com.collection.audio.client.offline.utils.SearchZip;
import com.collection.audio.client.offline.utils.SharedPreferencesUtils;
import com.collection.audio.client.plugin.SendResultToJs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineUploadPlugin extends CordovaPlugin{
    /**
     * Action names compared against the action string from JS; the third is used only as the key
     * for progress pushes sent through SendResultToJs.
     */
    private String offlineUploadAction = "offlineUploadAction";
    private String offlineTaskListAction = "offlineTaskListAction";
    private String offlineUploadProgressAction = "offlineUploadProgressAction";
    CallbackContext mCallbackContext;
    List<ArrayKV> list;
    private boolean isUploadFile = false; //是否正在上传文件的标志位
    /**
     * Files of the batch being uploaded; uploadItem replaces it on every upload request, even
     * while a batch is running.
     */
    private List<File> uploadList = new ArrayList<>();
    /**
     * Last task list from the server, static so it outlives this instance; setData rebuilds
     * progress rows from it, so progress pushes list only tasks from the latest successful list
     * request.
     */
    public static JSONArray serverData = new JSONArray();
    /**
     * Task id used by the next upload thread; execute resets it from SharedPreferences on each
     * call, and the upload action overwrites it with its taskId.
     */
    private String mTaskId;

   @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
       // Runs for every action, so mTaskId holds the stored preference value unless the upload
       // action overrides it below.
       mTaskId = ""+SharedPreferencesUtils.getTaskId(MyApplication.getContext(),0);

       if (offlineTaskListAction.equals(action)){
        mCallbackContext = callbackContext;
        // Returns at once; the reply is sent later from handleMessage case 14.
        getTaskList();
        return true;
        }else if (offlineUploadAction.equals(action)){
            // Expects args[0] to be an object with string fields taskId and packageCode; a missing
            // field throws JSONException out of execute.
            JSONObject jsonObject = args.getJSONObject(0);
            mTaskId = jsonObject.getString("taskId");
            String packageCode = jsonObject.getString("packageCode");
            // Local task folders carry a "T" prefix, e.g. taskId "12" becomes folder "T12", the
            // same prefix setData uses.
            initData("T"+mTaskId,packageCode);
            // Acknowledges the request immediately; the upload outcome reaches JS only through
            // offlineUploadProgressAction pushes.
            callbackContext.success("");
          return true;
        }
        return false;
    }

    /**
     * 开始上传
     */
    public void startUpload(){
        // Set on the caller's thread before the worker starts, so an uploadItem call arriving
        // meanwhile sees a running batch and does not start another.
        isUploadFile = true; //正在上传更改状态
        // Copied so the whole batch uses one task id even if execute changes mTaskId while it
        // runs.
        final String taskId = mTaskId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileUtils.isUpload = true;
                // The for-each takes the list uploadList points to at this moment; a later
                // reassignment by uploadItem does not change this batch.
                for (File file:uploadList) {
                    if (!isUploadFile){//当isUploadFile为false状态时需要停止上传（暂停情况下）
                        break;
                    }
                    // Re-initialised for every file, so network loss is detected between files and
                    // not only at the start.
                    Environment environment = Environment.getInstance();
                    environment.init(MyApplication.getContext());
                    // Without network the thread ends here, so the completion message 13 is not
                    // sent for this batch; the flags are cleared so a later upload can start.
                    if (!environment.isNetworkAvailable()){
                        isUploadFile = false;
                        FileUtils.isUpload = false;
                        return;
                    }
                    // Missing files are skipped without any message.
                    if (file.exists()){
                        String result = HttpUtil.UploadFile(file,taskId,MyApplication.getContext(),true);
                        // A null or empty response counts as one failed file (message 15), and the
                        // batch moves on to the next file.
                        if (null == result||"".equals(result)){
                            mExportHandler.sendEmptyMessage(15);
                            continue;
                        }
                        boolean Success = false;
                        String Error = "";
                        // If parsing fails before Success is read, Success stays false and the
                        // file is reported as failed.
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            Success = jsonObject.getBoolean("Success");
                            Error = jsonObject.getString("Error");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (Success){
                            //上传文件成功之后，将文件改名
                            String absolutePath = file.getAbsolutePath();
                            if (absolutePath.contains("enc")){
                                // Only the "enc" that ends the name is replaced, e.g.
                                // ".../wav/A.wav.enc" becomes ".../wav/A.wav.enc.uploaded".
                                String dstPath = absolutePath.replaceAll("enc$","enc.uploaded");
                                FileUtils.Move(absolutePath,dstPath);
                            }
                            // Counts are recomputed from disk after the rename so the progress
                            // rows reflect the file just uploaded; the array is built on this
                            // thread and sent from the handler by message 10.
                            jsonLocalArray = setData(serverData);
                            mExportHandler.sendEmptyMessage(10);
                        }else {
                            // The server's Error text is attached under "error", though case 15 in
                            // handleMessage sends only -1.
                            Message errMsg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("error",Error);
                            errMsg.setData(bundle);
                            errMsg.what = 15;
                            mExportHandler.sendMessage(errMsg);
                        }
                    }
                }
                // Reached when the list ends or a pause breaks the loop; isUploadFile is cleared
                // only when the handler processes message 13, so a new batch can start only after
                // that.
                FileUtils.isUpload = false;
                mExportHandler.sendEmptyMessage(13);
            }
        }).start();
    }

    /**
     * 上传单个文件，失败时最多重试10次
     */
    public void startUpload(final String strPath){
        final String taskId = mTaskId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int i = 0;
                File file = new File(strPath);
                // At most 10 attempts. A successful upload renames the file, so exists() turns
                // false and the loop ends; a server-side failure retries without any message.
                while (file.exists() && i < 10){
                    i++;
                    String result = HttpUtil.UploadFile(file,taskId,MyApplication.getContext(),true);
                    // An empty response stops retrying at once and reports failure through message
                    // 15.
                    if (null == result||"".equals(result)){
                        mExportHandler.sendEmptyMessage(15);
                        break;
                    }
                    boolean Success = false;
                    String Error = "";
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        Success = jsonObject.getBoolean("Success");
                        Error = jsonObject.getString("Error");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (Success){
                        //上传文件成功之后，将文件改名
                        String absolutePath = file.getAbsolutePath();
                        // replaceAll swaps every "txt" in the path, e.g.
                        // ".../T12/P3/T12P3info.txt" becomes ".../T12/P3/T12P3info.uploaded".
                        if (absolutePath.contains("txt")){
                            String dstPath = absolutePath.replaceAll("txt","uploaded");
                            FileUtils.Move(absolutePath,dstPath);
                        }
                        // Resends jsonLocalArray as last set by the batch thread; this upload does
                        // not recompute it.
                        mExportHandler.sendEmptyMessage(10);
                    }
                }
            }
        }).start();
    }

    /**
     * 获取任务列表
     */
    private void getTaskList(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Fully qualified because the imported HttpUtil is the offline.download one used
                // for uploads.
                String result = com.collection.audio.client.http.HttpUtil.getOfflineTaskList();
                Message message = new Message();
                message.what = 14;
                message.obj = result;
                mExportHandler.sendMessage(message);
            }
        }).start();
    }

    JSONArray jsonLocalArray = new JSONArray();
    /**
     * Built with the no-argument Handler constructor, so messages run on the Looper of the thread
     * that created the plugin; every JS reply and push goes through here.
     */
    private Handler mExportHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 14: // 获取任务列表
                    try {
                        String result = (String) msg.obj;
                        // A null result throws here and is caught below, so both null and empty
                        // reply -1.
                        if (result.equals("")) {
                            mCallbackContext.success(-1);
                            break;
                        }
                        JSONObject jsonObject = new JSONObject(result);
                        boolean Success = jsonObject.getBoolean("Success");
                        String Error = jsonObject.getString("Error");
                        if (Success) {
                            // Stored before setData so later upload progress can be rebuilt from
                            // it.
                            serverData = jsonObject.getJSONArray("responseList");
                            JSONArray data = setData(serverData);
                            mCallbackContext.success(data);
                        }else{
                            // A server-side failure is still delivered through success(), with the
                            // Error text as the value.
                            mCallbackContext.success(Error);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mCallbackContext.success(-1);
                    }
                    break;
                case 10:
                    SendResultToJs.sendJSONArryaResult(jsonLocalArray,offlineUploadProgressAction);
                    break;
                case 12:
                    String s = msg.getData().getString("error");
                    // Replies -1 whatever the error text is.
                    if (s == null || "".equals(s) || s.equals("md5")) {
                        mCallbackContext.success(-1);
                    } else {
                        mCallbackContext.success(-1);
                    }
                    break;
                case 13: //上传完成
                    isUploadFile=false;
                    SendResultToJs.sendResult(1,offlineUploadProgressAction);
                    break;
                case 15: //传输中断
                    // Sent once per failed file, so JS may receive several -1 pushes before the
                    // final 1.
                    SendResultToJs.sendResult(-1,offlineUploadProgressAction);
                    break;
            }
        }
    };

    /**
     * Builds the rows JS displays. Each server task gets notUploadedCount, recordCount and
     * corpusCount from local files under "T"+caTaskId and packageCode. The objects are modified in
     * place, so serverData's entries carry the same counts afterwards. An entry missing caTaskId
     * or packageCode is dropped, and an empty serverData yields an empty array.
     */
    JSONArray setData(JSONArray serverData) {
        JSONArray localArray = new JSONArray();
        for (int i = 0; i < serverData.length(); i++) {
            try {
                JSONObject oj = (JSONObject) serverData.get(i);
                String taskId = "T" + oj.getString("caTaskId");
                String packageCode = oj.getString("packageCode");
                int notUploadedCount = SearchZip.getNotUploadedCount(taskId, packageCode);
                int recordCount = SearchZip.getRecordCount(taskId, packageCode);
                int size = FileUtils.readRecordCorpusFile(taskId, packageCode).size();

                oj.put("notUploadedCount", notUploadedCount);
                oj.put("recordCount", recordCount);
                oj.put("corpusCount", size);
                localArray.put(oj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return localArray;
    }

    public void initData(String taskId,String packageCode) {
        // E.g. taskId "T12" and packageCode "P3" give the folder FILE_DATA_ROOT_PATH + "T12/P3".
        ArrayKV arrayKV = SearchZip.getUploadInfo(UiConfig.FILE_DATA_ROOT_PATH+taskId+"/"+packageCode);
        uploadItem(arrayKV);
    }

    public void uploadItem(ArrayKV arrayKV){
        try {
            // Assigned before the busy check, so a request made during a running batch still
            // replaces the list, though no new thread starts.
            uploadList = arrayKV.getFile();
            if (isUploadFile){ //正在上传时不重复启动
                return;
            }
            if (uploadList.size()>0){
                // Derives the info files from the first file. For
                // ".../T12/P3/wav/T12P3001.wav.enc", splitPath is ".../T12/P3/", taskDir is T12,
                // groupDir is P3, infoFix is "T12P3info" and the corpus file is
                // ".../T12/P3/T12P3info.txt". The first "wav" in the path must be the wav folder.
                String absolutePath = uploadList.get(0).getAbsolutePath();
                String splitPath = absolutePath.split("wav")[0];
                File taskDir = new File(absolutePath).getParentFile().getParentFile().getParentFile();
                File groupDir = new File(absolutePath).getParentFile().getParentFile();
                String infoFix = taskDir.getName()+groupDir.getName()+"info";
                String txtInfoPath = splitPath+"info.txt";
                String txtCorpusPath = splitPath+infoFix+".txt";
                File txtInfoFile = new File(txtInfoPath);
                File txtCorpusFile = new File(txtCorpusPath);
                // A plain info.txt is copied to the task-specific name and uploaded; if only that
                // copy exists from an earlier run, it is uploaded directly.
                if (txtInfoFile.exists()){
                    // dstPath equals txtCorpusPath only while "info" appears nowhere else in the
                    // path, because replaceAll swaps every occurrence.
                    String dstPath = txtInfoPath.replaceAll("info",infoFix);
                    FileUtils.copyFile(txtInfoFile,txtCorpusPath);
                    startUpload(dstPath);
                }else if (txtCorpusFile.exists()){
                    startUpload(txtCorpusPath);
                }
                // Starts the batch while the info-file upload thread may still be running; the two
                // threads run in parallel.
                startUpload();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
