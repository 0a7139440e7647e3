package com.collection.audio.client.model;

/**
 * 用户资料
 */
public class UserInfo {
}
