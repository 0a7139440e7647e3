/*
 * Reads and writes the app's settings in the "setData" preference file, mostly as getter and
 * setter pairs. A decibel value is kept apart in a separate "soundMeter" file. Every key ends in a
 * colon, each setter commits at once, and the mode argument is passed straight to
 * getSharedPreferences on every call. Only the password is transformed: setPassword seals it with
 * Driver's cipher before storing, and getPassword opens it again. Getters return fixed defaults
 * when a key is absent, and clearInfoData resets the login fields while leaving the group, task
 * and recording settings in place.
 */
package com.collection.audio.client.offline.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.zalletia.utils.Driver;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;

public class SharedPreferencesUtils {

 private static final String TAG = "SharedPreferencesUtils";

 public static String getHtml5Content(Context context, int mode) {
  SharedPreferences sharedPreferences = context.getSharedPreferences("setData", mode);
  // Each key includes its trailing colon, so reading or writing "html5Content" without it would
  // address a different entry.
  String string = sharedPreferences.getString("html5Content:", "");
  // The stored content is written to the debug log on every read.
  Log.d(TAG, "getHtml5Content -->  html5Content = " + string);
  return string;
 }

 public static void setHtml5Content(Context context, int mode, String html5Content) {
  SharedPreferences sharedPreferences = context.getSharedPreferences("setData", mode);
  SharedPreferences.Editor editor = sharedPreferences.edit();
  editor.putString("html5Content:", html5Content);
  // commit writes synchronously before returning; its success flag is not checked.
  editor.commit();
 }


 public static String getEmail(Context context, int mode) {
  SharedPreferences sharedPreferences = context.getSharedPreferences("setData", mode);
  return sharedPreferences.getString("email:", "");
 }

 public static void setEmail(Context context, int mode, String email) {
  SharedPreferences sharedPreferences = context.getSharedPreferences("setData", mode);
  SharedPreferences.Editor editor = sharedPreferences.edit();
  editor.putString("email:", email);
  editor.commit();
 }

 public static String getPassword(Context context, int mode) {
  SharedPreferences sharedPreferences = context.getSharedPreferences("setData", mode);
  // open accepts both sealed values and plain text stored earlier, so callers always get readable
  // text back.
  return open(sharedPreferences.getString("password:", ""));
 }

 public static void setPassword(Context context, int mode, String password) {
  SharedPreferences sharedPreferences = context.getSharedPreferences("setData", mode);
  SharedPreferences.Editor editor = sharedPreferences.edit();
  // The value stored is the Base64 of IV plus ciphertext, never the password text itself.
  editor.putString("password:", seal(password));
  editor.commit();
 }

 /**
  * The password is kept as recordings are: AES/CBC under the app's key (Driver), the IV first,
  * in Base64.
  */
 private static String seal(String password) {
  try {
   // A fresh random 16-byte IV per call means saving the same password twice gives different
   // stored strings.
   byte[] iv = new byte[16];
   new SecureRandom().nextBytes(iv);
   byte[] sealed = Driver.cipher(Cipher.ENCRYPT_MODE, iv).doFinal(password.getBytes("UTF-8"));
   // The IV is placed before the ciphertext so open can take the first 16 bytes back as the IV.
   return Base64.encodeToString(FileUtils.byteMerger(iv, sealed), Base64.NO_WRAP);
  } catch (Exception e) {
   // On any failure an empty string is stored instead of the password.
   return "";
  }
 }

 /**
  * A value that does not open, such as "" or one saved before sealing, is returned as it is.
  */
 private static String open(String stored) {
  try {
   byte[] data = Base64.decode(stored, Base64.NO_WRAP);
   // Splits the decoded bytes into a 16-byte IV and the rest as ciphertext; input shorter than 16
   // bytes makes the length negative and throws, which falls through to the catch.
   return new String(Driver.cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, 16)).doFinal(data, 16, data.length - 16), "UTF-8");
  } catch (Exception e) {
   // Any decode or decryption failure hands back the raw stored string unchanged.
   return stored;
  }
 }

 /**
  * 获取登录保存账号密码状态
  */
 public static boolean getRememberAccount(Context context, int mode) {
  SharedPreferences sharedPreferences = context.getSharedPreferences("setData", mode);
  // Defaults to true, so the account is remembered until a caller turns it off.
  return sharedPreferences.getBoolean("isRememberAccount:", true);
 }

 public static void setRememberAccount(Context context, int mode, boolean rememberAccount) {
  SharedPreferences sharedPreferences = context.getSharedPreferences("setData", mode);
  SharedPreferences.Editor editor = sharedPreferences.edit();
  editor.putBoolean("isRememberAccount:", rememberAccount);
  editor.commit();
 }

 public static String getGroupId(Context context, int mode) {
  SharedPreferences sharedPreferences = context.getSharedPreferences("setData", mode);
  // The group id is written to the debug log on every read.
  String string = sharedPreferences.getString("groupId:", "");
  Log.d(TAG, "getGroupId -->  groupId = " + string);
  return string;
 }

 public static void setGroupId(Context context, int mode, String groupId) {
  SharedPreferences sharedPreferences = context.getSharedPreferences("setData", mode);
  SharedPreferences.Editor editor = sharedPreferences.edit();
  editor.putString("groupId:", groupId);
  editor.commit();
 }

 public static void setFormalGroupId(Context context, int mode, String formalGroupId) {
  SharedPreferences sharedPreferences = context.getSharedPreferences("setData", mode);
  SharedPreferences.Editor editor = sharedPreferences.edit();
  editor.putString("formalGroupId:", formalGroupId);
  editor.commit();
 }

 public static String getTaskIdStr(Context context, int mode) {
  SharedPreferences sharedPreferences = context.getSharedPreferences("setData", mode);
  return sharedPreferences.getString("taskIdStr:", "");
 }

 public static void setTaskIdStr(Context context, int mode, String taskIdStr) {
  SharedPreferences sharedPreferences = context.getSharedPreferences("setData", mode);
  SharedPreferences.Editor editor = sharedPreferences.edit();
  editor.putString("taskIdStr:", taskIdStr);
  editor.commit();
 }

 public static int getTaskId(Context context, int mode) {
  SharedPreferences sharedPreferences = context.getSharedPreferences("setData", mode);
  // Returns 0 when no task id has been saved.
  return sharedPreferences.getInt("taskId:", 0);
 }

 public static int getTaskintervalTimeDate(Context context, int mode) {
  SharedPreferences sharedPreferences = context.getSharedPreferences("setData", mode);
  // Reads the key written by setIntervalTimeDateDate, defaulting to 0.
  return sharedPreferences.getInt("intervalTimeDate:", 0);
 }

 public static void setTaskId(Context context, int mode, int taskId) {
  SharedPreferences sharedPreferences = context.getSharedPreferences("setData", mode);
  SharedPreferences.Editor editor = sharedPreferences.edit();
  editor.putInt("taskId:", taskId);
  editor.commit();
 }

 public static String getTaskUploadUrl(Context context, int mode) {
  SharedPreferences sharedPreferences = context.getSharedPreferences("setData", mode);
  return sharedPreferences.getString("uploadUrl:", "");
 }

 public static void setTaskUploadUrl(Context context, int mode, String uploadUrl) {
  SharedPreferences sharedPreferences = context.getSharedPreferences("setData", mode);
  SharedPreferences.Editor editor = sharedPreferences.edit();
  editor.putString("uploadUrl:", uploadUrl);
  editor.commit();
 }

 public static int getTaskUploadPercent(Context context, int mode) {
  SharedPreferences sharedPreferences = context.getSharedPreferences("setData", mode);
  // Defaults to 50 when no percent has been saved.
  return sharedPreferences.getInt("uploadPercent:", 50);
 }

 public static void setTaskUploadPercent(Context context, int mode, int uploadPercent) {
  SharedPreferences sharedPreferences = context.getSharedPreferences("setData", mode);
  SharedPreferences.Editor editor = sharedPreferences.edit();
  editor.putInt("uploadPercent:", uploadPercent);
  editor.commit();
 }

 public static String getSamplingRate(Context context, int mode) {
  SharedPreferences sharedPreferences = context.getSharedPreferences("setData", mode);
  // The default is the string "16000HZ", not a number, so callers must parse it.
  return sharedPreferences.getString("samplingRate:", "16000HZ");
 }

 public static void setSamplingRate(Context context, int mode, String samplingRate) {
  SharedPreferences sharedPreferences = context.getSharedPreferences("setData", mode);
  SharedPreferences.Editor editor = sharedPreferences.edit();
  editor.putString("samplingRate:", samplingRate);
  editor.commit();
 }


 public static void setTaskEncode(Context context, int mode, String encode) {
  SharedPreferences sharedPreferences = context.getSharedPreferences("setData", mode);
  SharedPreferences.Editor editor = sharedPreferences.edit();
  editor.putString("taskEncode:", encode);
  editor.commit();
 }

 public static String getTaskEncode(Context context, int mode) {
  SharedPreferences sharedPreferences = context.getSharedPreferences("setData", mode);
  return sharedPreferences.getString("taskEncode:", "");
 }

 public static boolean isOpusEncode(Context context, int mode) {
  // Exact, case-sensitive match; the empty default gives false.
  return "opus".equals(getTaskEncode(context, mode));
 }

 public static void setTaskVoiceParam(Context context, int mode, String voiceParam) {
  SharedPreferences sharedPreferences = context.getSharedPreferences("setData", mode);
  SharedPreferences.Editor editor = sharedPreferences.edit();
  editor.putString("voiceParam:", voiceParam);
  editor.commit();
 }

 public static String getTaskVoiceParam(Context context, int mode) {
  SharedPreferences sharedPreferences = context.getSharedPreferences("setData", mode);
  return sharedPreferences.getString("voiceParam:", "default");
 }

 public static boolean isVoiceRecognition(Context context, int mode) {
  // True only for the exact value "voiceRecognition"; the default "default" gives false.
  return "voiceRecognition".equals(getTaskVoiceParam(context, mode));
 }


 public static void setAutomaticSound(Context context, int mode, String voiceParam) {
  SharedPreferences sharedPreferences = context.getSharedPreferences("setData", mode);
  SharedPreferences.Editor editor = sharedPreferences.edit();
  editor.putString("automaticVoiceParam:", voiceParam);
  editor.commit();
 }

 public static String getAutomaticSound(Context context, int mode) {
  SharedPreferences sharedPreferences = context.getSharedPreferences("setData", mode);
  // Kept under its own key, separate from voiceParam, with the same "default" fallback.
  return sharedPreferences.getString("automaticVoiceParam:", "default");
 }


 public static void clearInfoData(Context context, int mode) {
  SharedPreferences sharedPreferences = context.getSharedPreferences("setData", mode);
  SharedPreferences.Editor editor = sharedPreferences.edit();

  editor.putString("email:", "");
  // An empty password is stored as plain text; getPassword returns it as is because it does not
  // open.
  editor.putString("password:", "");
  editor.putString("formalGroupId:", "");
  // Restores the remember-account default of true instead of removing the key.
  editor.putBoolean("isRememberAccount:", true);
  editor.commit();
 }

 /**
  * 间隔时长
  */
 public static void setIntervalTimeDateDate(Context context, int mode, int intervalTime) {
  SharedPreferences sharedPreferences = context.getSharedPreferences("setData", mode);
  SharedPreferences.Editor editor = sharedPreferences.edit();
  editor.putInt("intervalTimeDate:", intervalTime);
  editor.commit();
 }


 /**
  * 获取分贝数量
  */

 public static int getSoundMeter(Context context, int mode) {
  // Uses the separate "soundMeter" file, so clearInfoData does not touch it; the default is 0.
  SharedPreferences sharedPreferences = context.getSharedPreferences("soundMeter", mode);
  return sharedPreferences.getInt("soundMeter:", 0);
 }

 public static void setSoundMeter(Context context, int mode, int soundMeter) {
  SharedPreferences sharedPreferences = context.getSharedPreferences("soundMeter", mode);
  SharedPreferences.Editor editor = sharedPreferences.edit();
  editor.putInt("soundMeter:", soundMeter);
  editor.commit();
 }


}
