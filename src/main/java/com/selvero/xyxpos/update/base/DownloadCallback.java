/*
 * Defines the download events; UpdateBuilder's DownloadRun also implements it to collect the
 * worker's reports.
 */
package com.selvero.xyxpos.update.base;

import java.io.File;

/**
 * 更新包下载的开始、进度、完成（已通过安装前校验）与失败，均在主线程回调。
 */
public interface DownloadCallback {

    void onDownloadStart();

    void onDownloadProgress(long current, long total);

    void onDownloadComplete(File file);

    void onDownloadError(Throwable t);
}
