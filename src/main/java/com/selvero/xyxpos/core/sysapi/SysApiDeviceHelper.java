/*
 * Reads the serial number, total memory and total storage from the SysApi held by SysApiManager. A
 * missing SysApi, a thrown exception, an empty string or a non-positive number all fall back to
 * null or -1, so callers see only a real value or the fallback.
 */
package com.selvero.xyxpos.core.sysapi;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.fenravel.sdk.sysapi.SysApi;

/**
 * SysApi 设备信息辅助类。
 */
public class SysApiDeviceHelper {
    private static final String TAG = "SysApiDeviceHelper";

    /**
     * 获取序列号，SysApi 不支持时返回 null。
     */
    public static String getSerialNo(Context context) {
        SysApi sysApi = SysApiManager.getInstance(context).getSysApi();
        // No SysApi instance means the device does not support it.
        if (sysApi == null) return null;
        try {
            String serial = sysApi.getSerialNo();
            // An empty serial is treated the same as unsupported.
            if (!TextUtils.isEmpty(serial)) return serial;
        } catch (Exception e) {
            Log.w(TAG, "SysApi 获取序列号失败: " + e.getMessage());
        }
        return null;
    }

    /**
     * 获取总内存，SysApi 不支持时返回 -1。
     */
    public static int getTotalMemory(Context context) {
        SysApi sysApi = SysApiManager.getInstance(context).getSysApi();
        if (sysApi != null) {
            try {
                int mem = sysApi.getTotalMemory();
                // Zero or a negative value counts as unsupported, so the result is positive or -1.
                if (mem > 0) return mem;
            } catch (Exception e) {
                Log.w(TAG, "SysApi 获取总内存失败: " + e.getMessage());
            }
        }
        return -1;
    }

    /**
     * 获取总存储，SysApi 不支持时返回 -1。
     */
    public static int getTotalStorage(Context context) {
        SysApi sysApi = SysApiManager.getInstance(context).getSysApi();
        if (sysApi != null) {
            try {
                int storage = sysApi.getTotalStorage();
                // As with memory, only a positive value passes through.
                if (storage > 0) return storage;
            } catch (Exception e) {
                Log.w(TAG, "SysApi 获取总存储失败: " + e.getMessage());
            }
        }
        return -1;
    }
}
