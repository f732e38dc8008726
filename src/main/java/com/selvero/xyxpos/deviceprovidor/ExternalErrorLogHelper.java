/*
 * Copies the error log exposed by each module's DMS provider into this app's private files
 * directory and returns the copies. For every authority in ERROR_LOG_AUTHORITIES it logs whether
 * the provider resolves and queries the error_log row for metadata. When the reported size is
 * positive, it streams the provider's file into a local file named after the source. A failure at
 * any step for one authority is logged and skipped, so the remaining authorities are still
 * processed.
 */
package com.selvero.xyxpos.deviceprovidor;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ExternalErrorLogHelper {

    private static final String TAG = "ExternalErrorLogHelper";

    private static final String LOCAL_DIR = "external_error_logs";

    private ExternalErrorLogHelper() {
        // static class
    }

    // Ai:ROLE=外部日志复制；INPUT=Context；OUTPUT=复制成功的本地error.txt列表；SIDE_EFFECTS=读取Provider并写入当前APP私有目录
    public static List<File> copyExternalErrorLogs(Context context) {
        // The result list is never null; a null context yields an empty list.
        List<File> files = new ArrayList<>();
        if (context == null) {
            Log.w(TAG, "外部错误日志复制失败: context为空");
            return files;
        }
        Context appContext = context.getApplicationContext();
        for (String authority : DmsProviderContract.ERROR_LOG_AUTHORITIES) {
            // This check only writes to the log: an unresolved provider is still queried, and that
            // attempt reports its own failure.
            logProviderResolveState(appContext, authority);
            File file = copyErrorLog(appContext, authority);
            if (file != null) {
                files.add(file);
            }
        }
        return files;
    }

    // Ai:ROLE=单个Provider日志复制；INPUT=Context+authority；OUTPUT=复制成功的本地文件或null；SIDE_EFFECTS=写入本地文件
    private static File copyErrorLog(Context context, String authority) {
        Uri uri = DmsProviderContract.buildUri(authority, DmsProviderContract.PATH_ERROR_LOG);
        ErrorLogMeta meta = queryErrorLogMeta(context, uri, authority);
        if (meta == null) {
            Log.w(TAG, "外部错误日志元信息获取失败 authority=" + authority);
            return null;
        }
        // A missing or null size column reads as 0, so a provider that omits size yields no file
        // even if its stream has data.
        if (meta.size <= 0) {
            return null;
        }
        // The local name depends only on the source app, and the stream opens in overwrite mode,
        // so each run replaces the previous copy from that source. Two authorities that report the
        // same source write to the same file.
        File file = buildLocalFile(context, meta.sourceApp);
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                Log.w(TAG, "外部错误日志打开失败 authority=" + authority);
                return null;
            }
            outputStream = new FileOutputStream(file, false);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
            // An empty copy returns null, though the zero-length file stays on disk.
            return file.length() > 0 ? file : null;
        } catch (Exception e) {
            Log.w(TAG, "外部错误日志复制失败 authority=" + authority + ", source=" + meta.sourceApp + ", errorType=" + e.getClass().getName() + ", error=" + e.getMessage(), e);
            return null;
        } finally {
            // Both streams are closed on every exit path, including the early return when
            // openInputStream yields null.
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
    }

    // Ai:ROLE=日志元信息查询；INPUT=Context+Uri+authority；OUTPUT=日志元信息或null；SIDE_EFFECTS=读取Provider
    private static ErrorLogMeta queryErrorLogMeta(Context context, Uri uri, String authority) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor == null) {
                Log.w(TAG, "外部错误日志元信息cursor为空 authority=" + authority + ", uri=" + uri);
                return null;
            }
            // An empty cursor returns null without the cursor-null warning; the caller then logs
            // the metadata failure.
            if (!cursor.moveToFirst()) {
                return null;
            }
            String source = getString(cursor, DmsProviderContract.ErrorLogColumns.SOURCE_APP);
            if (TextUtils.isEmpty(source)) {
                // A blank source falls back to the authority. For example,
                // "com.selvero.xyxpos.pos.dms.provider" becomes
                // "com_selvero_xyxpos_pos_dms_provider".
                source = authority.replace('.', '_');
            }
            return new ErrorLogMeta(
                    source,
                    getString(cursor, DmsProviderContract.ErrorLogColumns.FILE_NAME),
                    getLong(cursor, DmsProviderContract.ErrorLogColumns.SIZE),
                    getLong(cursor, DmsProviderContract.ErrorLogColumns.LAST_MODIFIED)
            );
        } catch (Exception e) {
            Log.w(TAG, "外部错误日志元信息查询失败 authority=" + authority + ", errorType=" + e.getClass().getName() + ", error=" + e.getMessage(), e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // Ai:ROLE=本地文件创建；INPUT=Context+发送端；OUTPUT=本地日志文件；SIDE_EFFECTS=创建目录
    private static File buildLocalFile(Context context, String sourceApp) {
        File dir = new File(context.getFilesDir(), LOCAL_DIR);
        // The second exists() check covers the directory being created concurrently between the
        // first check and mkdirs. If creation really fails, only a warning is logged; the later
        // FileOutputStream then throws, and copyErrorLog catches that.
        if (!dir.exists() && !dir.mkdirs() && !dir.exists()) {
            Log.w(TAG, "外部错误日志目录创建失败 path=" + dir.getAbsolutePath());
        }
        // Every character other than letters, digits, underscore, dot and hyphen becomes an
        // underscore; for example, source "pos app/1" gives "pos_app_1-error.txt".
        String safeSource = sourceApp.replaceAll("[^a-zA-Z0-9_.-]", "_");
        return new File(dir, safeSource + "-error.txt");
    }

    // Ai:ROLE=字符串读取；INPUT=Cursor+列名；OUTPUT=非空字符串；SIDE_EFFECTS=无
    private static String getString(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        if (index < 0 || cursor.isNull(index)) {
            return "";
        }
        String value = cursor.getString(index);
        return value == null ? "" : value;
    }

    // Ai:ROLE=长整型读取；INPUT=Cursor+列名；OUTPUT=long值；SIDE_EFFECTS=无
    private static long getLong(Cursor cursor, String columnName) {
        // Absent columns and SQL NULL both read as 0.
        int index = cursor.getColumnIndex(columnName);
        if (index < 0 || cursor.isNull(index)) {
            return 0L;
        }
        return cursor.getLong(index);
    }

    // Ai:ROLE=流安静关闭；INPUT=关闭目标；OUTPUT=无；SIDE_EFFECTS=吞异常
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    // Ai:ROLE=Provider解析诊断；INPUT=Context+authority；OUTPUT=无；SIDE_EFFECTS=仅记录解析失败日志
    private static void logProviderResolveState(Context context, String authority) {
        try {
            ProviderInfo info = context.getPackageManager()
                    .resolveContentProvider(authority, 0);
            if (info == null) {
                Log.w(TAG, "错误日志Provider未解析到 authority=" + authority);
            }
        } catch (Exception e) {
            Log.w(TAG, "错误日志Provider解析异常 authority=" + authority + ", error=" + e.getMessage(), e);
        }
    }

    /**
     * Holds the metadata row read before copying; only sourceApp and size affect the copy.
     */
    private static class ErrorLogMeta {
        private final String sourceApp;
        private final String fileName;
        private final long size;
        private final long lastModified;

        private ErrorLogMeta(String sourceApp, String fileName, long size, long lastModified) {
            this.sourceApp = sourceApp;
            this.fileName = fileName;
            this.size = size;
            this.lastModified = lastModified;
        }
    }
}
