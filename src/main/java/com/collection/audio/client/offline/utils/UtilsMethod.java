/*
 * Small static helpers that format a task id and turn times into text.
 */
package com.collection.audio.client.offline.utils;

import com.collection.audio.client.offline.UiConfig;

import java.text.SimpleDateFormat;

public class UtilsMethod {

 public static String formateTaskId(int taskId) {
  return "T" + UiConfig.getFormatString(taskId);
 }

 public static String getSimpleDateFormat0(long time) {
  SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss");
  // Each call builds a new formatter that uses the default time zone and locale.
  return format.format(time);
 }

 public static String getSimpleDateFormat9(long time) {
  SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
  return format.format(time);
 }

 public static String formatDateTime(long mss) {
  // The input is treated as seconds: 90061 gives 1 day, 1 h, 1 min, 1 s, "1day1h1min1s", and 0
  // gives "0s".
  long days = mss / 86400;
  long hours = (mss % 86400) / 3600;
  long minutes = (mss % 3600) / 60;
  long seconds = mss % 60;
  if (days > 0) {
   return days + "day" + hours + "h"
           + minutes + "min" + seconds + "s";
  } else if (hours > 0) {
   // Lower units are printed even when zero, so 3600 gives "1h0min0s".
   return hours + "h" + minutes + "min" + seconds + "s";
  } else if (minutes > 0) {
   return minutes + "min" + seconds + "s";
  } else {
   return seconds + "s";
  }
 }
}
