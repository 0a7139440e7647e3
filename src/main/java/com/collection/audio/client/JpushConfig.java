package com.collection.audio.client;

import cn.jpush.android.api.JPushInterface;

/**
 * 极光推送设置
 */
public class JpushConfig {
    private static final int ALIAS_SEQUENCE = 1;

    /**
     * The user id becomes the device's push alias.
     */
    public static void setAlias(String alias) {
        JPushInterface.setAlias(MyApplication.getContext(), ALIAS_SEQUENCE, alias);
    }
}
