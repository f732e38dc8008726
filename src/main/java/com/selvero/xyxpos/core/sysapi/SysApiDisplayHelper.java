/*
 * Drives display controls through the SysApi instance held by SysApiManager: brightness, status
 * bar, quick-settings panel and screen on/off, plus a broadcast asking SystemUI to show its bars
 * on one older platform. Only brightness has a fallback: it tries SysApi, checks the result by
 * reading the system setting back, and otherwise writes Settings.System directly. Caught
 * exceptions on the brightness paths go to SysApiManager.throwIfExecutionCancelled first, so an
 * interrupted caller gets a CancellationException instead of a quiet fallback.
 */
package com.selvero.xyxpos.core.sysapi;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.selvero.xyxpos.core.permission.CorePermissionManager;
import com.fenravel.sdk.sysapi.SysApi;

/**
 * SysApi 屏幕、亮度和系统栏辅助类。
 */
public class SysApiDisplayHelper {
    private static final String TAG = "SysApiDisplayHelper";

    public static void showNavigationBarForSystemSettings(Context context) {
        // Only API 25 (N_MR1) devices with this manufacturer string get the SystemUI broadcast;
        // all others just log.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1
                && "FenraVel".equalsIgnoreCase(Build.MANUFACTURER)) {
            context.sendBroadcast(new Intent("com.fenravel.action.CONTROL_STATUSBAR")
                    .setPackage("com.android.systemui")
                    .putExtra("cmd", "show"));
            Log.i(TAG, "系统设置导航栏：已请求旧版 FenraVel SystemUI 显示系统栏");
            return;
        }
        Log.i(TAG, "系统设置导航栏：无已验证的厂商导航接口，使用 Android 标准设置");
    }

    public static boolean setScreenBrightness(Context context, int brightnessPercent) {
        // Clamped once so the SysApi call, the read-back check and the fallback all use the same
        // value.
        int safePercent = normalizePercent(brightnessPercent);
        SysApi sysApi = SysApiManager.getInstance(context).getSysApi();
        if (sysApi != null) {
            try {
                sysApi.setScreenBrightness(safePercent);
                // A SysApi call that returns normally still has to leave the stored brightness
                // within one percent of the request, else the Settings path runs.
                if (matchesBrightness(context, safePercent)) {
                    return true;
                }
            } catch (Exception e) {
                SysApiManager.throwIfExecutionCancelled(e);
                Log.w(TAG, "SysApi 设置屏幕亮度失败，降级到 Settings: " + e.getMessage());
            }
        }
        // Reached when SysApi is not connected, threw, or left the level more than one percent
        // off.
        return setBrightnessBySettings(context, safePercent);
    }

    public static void setStatusBar(Context context, boolean enabled) {
        SysApi sysApi = SysApiManager.getInstance(context).getSysApi();
        // Status bar and panel changes have no fallback: without a connected SysApi they are
        // skipped, and failures are only logged.
        if (sysApi == null) {
            return;
        }
        try {
            sysApi.setStatusBar(enabled);
        } catch (Exception e) {
            Log.w(TAG, "SysApi 设置状态栏失败: " + e.getMessage());
        }
    }

    public static void setQsPanel(Context context, boolean enabled) {
        SysApi sysApi = SysApiManager.getInstance(context).getSysApi();
        if (sysApi == null) {
            return;
        }
        try {
            sysApi.setQsPanel(enabled);
        } catch (Exception e) {
            Log.w(TAG, "SysApi 设置通知面板失败: " + e.getMessage());
        }
    }

    public static void setScreenOn(Context context, boolean on) {
        SysApi sysApi = SysApiManager.getInstance(context).getSysApi();
        if (sysApi != null) {
            try {
                sysApi.setScreenOn(on);
                return;
            } catch (Exception e) {
                Log.w(TAG, "SysApi 设置屏幕状态失败: " + e.getMessage());
            }
        }
        Log.w(TAG, "SysApi 不可用，无法设置屏幕状态");
    }

    public static boolean getScreenOn(Context context) {
        SysApi sysApi = SysApiManager.getInstance(context).getSysApi();
        if (sysApi != null) {
            try {
                return sysApi.getScreenOn();
            } catch (Exception e) {
                Log.w(TAG, "SysApi 获取屏幕状态失败: " + e.getMessage());
            }
        }
        Log.w(TAG, "SysApi 不可用，默认返回屏幕开启状态");
        // Unavailable or failing SysApi reports the screen as on.
        return true;
    }

    public static boolean setBrightnessBySettings(Context context, int brightnessPercent) {
        try {
            // When the permission check fails, nothing is written.
            if (!CorePermissionManager.canWriteSettings(context)) {
                Log.w(TAG, "缺少系统设置写入权限，未设置亮度");
                return false;
            }
            ContentResolver resolver = context.getContentResolver();
            int max = getBrightnessMaximum();
            if (max <= 0) {
                return false;
            }
            // Scales and truncates to the device maximum: 40% of 255 is 102, 33% is 84.15 and
            // becomes 84.
            int target = (int) ((normalizePercent(brightnessPercent) / 100.0) * max);
            // Manual mode is written before the level so automatic brightness does not replace it;
            // a false return from either write ends with false.
            if (!Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)) {
                return false;
            }
            if (!Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, target)) {
                return false;
            }
            // The -1 default makes a missing value a mismatch; only an exact read-back returns
            // true.
            int actualBrightness = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1);
            boolean readBackMatches = actualBrightness == target;
            if (!readBackMatches) {
                Log.w(TAG, "Settings 亮度设置后校验不一致，target=" + target + ", actual=" + actualBrightness);
            }
            return readBackMatches;
        } catch (Exception e) {
            SysApiManager.throwIfExecutionCancelled(e);
            Log.e(TAG, "Settings 设置亮度失败: " + e.getMessage());
            return false;
        }
    }

    public static int getScreenBrightnessPercentage(Context context) {
        try {
            int max = getBrightnessMaximum();
            // getInt without a default throws when the setting is absent, which the catch turns
            // into -1.
            int value = Settings.System.getInt(
                    context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
            if (max <= 0 || value < 0 || value > max) {
                return -1;
            }
            // Rounds to the nearest percent: 84 of 255 gives 33, 102 gives 40.
            return Math.round(value * 100.0f / max);
        } catch (Exception e) {
            SysApiManager.throwIfExecutionCancelled(e);
            Log.e(TAG, "系统实际亮度读取失败", e);
            return -1;
        }
    }

    private static boolean matchesBrightness(Context context, int expectedPercentage) {
        int actualPercentage = getScreenBrightnessPercentage(context);
        // The one-point tolerance absorbs the loss of turning a percent into a raw level and back,
        // e.g. 1% of 255 truncates to 2, which reads back as 1%.
        return actualPercentage >= 0 && Math.abs(actualPercentage - expectedPercentage) <= 1;
    }

    private static int getBrightnessMaximum() {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method getInt = systemProperties.getMethod("getInt", String.class, int.class);
            // Reads the hidden SystemProperties value by reflection with 255 as default; any
            // reflection failure also yields 255.
            return (Integer) getInt.invoke(null, "sys.display.max_brightness", 255);
        } catch (Exception ignored) {
            return 255;
        }
    }

    private static int normalizePercent(int percent) {
        if (percent < 0) {
            return 0;
        }
        return Math.min(percent, 100);
    }

}
