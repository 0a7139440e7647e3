/*
 * Holds the endpoint addresses for the offline client. Most are built by prefixing
 * UrlConfig.offlineBaseUrl, while the "api/" paths carry no host.
 */
package com.collection.audio.client.offline;

import com.collection.audio.client.UrlConfig;

public class OfflineUrlConfig {

    /**
     * Returns a fixed root address; the constants below take their root from UrlConfig instead.
     */
    public static  String initDomainName() {
       return "http://offline-server.example/";
    }

    /**
     * Ends in "&" so callers append further key=value query parameters directly.
     */
    public static final String getCorpusUrl = UrlConfig.offlineBaseUrl + "audiorecord/getmetadata?appKey=YOUR_APP_KEY&";
    public static final String getConfigUrl = UrlConfig.offlineBaseUrl + "audiorecord/getconfig?appKey=YOUR_APP_KEY&";
    public static final String getIdentityUrl = UrlConfig.offlineBaseUrl + "audiorecord/ValidateIdentification";
    public static final String getTaskStateUrl = UrlConfig.offlineBaseUrl + "microservices/checkTaskStatus.ashx?appKey=YOUR_APP_KEY&";
    public static final String getAudioResultUrl = UrlConfig.offlineBaseUrl + "microservices/audioRecord.ashx?appKey=YOUR_APP_KEY&";
    public static final String getTaskListUrl = UrlConfig.offlineBaseUrl + "audiorecord/task/list?appKey=YOUR_APP_KEY&";
    /**
     * These relative paths have no host and must be joined to a base by the code that uses them.
     */
    public static final String getUploadFileUrl = "api/Data/upload"; //上传文件
    public static final String loginUrl = "api/Account/SignIn"; //登录URL
    public static final String registerUrl = "api/Account/Register"; //注册URL
    public static final String getSeriesNumberUrl = "api/Task/get_seriesNumber"; //获取任务包
    public static final String updateApkAddress = UrlConfig.updateApkAddress;// 自动更新地址

}
