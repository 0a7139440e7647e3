/*
 * Gathers the server endpoints and local file paths used across the app, plus the sampling rate
 * from the recording task configuration. Each constant is fixed when the class is first loaded, so
 * a system property set after that changes nothing.
 */
package com.collection.audio.client;

import com.collection.audio.client.record.AudioConfig;
import com.collection.audio.client.utils.SDCardUtils;

/**
 * 服务器地址与本地存储路径。服务器地址可由同名系统属性改写，默认为线上地址
 */
public class UrlConfig {

    /**
     * 众包服务接口根地址
     */
    public static final String baseUrl = System.getProperty("crowd.url", "https://crowd.example:33105/");

    /**
     * OSS 临时凭证地址
     */
    public static final String ossTokenUrl = baseUrl + "taskWorkerMng/getOssSecurityToken";

    /**
     * OSS 地址
     */
    public static final String ossEndpoint = System.getProperty("oss.endpoint", "https://oss-cn-beijing.aliyuncs.com");

    /**
     * 离线服务根地址
     */
    public static final String offlineBaseUrl = System.getProperty("offline.url", "http://offline-server.example/");

    /**
     * 版本更新文件地址
     */
    public static final String updateApkAddress = System.getProperty("update.url", "https://app-updates.example/crowd/app/Updata/RecorderVersion.xml");

    /**
     * Built by plain concatenation of SDCardUtils.getSDCardPath() and "dataPlus"; the mobile
     * directory and the error and log files below are all derived from it.
     */
    public static final String FILE_DATA_ROOT_PATH = SDCardUtils.getSDCardPath() + "dataPlus";

    public static final String FILE_DATA_MOBILE_ROOT_PATH = FILE_DATA_ROOT_PATH + "/mobile/";

    public static final String ASSETS_ERROR_PATH_NAME = FILE_DATA_ROOT_PATH + "/error.txt";

    public static final String ASSETS_LOG_PATH_NAME = FILE_DATA_ROOT_PATH + "/log.txt";

    /**
     * 录音配置中的采样率，未配置时为16000
     */
    public static int getSampleRateInHz() {
        AudioConfig config = AudioConfig.readTaskConfig();
        if (config == null || config.getSamplingRate() == null || config.getSamplingRate().isEmpty()) {
            return 16000;
        }
        // The rate must be plain digits: a value such as "16000HZ" makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(config.getSamplingRate());
    }
}
