/*
 * Base class for file validation. Each public method stores the update and the file in the
 * protected fields, then calls the matching hook, which reads them. The fields are overwritten on
 * every call, so a shared instance holds the values from its last call.
 */
package com.selvero.xyxpos.update.base;

import com.selvero.xyxpos.update.model.Update;

import java.io.File;

/**
 * 校验更新包：下载前判断已有文件能否直接复用，安装前确认下载结果有效（无效时抛出）。
 * 在后台线程调用。
 */
public abstract class FileChecker {

    protected Update update;
    protected File file;

    /** 下载前已有的文件有效时返回 true，此时跳过下载。 */
    public abstract boolean onCheckBeforeDownload() throws Exception;

    /** 安装前校验，文件无效时抛出。 */
    public abstract void onCheckBeforeInstall() throws Exception;

    /** 由 UpdateBuilder 调用：绑定本次更新和文件后做下载前校验。 */
    public final boolean checkBeforeDownload(Update update, File file) throws Exception {
        this.update = update;
        this.file = file;
        return onCheckBeforeDownload();
    }

    /** 由 UpdateBuilder 调用：绑定本次更新和文件后做安装前校验。 */
    public final void checkBeforeInstall(Update update, File file) throws Exception {
        this.update = update;
        this.file = file;
        onCheckBeforeInstall();
    }
}
