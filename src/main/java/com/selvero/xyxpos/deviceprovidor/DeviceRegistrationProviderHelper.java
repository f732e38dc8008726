/*
 * Reads the device ID assigned to this terminal from the order-system provider's
 * device_registration row. It returns an empty string, never null, on every failure path.
 */
package com.selvero.xyxpos.deviceprovidor;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public final class DeviceRegistrationProviderHelper {

    private static final String TAG = "DeviceRegistration";

    private DeviceRegistrationProviderHelper() {
        // static class
    }

    // Ai:ROLE=模块查询；INPUT=Context+期望SN；OUTPUT=已分配设备ID；SIDE_EFFECTS=读取Provider并忽略跨设备分配结果
    public static String getAssignedDeviceId(Context context, String expectedSn) {
        if (context == null) {
            return "";
        }
        Uri uri = DmsProviderContract.buildUri(
                DmsProviderContract.APP_AUTHORITY,
                DmsProviderContract.PATH_DEVICE_REGISTRATION);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            // Only the first row is consulted; any further rows are ignored.
            if (cursor == null || !cursor.moveToFirst()) {
                return "";
            }
            // The SN check only runs when expectedSn is non-blank, and it compares trimmed values
            // without regard to case, so an expected " ab12 " accepts a stored "AB12". A null or
            // blank expectedSn accepts the row's ID whatever its SN.
            String sn = readString(cursor, DmsProviderContract.DeviceRegistrationColumns.SN).trim();
            if (expectedSn != null
                    && expectedSn.trim().length() > 0
                    && !expectedSn.trim().equalsIgnoreCase(sn)) {
                Log.w(TAG, "设备分配 ID 的 SN 不匹配，拒绝读取跨设备分配结果");
                return "";
            }
            return readString(cursor, DmsProviderContract.DeviceRegistrationColumns.ID).trim();
        } catch (Exception e) {
            Log.w(TAG, "读取设备分配 ID 失败: " + e.getMessage());
            return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // Ai:ROLE=单列读取；INPUT=Cursor+列名；OUTPUT=非空字符串；SIDE_EFFECTS=无
    private static String readString(Cursor cursor, String columnName) {
        // Missing columns and SQL NULL both map to an empty string, so callers can trim without
        // null checks.
        int index = cursor.getColumnIndex(columnName);
        if (index < 0 || cursor.isNull(index)) {
            return "";
        }
        String value = cursor.getString(index);
        return value == null ? "" : value;
    }
}
