/*
 * Declares empty hooks for each stage of a download task's life, from pending and connected
 * through progress, retry and pause to completion, warning or error; each takes the task plus any
 * byte counts, and subclasses override only the stages they need.
 */
package com.selvero.xyxpos.core.download;

import com.liulishuo.filedownloader.BaseDownloadTask;

public abstract class CoreDownloadListener {
    /**
     * This is the only hook declared to throw, so an override may throw any Throwable.
     */
    protected void blockComplete(BaseDownloadTask task) throws Throwable {

    }

    protected void warn(BaseDownloadTask task) {

    }

    protected void retry(BaseDownloadTask task, Throwable ex,int retryingTimes, long soFarBytes) {

    }

    protected void error(BaseDownloadTask task, Throwable e) {

    }

    protected void pending(BaseDownloadTask task, long soFarBytes, long totalBytes) {

    }

    protected void progress(BaseDownloadTask task, long soFarBytes, long totalBytes) {

    }

    protected void paused(BaseDownloadTask task, long soFarBytes, long totalBytes) {

    }

    protected void completed(BaseDownloadTask task) {

    }

    protected void connected(BaseDownloadTask task, String etag, boolean isContinue,long soFarBytes, long totalBytes) {

    }
}
