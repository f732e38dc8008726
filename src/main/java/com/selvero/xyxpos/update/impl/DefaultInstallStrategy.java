/*
 * Starts the platform package installer for a local APK file and chooses the intent by API level.
 */
package com.selvero.xyxpos.update.impl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.selvero.xyxpos.update.model.Update;

import java.io.File;

/**
 * 把下载并校验好的 APK 交给系统安装器。Android 7.0 起通过 {@code <包名>.fileProvider} 的
 * FileProvider 授权读取，之前直接用文件地址。
 */
public class DefaultInstallStrategy {

    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    public void install(Context context, String filename, Update update) {
        File file = new File(filename);
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FileProvider throws IllegalArgumentException for a file outside its configured
            // paths, and UpdateBuilder reports that as a download error.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setDataAndType(uri, APK_MIME_TYPE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), APK_MIME_TYPE);
        }
        // NEW_TASK allows the start from the application Context when no Activity is resumed.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
