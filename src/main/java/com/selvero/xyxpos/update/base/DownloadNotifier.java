package com.selvero.xyxpos.update.base;

import android.app.Activity;

import com.selvero.xyxpos.update.model.Update;

/**
 * 下载进度提示。create 在主线程以当前前台 Activity 调用，返回接收本次下载回调的 DownloadCallback；
 * 下载失败后可调用 restartDownload 重新下载同一更新。
 */
public abstract class DownloadNotifier {

    private Runnable restart;

    public abstract DownloadCallback create(Update update, Activity activity);

    /** 由 UpdateBuilder 调用：绑定重新下载的动作。 */
    public final void attach(Runnable restart) {
        this.restart = restart;
    }

    public final void restartDownload() {
        restart.run();
    }
}
