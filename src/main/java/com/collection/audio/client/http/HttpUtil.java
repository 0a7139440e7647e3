/*
 * Wraps the crowd service's JSON endpoints. Each public method builds a request; execute adds the
 * saved bearer token, runs the request synchronously on the shared OkHttpClient, and returns the
 * body or null. Failures are reported through UmengPlugin.setUmenHttpResult before null is
 * returned, and most public methods turn null into a fallback (0, -1 or ""). Calls block the
 * calling thread, so they must run off Android's main thread.
 */
package com.collection.audio.client.http;

import com.collection.audio.client.MyApplication;
import com.collection.audio.client.UrlConfig;
import com.collection.audio.client.database.UploadFileInfo;
import com.collection.audio.client.offline.OfflineUrlConfig;
import com.collection.audio.client.plugin.UmengPlugin;
import com.collection.audio.client.utils.SharedPreferencesKey;
import com.collection.audio.client.utils.SharedPreferencesUtils;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 众包服务接口，请求头带上保存的用户token
 */
public class HttpUtil {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * One client is shared by every request, so its connection pool is reused.
     */
    private static OkHttpClient client = new OkHttpClient();

    /**
     * 检查是否重复上传，1为重复
     */
    public static int checkUpload(UploadFileInfo info) {
        try {
            JSONObject object = new JSONObject();
            // org.json's put drops the key when the value is null, so missing fields are simply
            // absent from the body.
            object.put("taskId", info.getTaskId());
            object.put("md5", info.getMd5());
            object.put("substituteMd5", info.getSubstituteMd5());
            String result = execute(post(UrlConfig.baseUrl + "taskWorkerMng/checkUpload", object));
            if (result != null) {
                // A missing or non-integer "data", or a body that is not JSON, throws
                // JSONException and ends in 0, the same result as not duplicated.
                return new JSONObject(result).getInt("data");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 通知服务端文件已上传到OSS，thumbFlag为"1"时是缩略图。0成功，-1无应答，其他为重复
     */
    public static int requestUploadFinish(UploadFileInfo info, String url, String thumbFlag) {
        try {
            JSONObject object = new JSONObject();
            object.put("taskId", info.getTaskId());
            object.put("userId", info.getUserId());
            object.put("md5", info.getMd5());
            object.put("substituteMd5", info.getSubstituteMd5());
            object.put("number", info.getNumber());
            object.put("dataId", info.getDataId());
            object.put("taskType", info.getTaskType());
            object.put("fileName", info.getFileName());
            object.put("filePath", info.getFilePath());
            object.put("url", url);
            object.put("thumb", thumbFlag);
            String result = execute(post(UrlConfig.baseUrl + "taskWorkerMng/uploadFinish", object));
            if (result != null) {
                // Returns the server's "code"; -1 covers both no response and an unparseable body.
                return new JSONObject(result).getInt("code");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 删除服务端的上传记录
     */
    public static String deleteUpload(UploadFileInfo info) {
        // Keys sent are md5 then filePath, under the record's own taskId.
        return deleteUpload(info.getTaskId(), info.getMd5(), info.getFilePath());
    }

    public static String deleteUpload(String id, String item) {
        // taskId comes from saved preferences, with "1218" passed as the fallback.
        String taskId = (String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.taskIdKey, "1218");
        return deleteUpload(taskId, id, item);
    }

    private static String deleteUpload(String taskId, String id, String item) {
        try {
            JSONObject object = new JSONObject();
            object.put("taskId", taskId);
            // keys is a two-element array in argument order, for example ["abc", "/a.wav"].
            object.put("keys", new JSONArray().put(id).put(item));
            String result = execute(post(UrlConfig.baseUrl + "taskWorkerMng/deleteUpload", object));
            return result == null ? "" : result;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 上传设备信息
     */
    public static void sendDeviceInfo(String json) {
        // The caller's JSON string is sent unchanged, and the response is discarded.
        execute(new Request.Builder().url(UrlConfig.baseUrl + "taskWorkerMng/saveDeviceInfo")
                .post(RequestBody.create(JSON, json)));
    }

    /**
     * 离线任务列表，无应答时为""
     */
    public static String getOfflineTaskList() {
        // This GET also carries the bearer header, since it goes through execute.
        String result = execute(new Request.Builder().url(OfflineUrlConfig.getTaskListUrl).get());
        return result == null ? "" : result;
    }

    private static Request.Builder post(String url, JSONObject object) {
        return new Request.Builder().url(url).post(RequestBody.create(JSON, object.toString()));
    }

    /**
     * 返回应答内容，失败时记录到友盟并返回null
     */
    private static String execute(Request.Builder builder) {
        String token = (String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.publicKey, "");
        // header replaces any Authorization value already set on the builder.
        Request request = builder.header("Authorization", "Bearer " + token).build();
        // try-with-resources closes the response, so the body must be read inside this block.
        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful()) {
                return response.body().string();
            }
            // A non-2xx reply is reported by its status code as text, for example "401".
            UmengPlugin.setUmenHttpResult(response.code() + "");
        } catch (IOException e) {
            e.printStackTrace();
            // For transport errors, the exception's simple class name is reported, for example
            // "SocketTimeoutException".
            UmengPlugin.setUmenHttpResult(e.getClass().getSimpleName());
        }
        return null;
    }
}
