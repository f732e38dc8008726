/*
 * Base class for the download step. run binds the builder, the update and the callback, then calls
 * download with the update's URL and the target file. The send methods forward to that callback,
 * which in UpdateBuilder is the run's DownloadRun.
 */
package com.selvero.xyxpos.update.base;

import com.selvero.xyxpos.update.UpdateBuilder;
import com.selvero.xyxpos.update.model.Update;

import java.io.File;

/**
 * 把更新包下载到目标文件。由 UpdateBuilder 按类创建并交给它本次的 update 和 builder，在后台线程调用；
 * 下载中用 sendDownloadProgress 报告进度，完成后用 sendDownloadComplete 交回实际文件，失败时抛出。
 */
public abstract class DownloadWorker {

    protected Update update;
    protected UpdateBuilder builder;
    private DownloadCallback callback;

    public abstract void download(String url, File target) throws Exception;

    /** 由 UpdateBuilder 调用：绑定本次下载后开始下载。 */
    public final void run(UpdateBuilder builder, Update update, DownloadCallback callback, File target)
            throws Exception {
        this.builder = builder;
        this.update = update;
        this.callback = callback;
        download(update.getUpdateUrl(), target);
    }

    protected final void sendDownloadProgress(long current, long total) {
        callback.onDownloadProgress(current, total);
    }

    /**
     * The file passed here may differ from the target; it is the one that is checked and
     * installed.
     */
    protected final void sendDownloadComplete(File file) {
        callback.onDownloadComplete(file);
    }
}
