/*
 * Static helpers that set and read Android stream volumes as percentages of each stream's maximum
 * index, using the AudioManager obtained from the given Context. Setters clamp the percent to
 * 0..100, turn it into an index, write it with no flags, then read it back and succeed only when
 * the stream holds exactly that index. Getters turn the current index back into a rounded
 * percentage and return 0 on any failure, so 0 can mean muted or unreadable.
 */
package com.selvero.xyxpos.core.sysapi;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

/**
 * 设置和获取音量的工具方法，支持媒体、通知、铃声和闹钟音量
 */
public final class CoreAudioVolume {
  private static final String TAG = "CoreAudioVolume";
  private CoreAudioVolume(){}
/**
   * 设置媒体音量（通过百分比设置）
   * @param context   上下文环境
   * @param percent   音量百分比（0~100）
   * @return          设置是否成功
   */
public static boolean setMediaVolumePercent(Context context, int percent) {
    return setStreamVolumePercent(context, AudioManager.STREAM_MUSIC, percent, "媒体音量");
}
/**
   * 设置通知音量（通过百分比设置）
   * @param context   上下文环境
   * @param percent   音量百分比（0~100）
   * @return          设置是否成功
   */
public static boolean setNotificationVolumePercent(Context context, int percent) {
    // Both streams are always written, since both calls run before the &&; the result is true only
    // if both verify.
    boolean notif = setStreamVolumePercent(context, AudioManager.STREAM_NOTIFICATION, percent, "通知音量");
    // 同时设置铃声音量
    boolean ring = setStreamVolumePercent(context, AudioManager.STREAM_RING, percent, "铃声音量");
    return notif && ring;
}

/**
 * Same route as the media setter, on the alarm stream.
 */
public static boolean setAlarmVolumePercent(Context context, int percent) {
    return setStreamVolumePercent(context, AudioManager.STREAM_ALARM, percent, "闹钟音量");
}

/**
   * 根据传入的流类型和百分比，设置音量
   */
private static boolean setStreamVolumePercent(Context context, int streamType, int percent, String label) {
  try {
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    if (audioManager == null) {
      Log.e(TAG, label + "设置失败: AudioManager为空");
      return false;
    }

    int maxVolume = audioManager.getStreamMaxVolume(streamType);
    // A non-positive maximum cannot be scaled, so the call fails before anything is written.
    if (maxVolume <= 0) {
      Log.e(TAG, label + "设置失败: 最大音量无效 maxVolume=" + maxVolume);
      return false;
    }

    int safePercent = normalizePercent(percent);
    // Extra clamp keeps the index within 0..maxVolume.
    int targetVolume = Math.max(0, Math.min(calculateVolumeIndex(maxVolume, safePercent), maxVolume));
    // Flags 0 mean no volume panel is shown and no sound is played.
    audioManager.setStreamVolume(streamType, targetVolume, 0);
    int actualVolume = audioManager.getStreamVolume(streamType);
    // The stream may not keep the requested index; a mismatch is logged and reported as false.
    boolean ok = actualVolume == targetVolume;
    if (!ok) {
      Log.w(TAG, "设置" + label + "后校验不一致: target=" + targetVolume + "/" + maxVolume
          + ", actual=" + actualVolume + "/" + maxVolume + ", percent=" + safePercent);
    }
    return ok;
  } catch (Exception e) {
    Log.e(TAG, "设置" + label + "失败: " + e.getMessage(), e);
    return false;
  }
}

/**
 * Rounds to the nearest index but lifts any non-zero percent to at least 1: with max 15, 3% gives
 * round(0.45) = 0, returned as 1, and 50% gives round(7.5) = 8.
 */
private static int calculateVolumeIndex(int maxVolume, int percent) {
  int volumeIndex = (int) Math.round(maxVolume * (percent / 100.0));
  if (percent > 0 && volumeIndex == 0) {
    return 1;
  }
  return volumeIndex;
}

/**
 * For example -5 becomes 0 and 150 becomes 100.
 */
private static int normalizePercent(int percent) {
  if (percent < 0) {
    return 0;
  }
  return Math.min(percent, 100);
}

/**
 * 获取媒体音量百分比
 * @param context 上下文环境
 * @return 当前媒体音量百分比 (0~100)
 */
public static int getMediaVolumePercent(Context context) {
  return getStreamVolumePercent(context, AudioManager.STREAM_MUSIC, "媒体音量");
}

/**
 * 获取通知音量百分比
 * @param context 上下文环境
 * @return 当前通知音量百分比 (0~100)
 */
public static int getNotificationVolumePercent(Context context) {
  return getStreamVolumePercent(context, AudioManager.STREAM_NOTIFICATION, "通知音量");
}

public static int getAlarmVolumePercent(Context context) {
  return getStreamVolumePercent(context, AudioManager.STREAM_ALARM, "闹钟音量");
}

/**
 * Reads the ring stream that setNotificationVolumePercent also writes.
 */
public static int getRingVolumePercent(Context context) {
  return getStreamVolumePercent(context, AudioManager.STREAM_RING, "铃声音量");
}

/**
 * 获取指定音频流的当前音量百分比
 */
private static int getStreamVolumePercent(Context context, int streamType, String label) {
  try {
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    if (audioManager == null) {
      return 0;
    }
    int currentVolume = audioManager.getStreamVolume(streamType);
    int maxVolume = audioManager.getStreamMaxVolume(streamType);
    if (maxVolume <= 0) {
      return 0;
    }
    // 计算百分比：当前音量 / 最大音量 * 100
    return (int) Math.round((currentVolume * 100.0) / maxVolume);
  } catch (Exception e) {
    Log.e(TAG, "获取" + label + "失败: " + e.getMessage());
    return 0;
  }
}
}
