/*
 * Answers whether the catering connection is live by reading one row from a content provider, and
 * returns a three-state Boolean: true, false, or null when the state cannot be determined. The
 * one-argument overload builds the default URI and hands it to the Uri overload. That overload
 * first checks whether the provider's host app is stopped, and only then queries the single-column
 * projection and parses the flag.
 */
package com.selvero.xyxpos.deviceprovidor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public final class CateringConnectionProviderHelper {

    private static final String TAG = "CateringConnection";

    private CateringConnectionProviderHelper() {
        // static class
    }

    // Ai:ROLE=模块查询；INPUT=Context；OUTPUT=Catering实时联网守门结果；SIDE_EFFECTS=读取Provider并按APP/Provider停止状态短路
    public static Boolean getConnected(Context context) {
        return getConnected(context, DmsProviderContract.buildUri(
                DmsProviderContract.APP_AUTHORITY,
                DmsProviderContract.PATH_CATERING_CONNECTION));
    }

    // Ai:ROLE=指定Uri查询；INPUT=Context+自定义Uri；OUTPUT=Catering实时联网守门结果；SIDE_EFFECTS=读取Provider元数据与唯一投影行
    public static Boolean getConnected(Context context, Uri uri) {
        // A provider whose host app carries FLAG_STOPPED is reported as disconnected without being
        // queried; an unresolved provider (null info) falls through to the query.
        try {
            ProviderInfo info = context.getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
            if (info != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0) {
                return false;
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "读取Catering宿主停止状态失败 uri=" + uri, e);
            return null;
        }
        try (Cursor cursor = context.getContentResolver().query(
                uri,
                DmsProviderContract.CateringConnectionColumns.ALL,
                null,
                null,
                null)) {
            // Exactly one row is required; zero rows or several rows count as unknown rather than
            // picking one.
            if (cursor == null || cursor.getCount() != 1 || !cursor.moveToFirst()) {
                Log.w(TAG, "Catering连接状态未知，Provider未返回唯一实时快照 uri=" + uri);
                return null;
            }
            int columnIndex = cursor.getColumnIndex(DmsProviderContract.CateringConnectionColumns.CONNECTED);
            if (columnIndex < 0 || cursor.isNull(columnIndex)) {
                Log.w(TAG, "Catering连接状态未知，Provider缺少布尔字段 uri=" + uri);
                return null;
            }
            // The flag is read as text, so only "1" and "0" are accepted; a value such as "true"
            // or "2" yields null.
            String value = cursor.getString(columnIndex);
            if ("1".equals(value)) {
                return true;
            }
            if ("0".equals(value)) {
                return false;
            }
            Log.w(TAG, "Catering连接状态值非法 uri=" + uri + " value=" + value);
            return null;
        } catch (RuntimeException e) {
            Log.e(TAG, "读取Catering实时连接失败 uri=" + uri, e);
            return null;
        }
    }
}
