/*
 * Builds and holds one speech synthesizer for the app, configured for mixed online and offline
 * synthesis. The constructor saves the context and handler, then calls initialTts at once.
 * initialTts asks getParams for the voice settings and, when they can be loaded, the offline model
 * file paths. It wraps those with the credentials, mode and a handler-backed listener in an
 * InitConfig and creates a non-blocking synthesizer from it. speak then hands text to that
 * synthesizer, so it relies on the constructor having finished.
 */
package com.collection.audio.client.offline.synthesis;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.TtsMode;
import com.collection.audio.client.offline.synthesis.control.InitConfig;
import com.collection.audio.client.offline.synthesis.control.MySyntherizer;
import com.collection.audio.client.offline.synthesis.control.NonBlockSyntherizer;
import com.collection.audio.client.offline.synthesis.listener.UiMessageListener;
import com.collection.audio.client.offline.synthesis.util.OfflineResource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SynthesisConfig {
    protected String appId = "YOUR_APP_ID";
    protected String appKey = "YOUR_APP_KEY";
    protected String secretKey = "YOUR_SECRET_KEY";

    // 设置TtsMode.MIX, 离在线融合，在线优先； TtsMode.ONLINE 纯在线； 没有纯离线
    protected TtsMode ttsMode = TtsMode.MIX;
    /**
     * Read only by getParams during construction, so changing it later does not affect the
     * synthesizer that was already built.
     */
    public String offlineVoice = "X";

    public MySyntherizer synthesizer;
    private Context mContext;
    private Handler mainHandler;

    /**
     * The handler must be stored before initialTts runs, because the listener built there takes
     * mainHandler and would otherwise get null.
     */
    public SynthesisConfig(Context context,Handler handler) {
        mContext = context;
        this.mainHandler = handler;
        initialTts(context);

    }

    /**
     * Voice, volume, speed, pitch and mix mode are always set; the two offline model paths are
     * added only when the offline resource loads.
     */
    public Map<String, String> getParams(Context context) {
        Map<String, String> params = new HashMap<String, String>();
        // 以下参数均为选填
        // 设置在线发声音人： 0 普通女声（默认） 1 普通男声 2 特别男声 3 情感男声<度逍遥> 4 情感儿童声<度丫丫>
        params.put(SpeechSynthesizer.PARAM_SPEAKER, "0");
        // 设置合成的音量，0-9 ，默认 5
        params.put(SpeechSynthesizer.PARAM_VOLUME, "9");
        // 设置合成的语速，0-9 ，默认 5
        params.put(SpeechSynthesizer.PARAM_SPEED, "5");
        // 设置合成的语调，0-9 ，默认 5
        params.put(SpeechSynthesizer.PARAM_PITCH, "5");

        // 该参数设置为TtsMode.MIX生效。即纯在线模式不生效。混合模式下如果使用了离线合成引擎（本SDK使用了离线合成引擎），呵这个参数才有底层默认MIX_MODE_DEFAULT
        // MIX_MODE_DEFAULT 默认 ，wifi状态下使用在线，非wifi离线。在线状态下，请求超时6s自动转离线
        //MIX_MODE_HIGH_SPEED_SYNTHESIZE_WIFI wifi状态下使用在线，非wifi离线。在线状态下， 请求超时1.2s自动转离线
        //MIX_MODE_HIGH_SPEED_NETWORK ， 3G 4G wifi状态下使用在线，其它状态离线。在线状态下，请求超时1.2s自动转离线
        //MIX_MODE_HIGH_SPEED_SYNTHESIZE, 2G 3G 4G wifi状态下使用在线，其它状态离线。在线状态下，请求超时1.2s自动转离线
        params.put(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_DEFAULT);
        // 离线资源文件
        OfflineResource offlineResource = createOfflineResource(context,offlineVoice);
        // The offline resource could not be loaded, so the map holds only the voice settings and
        // no model file paths.
        if (offlineResource == null) {
            return params;
        }
        // A failure here is only logged, so the speech model path below is still added even when
        // the text model path is missing.
        try {
            params.put(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE, offlineResource.getTextFilename());
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE, offlineResource.getModelFilename());
        return params;
    }


    /**
     * Returns null instead of throwing when loading fails, so callers must check for null.
     */
    protected static OfflineResource createOfflineResource(Context context, String voiceType) {
        OfflineResource offlineResource = null;
        try {
            offlineResource = new OfflineResource(context, voiceType);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return offlineResource;
    }

    /**
     * 初始化引擎，需要的参数均在InitConfig类里
     */
    protected void initialTts(Context context) {
        LoggerProxy.printable(true); // 日志打印在logcat中
        // Sends synthesizer events to mainHandler as UI messages.
        UiMessageListener listener = new UiMessageListener(mainHandler);
        // 1. 此处需要将setParams的参数key-value映射到Map中
        Map<String, String> params = getParams(context);
        // appId appKey secretKey 网站上您申请的应用获取。注意使用离线合成功能的话，需要应用中填写您app的包名。包名在build.gradle中获取。
        InitConfig initConfig = new InitConfig(appId, appKey, secretKey, ttsMode, params, listener);

        // 4. 创建非阻塞型实现finish
        if (synthesizer == null) {
            // Because of the null check, later calls keep the first synthesizer and ignore the new
            // config.
            synthesizer = new NonBlockSyntherizer(context, initConfig, mainHandler); // 此处可以改为 实现了UiMessageListener的自己的类
        }
    }

    private void checkResult(int result, String method) {
    }


    /**
     * Null or empty text is replaced with a fixed default sentence, so the synthesizer never
     * receives empty input.
     */
    public void speak(String text) {
        if (TextUtils.isEmpty(text)) text = "百度语音，面向广大开发者永久免费开放语音合成技术。";
        // 需要合成的文本text的长度不能超过1024个GBK字节。
        int result = synthesizer.speak(text);
        checkResult(result, "speak");
    }
}
