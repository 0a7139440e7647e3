/*
 * Prepares an offline recording task and answers the page's task queries. download parses the ids
 * and derives storage paths under UiConfig.FILE_DATA_ROOT_PATH. On a background thread it then
 * fetches the corpus zip followed by the config zip, and both that thread and the DownLoadListener
 * callbacks post codes to myMessageHandler, which sends the replies. checkAccountAction chains an
 * identity request (message 11) into a task status request (message 13). entryTask and a
 * successful download store ids and task settings in SharedPreferences slot 0, and the
 * config-reading actions locate their files through those stored ids.
 */
package com.collection.audio.client.offline;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.collection.audio.client.MyApplication;
import com.collection.audio.client.offline.data.TaskData;
import com.collection.audio.client.offline.download.DownLoadListener;
import com.collection.audio.client.offline.download.DownloadCorpus;
import com.collection.audio.client.offline.synthesis.SynthesisConfig;
import com.collection.audio.client.offline.task.GetTaskStatus;
import com.collection.audio.client.offline.task.IdentityTask;
import com.collection.audio.client.offline.utils.Environment;
import com.collection.audio.client.offline.utils.FileUtils;
import com.collection.audio.client.offline.utils.SharedPreferencesUtils;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineTaskPlugin extends CordovaPlugin implements DownLoadListener {
	/**
	 * Trimmed ids from the page; message 11 reuses them for the status check, so they must still
	 * hold the checkAccountAction values when the identity reply arrives.
	 */
	private String taskid;
	private String groupIdStr;
	private String startGroupId;
	private String info;
	private String downloadUrl = "";
	private String url = "";
	private String filePath = "";
	private String configFilePath = "";
	private String taskInfoPath = "";
	/**
	 * Last download progress in percent, 0 to 100, set by onProgress.
	 */
	private int download_scale;
	/**
	 * What codes posted by updataProgress: 1 once progress reaches 100, 2 while below.
	 */
	private int THREADING_NOTIFIER = 2;
	private int STOP_NOTIFIER = 1;


	private String downloadConfigAction = "DownloadConfigAction";
	private String entryTaskAction = "EntryTaskAction";
	private String speechSynthesisAction = "SpeechSynthesisAction";
	private String getFromJsonAction = "getFromJsonAction";
	private String getConfigParamAction = "getConfigParamAction";
	private String checkAccountAction = "checkAccountAction";
	private String getRecordTypeAction = "getRecordTypeAction";
	public static int getLongOrShort(){
		return FileUtils.getLongOrShort(MyApplication.getContext());
	}

	/**
	 * Pending reply for DownloadConfigAction and checkAccountAction; the other actions answer
	 * their own callback at once.
	 */
	CallbackContext mCallbackContext;

	SynthesisConfig synthesisConfig;

    @Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Synthesis setup runs before every action and catches Error as well as Exception. A
		// failed construction leaves synthesisConfig null, so speech is skipped and creation is
		// tried again on the next call.
		try {
			if (synthesisConfig == null) {
				synthesisConfig = new SynthesisConfig(MyApplication.getContext(), new Handler());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		if (downloadConfigAction.equals(action)) {
			mCallbackContext = callbackContext;
			String dataString = args.getString(0);
			download(dataString);
			return true;
		} else if (entryTaskAction.equals(action)) {
			String dataString = args.getString(0);
			entryTask(dataString);
			// Answers at once, while the settings copy started by entryTask continues on its own
			// thread.
			callbackContext.success("");
			return true;
		} else if (speechSynthesisAction.equals(action)) {
			String text = args.getString(0);
			if (synthesisConfig != null) {
				synthesisConfig.speak(text);
			}
			callbackContext.success("");
			return true;
		} else if (getConfigParamAction.equals(action)) {
			String configParam = getConfigParam();
			// An empty result is answered with an empty string; text that is not a JSON object
			// makes the constructor throw JSONException out of execute.
			if (TextUtils.isEmpty(configParam)) {
				callbackContext.success("");
			} else {
				callbackContext.success(new JSONObject(configParam));
			}
			return true;
		} else if (getFromJsonAction.equals(action)) {
			String fromJson = getFormJson();
			if (TextUtils.isEmpty(fromJson)) {
				callbackContext.success("");
			} else {
				callbackContext.success(new JSONArray(fromJson));
			}
			return true;
		} else if (checkAccountAction.equals(action)) {
			mCallbackContext = callbackContext;
			String dataString = args.getString(0);
			entryTask(dataString);
			// Uses the ids just stored by entryTask; the reply comes later, from message 11 or 13.
			sendIdentityMessage(taskid, startGroupId);
			return true;
		} else if (getRecordTypeAction.equals(action)) {
			callbackContext.success(getLongOrShort());
			return true;
		}
		return false;
	}

	/**
	 * Stores in slot 0 the numeric task id (0 if it is not a number), the raw groupId and "T" plus
	 * the formatted id, then starts copyDataFile for that task. Unlike download, the group is
	 * stored without the "G" prefix.
	 */
	public void entryTask(String dataString) {
    	try {
			JSONObject dataObject = new JSONObject(dataString);
			taskid = dataObject.getString("taskId");
			startGroupId = dataObject.getString("groupId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
        int taskId = 0;
        try {
			taskid = taskid.trim();
			startGroupId = startGroupId.trim();
			taskId = Integer.parseInt(taskid);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		SharedPreferencesUtils.setTaskId(MyApplication.mContext, 0, taskId);
		SharedPreferencesUtils.setGroupId(MyApplication.mContext, 0, startGroupId);

		String uniqueTaskId = UiConfig.getFormatString(taskId);
        String taskidStr = "T" + uniqueTaskId;
		SharedPreferencesUtils.setTaskIdStr(MyApplication.mContext, 0, taskidStr);
        copyDataFile();
    }

	/**
	 * The query holds the app key, source 1, the device id from Environment, the task id and the
	 * group; myMessageHandler expects the result back as message 11 with a JSONObject in obj.
	 */
	private void sendIdentityMessage(String taskid, String groupId) {
		String uniqueId = Environment.getInstance().getUniqueIdToFile(MyApplication.getContext());
		String idParam = "appKey=YOUR_APP_KEY" + "&source=1" + "&value=" + uniqueId + "&taskId=" + taskid + "&group=" + groupId;
		new IdentityTask(myMessageHandler, 11, idParam);
	}

	/**
	 * 获取任务状态
	 */
	private void checkTaskStatus(String taskid, String groupId) {
		// The handler expects this result as message 13.
		String Params = "taskId=" + taskid
				+ "&group=" + groupId;
		new GetTaskStatus(myMessageHandler, 13, Params);
	}

	/**
	 * Answers 0 only when both downloads run and task.info then exists under the task's config
	 * folder. It answers 1 on bad JSON, a path outside the data root, or a missing file, and
	 * onError may post its own codes during either download.
	 */
	public void download(String dataString){
		/**
		 * 获取通过页面传递进来的taskId
		 */
		try {
			JSONObject dataObject = new JSONObject(dataString);
			taskid = dataObject.getString("taskId");
			startGroupId = dataObject.getString("groupId");
		} catch (JSONException e) {
			e.printStackTrace();
			Message.obtain(myMessageHandler, 3).sendToTarget();
			return;
		}

		// If taskId parses but groupId does not, taskId keeps its value and groupId falls back to
		// 0; if taskId fails, both stay 0.
		int taskId = 0;
		int groupId;
		try {
		    taskid = taskid.trim();
			startGroupId = startGroupId.trim();
			taskId = Integer.parseInt(taskid);
			groupId = Integer.parseInt(startGroupId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            groupId = 0;
        }
		SharedPreferencesUtils.setTaskId(MyApplication.mContext, 0, taskId);

		String uniqueTaskId = UiConfig.getFormatString(taskId);
		String taskidStr = "T" + uniqueTaskId;
		SharedPreferencesUtils.setTaskIdStr(MyApplication.mContext, 0, taskidStr);

	 /* 获取对应的taskId文件夹的路径 */
		String taskPath = UiConfig.FILE_DATA_ROOT_PATH;

		/**
		 * 获取corpus和配置文件下载的路径
		 */
		filePath = taskPath+taskidStr +"/gcp/" + taskid+"_"+startGroupId+".zip";		//corpus保存路径
		configFilePath = taskPath + taskidStr + "/config/" + taskid + ".zip";	//config保存路径
		taskInfoPath = taskPath + taskidStr + "/config/task.info";

		// The raw strings go into both zip paths, so values with ".." segments that climb above
		// the root are refused with reply 1 before the group is stored or anything is downloaded.
		if (!isInsideFolder(taskPath, filePath) || !isInsideFolder(taskPath, configFilePath)) {
			Message.obtain(myMessageHandler, 3).sendToTarget();
			return;
		}

		// Here the group is stored as "G" plus UiConfig's format of the number, and a non-numeric
		// groupId is stored as the format of 0.
		groupIdStr = "G" + UiConfig.getFormatString(groupId);
		SharedPreferencesUtils.setGroupId(MyApplication.mContext, 0, groupIdStr);
		info = UiConfig.FILE_DATA_ROOT_PATH + taskidStr +"/"+ groupIdStr + "/info.txt";

		/**
		 * 获取对应连接
		 */
		url 		= OfflineUrlConfig.getCorpusUrl +"source=1&projectId="+taskid+"&startCodeNo="
					+ startGroupId + "&endCodeNo=" +  startGroupId;

		downloadUrl = OfflineUrlConfig.getConfigUrl+"projectId="+taskid;
        // syncDownloadWhole is called from a new thread, and the config is fetched only if the
        // corpus zip exists afterwards; a 500 ms pause comes before each file check.
        new Thread(new Runnable() {
            @Override
            public void run() {
                /**
                 * 下载Corpus
                 */
                DownloadCorpus.syncDownloadWhole(url, filePath, OfflineTaskPlugin.this);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if(new File(filePath).exists()){
                    /**
                     * 如果Corpus下载成功，则下载配置文件
                     */
                    DownloadCorpus.syncDownloadWhole(downloadUrl, configFilePath, OfflineTaskPlugin.this);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Success is judged by task.info, not by the config zip; message 6 replies 0
                    // and then starts copyDataFile.
                    if(new File(taskInfoPath).exists()){
                        Message.obtain(myMessageHandler, 6).sendToTarget();
                    }else{
                        Message.obtain(myMessageHandler, 3).sendToTarget();
                    }
                }else {
                    Message.obtain(myMessageHandler, 3).sendToTarget();
                }
            }
        }).start();
    }

	/**
	 * Both paths are made canonical, which removes "." and ".." and follows links, and path must
	 * then start with base plus a separator. For example, base /data/root accepts
	 * /data/root/T1/a.zip but not /data/root2/a.zip or /data/root itself. Any IOException counts
	 * as outside.
	 */
	private static boolean isInsideFolder(String base, String path) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

    /**
     * Runs after every entryTask and every successful download. On a new thread it loads the
     * stored task's settings and copies them into slot 0, writing nothing if FileUtils returns
     * null.
     */
    private void copyDataFile() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				TaskData taskData = FileUtils.getTaskInfo(MyApplication.getContext());
				if(taskData!=null){
					String vParam = taskData.getVoiceParam();
					SharedPreferencesUtils.setTaskVoiceParam(MyApplication.getContext(), 0, vParam);
					// Scaled by 1000 and truncated, so 1.5 becomes 1500 and 0.0004 becomes 0.
					double floatTimeData = taskData.getVoice_min_mute() * 1000.0;
					int intervalTimeData = (int) floatTimeData;
					SharedPreferencesUtils.setIntervalTimeDateDate(MyApplication.getContext(), 0, intervalTimeData);
					String encode = taskData.getEncode();
					SharedPreferencesUtils.setTaskEncode(MyApplication.getContext(), 0, encode);
					String uploadUrl = taskData.getUploadUrl();
					SharedPreferencesUtils.setTaskUploadUrl(MyApplication.getContext(), 0, uploadUrl);
					int uploadPercent = taskData.getUploadPercent();
					SharedPreferencesUtils.setTaskUploadPercent(MyApplication.getContext(), 0, uploadPercent);
					int soundMeter = taskData.getSoundMeter();
					SharedPreferencesUtils.setSoundMeter(MyApplication.getContext(), 0, soundMeter);
					String samplingRate = taskData.getSamplingRate();
					SharedPreferencesUtils.setSamplingRate(MyApplication.getContext(), 0, samplingRate);
				}
			}
		}).start();
	}

    /**
     * Created at field initialisation, so it runs on the looper of the thread that constructs the
     * plugin, and every reply from a worker thread passes through it. Codes 3, 7, 8, 9, 10 and 6
     * answer 1, -1, 5010003, 5010004, 5010005 and 0.
     */
    Handler myMessageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
                case 3:
	            	mCallbackContext.success(1);
	            	break;
				case 7:
					mCallbackContext.success(-1);
					break;
				case 8:
					mCallbackContext.success(5010003);
					break;
				case 9:
					mCallbackContext.success(5010004);
					break;
				case 10:
					mCallbackContext.success(5010005);
					break;
				case 6:
					mCallbackContext.success(0);
					//下载成功之后，读取配置信息
					copyDataFile();
					break;
                case 11:
                	try {
						JSONObject jsonObject = (JSONObject) msg.obj;
						// A false Success answers the server's status, or -1 when that is absent.
						// A missing Success key or an obj that is not a JSONObject is caught and
						// answered -1.
						boolean Success = jsonObject.getBoolean("Success");
						if (Success) {
                            checkTaskStatus(taskid, startGroupId);
						} else {
							int status = -1;
							if (jsonObject.has("status")){
								status = jsonObject.getInt("status");
							}
							mCallbackContext.success(status);
						}
					} catch (Exception e) {
                		mCallbackContext.success(-1);
						e.printStackTrace();
					}
					break;
                case 13:
                	try {
						JSONObject jsonObject = (JSONObject) msg.obj;
						boolean Success = jsonObject.getBoolean("Success");
						// Error is read before Success is checked, so a reply without it is
						// answered -1 even when Success is true.
						String Error = jsonObject.getString("Error");

						if (Success) {
							if (jsonObject.has("mode")) {
								int mode = jsonObject.getInt("mode"); //录音模式
								// Mode 0 answers 0 and any other mode answers 2.
								if (mode == 0) {
									mCallbackContext.success(0);
								} else {
									mCallbackContext.success(2);
								}
							}
						} else {
							mCallbackContext.success(-1);
						}
					} catch (Exception e) {
                		mCallbackContext.success(-1);
						e.printStackTrace();
					}
                    break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onProgress(long downloadByteSize, long totalByteSize) {
		// A zero total or zero bytes so far counts as 100. Otherwise the long product is formed
		// before dividing, so 512 of 2048 bytes gives 51200 / 2048 = 25.
		if (totalByteSize == 0 || downloadByteSize == 0) {
			download_scale = 100;
		} else {
			download_scale = (int) ((100 * downloadByteSize) / totalByteSize);
		}
		updataProgress();
	}

	public void updataProgress() {
		Message msg;
		try {
			if (download_scale >= 100) {
				msg = Message.obtain(myMessageHandler, STOP_NOTIFIER);
			} else {
				msg = Message.obtain(myMessageHandler, THREADING_NOTIFIER);
			}
			msg.sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onError(int errorNum) {
		// Listener error 1 maps to code 3 (reply 1), 5010003 to 5010005 map to codes 8 to 10
		// (replied unchanged), and -1 maps to code 7 (reply -1); any other number posts nothing.
		if (errorNum == 1) {
			Message.obtain(myMessageHandler, 3).sendToTarget();
		} else if (errorNum == 5010003) {
			Message.obtain(myMessageHandler, 8).sendToTarget();
		} else if (errorNum == 5010004) {
			Message.obtain(myMessageHandler, 9).sendToTarget();
		} else if (errorNum == 5010005) {
			Message.obtain(myMessageHandler, 10).sendToTarget();
		} else if (errorNum == -1) {
			Message.obtain(myMessageHandler, 7).sendToTarget();
		}
	}

    public String getConfigPath(){
		// Uses the task id string last stored in slot 0, so config reads follow whichever of
		// download or entryTask ran last.
		String idstr = SharedPreferencesUtils.getTaskIdStr(MyApplication.getContext(), 0);
		return UiConfig.FILE_DATA_ROOT_PATH + idstr + "/config/";
	}

	String getConfigParam(){
		// Returns task.info's text as FileUtils reads it, and execute treats an empty result as no
		// config.
		String config_path_file = getConfigPath() + "task.info";
		return FileUtils.readFileToString(new File(config_path_file));
	}

	String getFormJson(){
		String config_path_file = getConfigPath() + "form.json";
		return FileUtils.readFileToString(new File(config_path_file));
	}
}
