/*
 * Answers the page's request for the current task's recording results. execute stores the callback
 * and starts an asynchronous GET built from the task id and group kept in SharedPreferences slot
 * 0, which entryTask writes. When the server answers with code 1, each result is matched by file
 * name to a corpus entry, which supplies its sentence and whether its recording file exists on
 * disk. The finished array is handed to a Handler that sends the reply. jsonArray and
 * mCallbackContext are shared between the network callback and that Handler.
 */
package com.collection.audio.client.offline;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.collection.audio.client.MyApplication;
import com.collection.audio.client.offline.data.RecordResultInfo;
import com.collection.audio.client.offline.data.TaskInfoData;
import com.collection.audio.client.offline.utils.FileUtils;
import com.collection.audio.client.offline.utils.SharedPreferencesUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineRecordResultPlugin extends CordovaPlugin {

    /**
     * Trimmed ids from the page; requests read the copies stored in SharedPreferences, not these
     * fields.
     */
    private String taskid;
    private String startGroupId;

    private String checkResultAction = "checkResultAction";

    /**
     * Callback of the latest checkResultAction; each Handler reply goes to whichever callback is
     * stored when it runs.
     */
    CallbackContext mCallbackContext;

    /**
     * Corpus cache used for matching; it is reset to null at each request so the corpus is read
     * again, then filled lazily by getTaskInfo.
     */
    ArrayList<TaskInfoData> mTaskInfoDataList;

    /**
     * Message codes: 1 means the request failed or its reply could not be read (answers -1), 2
     * means the server returned code 0 (answers its message), and 3 means results are ready in
     * jsonArray (answers them). Replies go out from this handler instead of the OkHttp worker
     * thread.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    mCallbackContext.success(-1);
                    return;
                case 2:
                    String errorMessage = msg.getData().getString("message");
                    mCallbackContext.success(errorMessage);
                    return;
                case 3:
                    // An empty result list is answered with an empty string rather than an empty
                    // array.
                    if (jsonArray.length() <= 0) {
                        mCallbackContext.success("");
                    } else {
                        mCallbackContext.success(jsonArray);
                    }
                    return;
            }
        }
    };

    /**
     * Built on the OkHttp thread and read only when message 3 is handled; each code-1 response
     * replaces it.
     */
    private JSONArray jsonArray;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (checkResultAction.equals(action)) {
            mCallbackContext = callbackContext;
            requestResultList();
            return true;
        }
        return false;
    }

    /**
     * Parses taskId and groupId from the page JSON and trims both. It stores three values in slot
     * 0: the numeric task id (0 if taskId is not a number), the group id string as given, and "T"
     * plus UiConfig's formatted id. groupId is parsed only as a check, and a failure there is just
     * logged.
     */
    public void entryTask(String dataString) {
        try {
            JSONObject dataObject = new JSONObject(dataString);
            taskid = dataObject.getString("taskId");
            startGroupId = dataObject.getString("groupId");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int taskid_i = 0;
        try {
            taskid = taskid.trim();
            startGroupId = startGroupId.trim();
            taskid_i = Integer.parseInt(taskid);
            Integer.parseInt(startGroupId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        SharedPreferencesUtils.setTaskId(MyApplication.mContext, 0, taskid_i);
        SharedPreferencesUtils.setGroupId(MyApplication.mContext, 0, startGroupId);

        String uniqueTaskId = UiConfig.getFormatString(taskid_i);
        String taskidStr = "T" + uniqueTaskId;
        SharedPreferencesUtils.setTaskIdStr(MyApplication.mContext, 0, taskidStr);
    }

    /**
     * 获取录音结果列表
     */
    void requestResultList() {
        String taskidStr = SharedPreferencesUtils.getTaskIdStr(MyApplication.getContext(), 0);
        int taskId = SharedPreferencesUtils.getTaskId(MyApplication.getContext(), 0);
        String groupId = SharedPreferencesUtils.getGroupId(MyApplication.getContext(), 0);
        int status = 1;
        mTaskInfoDataList = null;
        // The URL carries the numeric task id and the stored group value, with status fixed at 1.
        // That group is the raw groupId if entryTask wrote it last, or the "G"-prefixed form if
        // OfflineTaskPlugin.download did.
        String getResultUrl = OfflineUrlConfig.getAudioResultUrl + "taskid=" + taskId + "&group=" + groupId + "&status=" + status;

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().get().url(getResultUrl).build();
        requestCallBack(client, request);
    }

    /**
     * The call runs on OkHttp's worker thread and reports back only by posting messages to
     * mhandler.
     */
    void requestCallBack(OkHttpClient client, Request request) {
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mhandler.sendEmptyMessage(1);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response == null) {
                    mhandler.sendEmptyMessage(1);
                    return;
                }
                try {
                    // The body is read once; a null body, non-JSON text or a missing code, message
                    // or data field throws and is answered as failure through message 1.
                    respponseStr = response.body().string();
                    JSONObject responseObject = new JSONObject(respponseStr);
                    int code = responseObject.getInt("code");
                    if (code == 0) {
                        String errorMessage = responseObject.getString("message");
                        Bundle bundle = new Bundle();
                        bundle.putString("message", errorMessage);
                        Message message = new Message();
                        message.setData(bundle);
                        message.what = 2;
                        mhandler.sendMessage(message);
                    } else if (code == 1) {
                        JSONArray results = responseObject.getJSONArray("data");
                        jsonArray = new JSONArray();
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject infoObject = results.getJSONObject(i);
                            RecordResultInfo recordResultInfo = RecordResultInfo.jsonToResultInfo(infoObject);
                            TaskInfoData taskInfo = getTaskInfo(recordResultInfo.getFileName());
                            if (taskInfo == null) {
                                // A result with no corpus entry keeps no sentence and no record.
                                taskInfo = new TaskInfoData();
                            }
                            recordResultInfo.setSentence(taskInfo.getQueueSentence());
                            String wavEncPath = taskInfo.getRecordWavEncPath();
                            // record is true only when the matched entry has a recording path and
                            // that file exists, so results without a corpus match report false.
                            if (wavEncPath != null && new File(wavEncPath).exists()) {
                                recordResultInfo.setRecord(true);
                            } else {
                                recordResultInfo.setRecord(false);
                            }
                            JSONObject resultObject = RecordResultInfo.infoToJSONObject(recordResultInfo);
                            jsonArray.put(resultObject);
                        }
                        mhandler.sendEmptyMessage(3);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mhandler.sendEmptyMessage(1);
                }
            }
        });
    }

    String respponseStr;

    /**
     * Reads the corpus for the task id string and group stored in slot 0 and caches it in
     * mTaskInfoDataList.
     */
    public ArrayList<TaskInfoData> readCorpus() {
        String idstr = SharedPreferencesUtils.getTaskIdStr(MyApplication.getContext(), 0);
        String groupId = SharedPreferencesUtils.getGroupId(MyApplication.getContext(), 0);
        mTaskInfoDataList = FileUtils.readRecordCorpusFile(idstr, groupId);
        return mTaskInfoDataList;
    }

    /**
     * Loads the current task's corpus on first use after each request, or again while the list is
     * empty. Returns the first entry whose recording file name contains fileName, or null.
     */
    protected TaskInfoData getTaskInfo(String fileName) {
        if (mTaskInfoDataList == null || mTaskInfoDataList.size() == 0) {
            readCorpus();
        }
        for (int i = 0; i < mTaskInfoDataList.size(); i++) {
            // A null or empty fileName matches nothing, so the loop runs to the end and null is
            // returned.
            if (fileName == null || "".equals(fileName)) {
                continue;
            }
            TaskInfoData data = mTaskInfoDataList.get(i);

            String path = data.getRecordWavEncPath();
            File file = new File(path);
            String name = file.getName();
            // This is a substring match, so the first entry in corpus order wins: fileName "001"
            // matches both "T1_001.wav" and "T1_0010.wav", whichever comes first.
            if (name.contains(fileName)) {
                return data;
            }
        }

        return null;
    }
}
