/*
 * Runs one queued upload as a Runnable. After network, database and duplicate checks, it starts an
 * OSS resumable upload for uploadFileInfo and blocks until it ends. The SDK's progress, success
 * and failure callbacks look up the matching database record, keep it in modifyUploadFileInfo and
 * call onCallBack. onCallBack posts the status to a main-looper Handler, which writes the record
 * back, calls the listener and reports to JS. On success the server is told, with up to three
 * tries, and CV tasks also upload a video thumbnail on their own thread.
 */
package com.collection.audio.client.http.upload;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;
import com.collection.audio.client.MyApplication;
import com.collection.audio.client.UrlConfig;
import com.collection.audio.client.database.DatabaseUtil;
import com.collection.audio.client.database.UploadFileInfo;
import com.collection.audio.client.http.HttpUtil;
import com.collection.audio.client.http.oss.OSSConfiguration;
import com.collection.audio.client.plugin.EventHupPlugin;
import com.collection.audio.client.plugin.SendResultToJs;
import com.collection.audio.client.utils.BeanPropertiesUtil;
import com.collection.audio.client.utils.NetUtils;
import com.collection.audio.client.utils.SharedPreferencesKey;
import com.collection.audio.client.utils.SharedPreferencesUtils;
import com.collection.audio.client.utils.Thumbnail;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadTask implements Runnable {
    /**
     * 204800 bytes is 200 × 1024, that is 200 KiB.
     */
    public static final int blockLength = 204800;      //默认块大小
    static String BOUNDARY = "----------" + System.currentTimeMillis();
    /**
     * Static fields initialise in text order, so BOUNDARY is set before it is joined into this
     * media type; the value is fixed once per class load.
     */
    public static final MediaType MEDIA_TYPE_MULTIPART = MediaType.parse("multipart/form-data;boundary=" + BOUNDARY); // 上传的类型
    /**
     * Shared by all UploadTask instances and overwritten by each upload that starts, so the static
     * stopUpload cancels only the most recent one.
     */
    public static OSSAsyncTask resumableTask;
    private UploadFileInfo uploadFileInfo;
    private UploadTaskListener mListener;
    /**
     * Written by OSS callback threads and read later by mHandler on the main thread, so the
     * handler acts on whichever record was stored last.
     */
    private UploadFileInfo modifyUploadFileInfo;   //修改上传状态后的uploadFileInfo
    private OkHttpClient mClient;                  //okHttpClient
    private Builder mBuilder;
    private String fileName;                       //文件名
    private int uploadStatus;
    private long mCurrentSize;
    private long mTotalSize;
    private int chuncks;                        //总共有多少块
    /**
     * Stored into the record by modifyDataBase on every status update.
     */
    private int blockId = 1;                     // 第几块开始
    private int errorCode;                            //错误码
    private int position;                                //回调中error（code,position） 此处position无用，值是0
    /**
     * Volatile, so a stop() from another thread is seen by the thread running upload().
     */
    private volatile boolean stopped;                    //已被stop停止
    private volatile OSSAsyncTask startedTask;           //本任务开始的OSS上传

    private static String FILE_MODE = "rwd";

    DatabaseUtil util = DatabaseUtil.getInstance();
    private SQLiteDatabase db;                 //数据库


    /**
     * Each task gets its own OkHttpClient, and the file name, record and listener are copied from
     * the builder.
     */
    private UploadTask(Builder builder) {
        mBuilder = builder;
        mClient = new OkHttpClient();
        fileName = mBuilder.fileName;
        uploadFileInfo = mBuilder.getUploadFileInfo();
        setmListener(mBuilder.listener);
    }

    @Override
    public void run() {
        upload();
    }

    /**
     * 断点续传 网络断点后取消阿里云上传
     */
    public static void stopUpload() {

        // Called from every progress callback, so an upload in flight is cancelled as soon as the
        // network type is 0 while the onlyWifi preference is 1.
        int networkType = NetUtils.getNetworkType(MyApplication.getContext());
        if (networkType == 0 && ((int) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.onlyWifiKey, 0)) == 1) {
            if (resumableTask != null) {
                //如果断开网络，则上传停止，释放资源
                resumableTask.cancel();
                resumableTask = null;
            }

        }
    }

    /**
     * 停止本任务：尚未开始OSS上传的不再开始，已开始的取消
     */
    public void stop() {
        // Sets the flag before reading startedTask, while upload() sets startedTask before
        // checking the flag. Whatever order the two threads run in, the OSS task is either never
        // started or cancelled.
        stopped = true;
        if (startedTask != null) {
            startedTask.cancel();
        }
    }

    /**
     * Checks run in order: network, database record, duplicate check, a stop, then the upload. A
     * return at the first two checks or after a stop, or an exception, sends no status.
     */
    void upload() {
        try {

            //无网络时不上传；仅允许WiFi上传且当前为移动网络时提示
            int networkType = NetUtils.getNetworkType(MyApplication.getContext());
            if (networkType == -1) {
                return;
            } else if (networkType == 0 && ((int) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.onlyWifiKey, 0)) == 1) {
                // Shows the Wi-Fi-only tip at most once per firstUploadToast reset, then returns
                // with no status.
                uploadShowTips();
                return;
            }


            //数据库中没有该文件的记录，则不上传
            List<UploadFileInfo> recordList = DatabaseUtil.getInstance().queryForFilePathDataBase(uploadFileInfo.getFilePath(), UploadStatus.UPLOAD_STATUS_ERROR);
            if (recordList.size() <= 0) {
                return;
            }

            int repeat = HttpUtil.checkUpload(uploadFileInfo);          //检查是否重复上传
            // A result of 1 marks a duplicate: the REPEAD status goes to the handler and the item
            // is reported to JS as failed, without any OSS upload.
            if (repeat == 1) {
                modifyUploadFileInfo = uploadFileInfo;
                onCallBack(UploadStatus.UPLOAD_REPEAD);

                SendResultToJs.sendResultToList(uploadFileInfo, "uploadFailedItemAction");
                return;
            }

            final String filePath = uploadFileInfo.getFilePath();

            final File file = new File(filePath);
            OSS oss = OSSConfiguration.getInstance();
            String bucketName = OSSConfiguration.getBucketName();
            String object = OSSConfiguration.getObjectKey(uploadFileInfo);
            final String uploadFilePath = file.getAbsolutePath();
            // The SDK stores resume checkpoints here, so a retried task can continue from where
            // the last one stopped.
            String recordDirectory = UrlConfig.FILE_DATA_ROOT_PATH + "/oss_record/";

            File recordDir = new File(recordDirectory);
            // 要保证目录存在，如果不存在则主动创建
            if (!recordDir.exists()) {
                recordDir.mkdirs();
            }

            ResumableUploadRequest resumableUploadRequest = new ResumableUploadRequest(bucketName, object, uploadFilePath, recordDirectory);
            Map<String, String> callbackParam = new HashMap<String, String>();
            // Carries the task id, so currentUploadFile can find the database row from inside the
            // SDK callbacks.
            callbackParam.put("taskId", uploadFileInfo.getTaskId());
            resumableUploadRequest.setCallbackParam(callbackParam);


            // 可以设置上传过程中的回调进度，如果不需要，则置为null。
            OSSProgressCallback<ResumableUploadRequest> progressCallback = new OSSProgressCallback<ResumableUploadRequest>() {
                @Override
                public void onProgress(ResumableUploadRequest request, long currentSize, long totalSize) {
                    String tId = request.getCallbackParam().get("taskId").toString();
                    stopUpload();
                    // The record is re-queried on every progress event; when it is null, for
                    // example after the row is gone, no progress status is sent.
                    modifyUploadFileInfo = currentUploadFile(request, tId);

                    if (modifyUploadFileInfo != null) {
                        mCurrentSize = currentSize;
                        mTotalSize = totalSize;

                        onCallBack(UploadStatus.UPLOAD_STATUS_UPLOADING);

                    }

                }
            };
            resumableUploadRequest.setProgressCallback(progressCallback);

            // Checked after all setup, so a stop() that arrives during the checks prevents the OSS
            // task from starting.
            if (stopped) {
                return;
            }
            //保存当前OSSAsyncTask
            resumableTask = oss.asyncResumableUpload(resumableUploadRequest, new OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult>() {

                @Override
                public void onSuccess(ResumableUploadRequest request, ResumableUploadResult result) {
                    String location = result.getLocation();
                    String tId = request.getCallbackParam().get("taskId").toString();
                    modifyUploadFileInfo = currentUploadFile(request, tId);

                    if (modifyUploadFileInfo != null) {
                        // Starts at -1, so if all three finish requests return -1 the upload is
                        // reported as an error.
                        int repeat = -1;

                        String url = URLDecoder.decode(location);                    //解码
                        // 通知服务端上传完成，最多尝试3次
                        for (int i = 0; i < 3; i++) {
                            repeat = HttpUtil.requestUploadFinish(modifyUploadFileInfo, url, null);
                            if (repeat != -1)
                                break;
                        }


                        if ("CV".equals(modifyUploadFileInfo.getTaskType())) {       //  视频 上传缩略图
                            uploadThumb();
                        }

                        // Maps the finish result to a status: 0 is completed, -1 is error, and any
                        // other value, such as 1, is treated as a duplicate.
                        if (repeat == 0) {
                            onCallBack(UploadStatus.UPLOAD_STATUS_COMPLETED);
                        } else if (repeat == -1) {
                            onCallBack(UploadStatus.UPLOAD_STATUS_ERROR);
                        } else {
                            onCallBack(UploadStatus.UPLOAD_REPEAD);
                        }


                    }
                }


                @Override
                public void onFailure(ResumableUploadRequest request, ClientException clientException, ServiceException serviceException) {


                    // 请求异常
                    if (clientException != null) {
                        // 本地异常如网络异常等
                        clientException.printStackTrace();


                    }
                    if (serviceException != null) {
                        // 服务异常
                        serviceException.printStackTrace();
                    }
                    // 上传失败时记录改为失败并通知；被取消的保持原状态，可重新开始
                    modifyUploadFileInfo = currentUploadFile(request, request.getCallbackParam().get("taskId").toString());
                    // A cancelled upload, whether from stop() or stopUpload, sends no error, so
                    // its record keeps its current state and can be started again.
                    if (modifyUploadFileInfo != null && (clientException == null || !clientException.isCanceledException())) {
                        onCallBack(UploadStatus.UPLOAD_STATUS_ERROR);
                    }
                }
            });
            // Publishes the task before re-checking stopped; together with the ordering in stop(),
            // this closes the window where a stop arrives while the task is being created.
            startedTask = resumableTask;
            if (stopped) {
                startedTask.cancel();
            }

            // Blocks the thread running run() until the OSS task ends, so that thread stays busy
            // for the whole upload.
            startedTask.waitUntilFinished();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上传thumb
     */
    void uploadThumb() {
        // Runs on a new thread, so the success callback that calls it carries on to send its
        // status without waiting for the thumbnail.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final UploadFileInfo uploadFileInfo = new UploadFileInfo();
                try {
                    // Copies the record into a fresh object, so the path, name and MD5 changes
                    // below leave this task's own record as it was.
                    BeanPropertiesUtil.copyProperties(UploadTask.this.uploadFileInfo, uploadFileInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    int networkType = NetUtils.getNetworkType(MyApplication.getContext());
                    if (networkType == -1) {
                        return;
                    }

                    String filePath = uploadFileInfo.getFilePath();
                    String[] split = filePath.split("\\.");
                    // The split drops trailing empty parts, so this returns only for a path made
                    // of dots alone; for example, "..." splits into zero parts.
                    if (split.length <= 0) {
                        return;
                    }

                    final File file = new File(filePath);
                    // The record now points at the thumbnail file but keeps the video's file name,
                    // and its substitute MD5 is cleared.
                    String videoThumbPath = Thumbnail.getVideoThumbPath(filePath);
                    File file_thumb_jpeg = new File(videoThumbPath);
                    uploadFileInfo.setFilePath(videoThumbPath);
                    uploadFileInfo.setFileName(file.getName());
                    uploadFileInfo.setSubstituteMd5("");

                    OSS oss = OSSConfiguration.getInstance();
                    String bucketName = OSSConfiguration.getBucketName();
                    String object = OSSConfiguration.getObjectKey(uploadFileInfo, file_thumb_jpeg.getName());
                    String uploadFilePath = file_thumb_jpeg.getAbsolutePath();
                    String recordDirectory = UrlConfig.FILE_DATA_ROOT_PATH + "/oss_record/";

                    File recordDir = new File(recordDirectory);
                    // 要保证目录存在，如果不存在则主动创建
                    if (!recordDir.exists()) {
                        recordDir.mkdirs();
                    }

                    ResumableUploadRequest resumableUploadRequest = new ResumableUploadRequest(bucketName, object, uploadFilePath, recordDirectory);

                    // A cancelled thumbnail upload keeps its uploaded parts instead of deleting
                    // them.
                    resumableUploadRequest.setDeleteUploadOnCancelling(false);

                    // 原始类型的Map，用于在回调参数中携带UploadFileInfo对象
                    Map map = new HashMap<>();
                    map.put("uploadFileInfo", uploadFileInfo);

                    resumableUploadRequest.setCallbackParam(map);

                    // 可以设置上传过程中的回调进度，如果不需要，则置为null。
                    OSSProgressCallback<ResumableUploadRequest> progressCallback = new OSSProgressCallback<ResumableUploadRequest>() {
                        @Override
                        public void onProgress(ResumableUploadRequest request, long currentSize, long totalSize) {
                        }
                    };
                    resumableUploadRequest.setProgressCallback(progressCallback);

                    oss.asyncResumableUpload(resumableUploadRequest, new OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult>() {

                        @Override
                        public void onSuccess(ResumableUploadRequest request, ResumableUploadResult result) {
                            String location = result.getLocation();
                            //此处不以onProgress的传值来计算状态   因为当前thumb是拼接在视频文件中的，除非报错，不然到这一步的处理的皆为1
                            Map callbackParam = request.getCallbackParam();
                            UploadFileInfo uploadFileInfo = (UploadFileInfo) callbackParam.get("uploadFileInfo");

                            if (uploadFileInfo != null) {
                                //发送成功时才会告知服务端是缩略图，以此告诉服务端分类文件和缩略图关系，若缩略图不成功，服务端不做处理
                                location = URLDecoder.decode(location);                    //解码
                                HttpUtil.requestUploadFinish(uploadFileInfo, location, "1");
                            }
                        }

                        @Override
                        public void onFailure(ResumableUploadRequest request, ClientException clientException, ServiceException serviceException) {


                            // 请求异常
                            if (clientException != null) {
                                // 本地异常如网络异常等
                                clientException.printStackTrace();


                            }
                            if (serviceException != null) {
                                // 服务异常
                                serviceException.printStackTrace();
                            }
                        }
                    }).waitUntilFinished();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    //当前上传任务
    UploadFileInfo currentUploadFile(ResumableUploadRequest request, String tId) {
        // Finds the database row for an SDK callback. When the task id is null or empty it falls
        // back to this task's id, which is replaced by the fourth key segment when the key has
        // more than three. For example, "a/b/c/T9/x.mp4" gives "T9". It returns the first row
        // matching path, task id and UPLOAD_STATUS_ERROR, or null.
        String uploadFilePath = request.getUploadFilePath();
        if (tId == null || tId.equals("")) {
            String objectKey = request.getObjectKey();

            tId = uploadFileInfo.getTaskId();

            String[] split = objectKey.split("/");
            if (split.length > 3) {
                tId = split[3];
            }
        }
        List<UploadFileInfo> recordList = DatabaseUtil.getInstance().queryForFilePathAndTaskIdDataBase(uploadFilePath, tId, UploadStatus.UPLOAD_STATUS_ERROR);
        if (recordList.size() <= 0) {
            return null;
        }
        return recordList.get(0);
    }


    /**
     * Reused for every message and cleared first; it is touched only on the main thread.
     */
    List<UploadFileInfo> list = new ArrayList<>();
    /**
     * Runs on the main thread. The percent and modifyUploadFileInfo are read when the message is
     * handled, not when it was sent, so they reflect the latest callback.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            String percent = getUploadPercent();
            list.clear();
            switch (what) {
                case UploadStatus.UPLOAD_STATUS_COMPLETED:

                    // Success clears the cancel flag and stores index 100 together with the
                    // COMPLETED status set by onCallBack.
                    modifyUploadFileInfo.setCancelUploadState(0);
                    modifyDataBase(100);
                    mListener.onUploadSuccess(UploadTask.this, new File(getFileName()));
                    mListener.onUploading(UploadTask.this, percent);

                    list.add(modifyUploadFileInfo);
                    SendResultToJs.sendResult(list, "uploadedItemAction");

                    break;

                case UploadStatus.UPLOAD_STATUS_UPLOADING:

                    // getUploadPercent yields only whole-number digits, so the parse succeeds.
                    int percentInt = Integer.parseInt(percent);
                    modifyDataBase(percentInt);
                    mListener.onUploading(UploadTask.this, percent);

                    break;
                case UploadStatus.UPLOAD_STATUS_PAUSE:
                    mListener.onPause(UploadTask.this);
                    break;
                case UploadStatus.UPLOAD_STATUS_ERROR:

                    // An error sets the cancel flag to 1 and resets the stored index to 0.
                    modifyUploadFileInfo.setCancelUploadState(1);
                    modifyDataBase(0);
                    mListener.onError(UploadTask.this, errorCode, position);
                    mListener.onUploading(UploadTask.this, percent);

                    list.add(modifyUploadFileInfo);
                    SendResultToJs.sendResult(list, "uploadFailedItemAction");
                    break;

                case UploadStatus.UPLOAD_REPEAD:

                    // A duplicate also resets the index to 0, but leaves the cancel flag as it
                    // was.
                    modifyDataBase(0);
                    mListener.onError(UploadTask.this, errorCode, position);
                    mListener.onUploading(UploadTask.this, percent);

                    list.add(modifyUploadFileInfo);
                    SendResultToJs.sendResult(list, "uploadRepeadItemAction");
                    break;


            }
        }
    };


    //更新状态并通知主线程
    private void onCallBack(int status) {
        // uploadStatus is set before posting, because modifyDataBase in the handler writes this
        // field into the record.
        uploadStatus = status;
        mHandler.sendEmptyMessage(status);

        UploadManager.getInstance().updateUploadTask(this);
    }


    //进度计算
    private String getUploadPercent() {
        // Returns a whole percent. When current is at least total it returns "100", which includes
        // 0 of 0 before any progress arrives. Otherwise, for example, 51200 of 204800 gives 0.25
        // and "25", and 2 of 3 formats to "67".
        long currentSize, totalSize;
        currentSize = mCurrentSize;
        totalSize = mTotalSize;
        if (currentSize >= totalSize) {
            return "100";
        }
        double d = totalSize * 1.0;
        if (d > 0) {
            DecimalFormat df = new DecimalFormat("0");
            double f1 = currentSize * 1.0;
            double v = f1 / d;
            return df.format(v * 100);
        }
        // Reached only when the total is not above zero and is smaller than the current size.
        return "0";
    }

    //关闭流
    private void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setClient(OkHttpClient client) {
        mClient = client;
    }

    public Builder getBuilder() {
        return mBuilder;
    }

    public void setBuilder(Builder builder) {
        mBuilder = builder;
    }

    public String getFileName() {
        return fileName;
    }

    public void setUploadStatus(int status) {
        uploadStatus = status;
    }

    public int getUploadStatus() {
        return uploadStatus;
    }

    public void setmListener(UploadTaskListener listener) {
        this.mListener = listener;
    }


    /**
     * Collects the file name, record and listener for a new task; the record must be set, because
     * upload() reads its path and task id right away.
     */
    public static class Builder {
        private UploadTaskListener listener;
        private UploadFileInfo uploadFileInfo;
        private String fileName;

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public UploadFileInfo getUploadFileInfo() {
            return uploadFileInfo;
        }

        public Builder setUploadFileInfo(UploadFileInfo uploadFileInfo) {
            this.uploadFileInfo = uploadFileInfo;
            return this;
        }

        public Builder setListener(UploadTaskListener listener) {
            this.listener = listener;
            return this;
        }

        public UploadTask build() {
            return new UploadTask(this);
        }

    }

    //修改数据库
    void modifyDataBase(int index) {

        // Does nothing while no record has been found; otherwise it saves the current status, the
        // given index and blockId through DatabaseUtil.
        if (modifyUploadFileInfo != null) {
            modifyUploadFileInfo.setUploadState(uploadStatus);
            modifyUploadFileInfo.setIndex(index);
            modifyUploadFileInfo.setBlockId(blockId);

            util.updateForUploadFileInfoDataBase(modifyUploadFileInfo);
        }
    }


    /**
     * The tip is sent only while this is 0; the first call sets it to 1, and later calls skip it
     * until it is set back to 0.
     */
    public static int firstUploadToast = 0;

    void uploadShowTips() {
        if (firstUploadToast == 0) {
            firstUploadToast = 1;

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("isUpload", false);
                // Tells the JS side that uploading is off, under the onlyWifiTipsAction event
                // name.
                EventHupPlugin.sendResult(jsonObject, onlyWifiTipsAction);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }


    public static String onlyWifiTipsAction = "onlyWifiTipsAction";

}
