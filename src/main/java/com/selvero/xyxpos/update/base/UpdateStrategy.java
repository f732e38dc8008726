/*
 * UpdateBuilder queries it on the main thread when it prompts, downloads and installs.
 */
package com.selvero.xyxpos.update.base;

import com.selvero.xyxpos.update.model.Update;

/**
 * 决定是否显示更新提示、下载进度提示，以及下载校验完成后是否直接安装。
 */
public abstract class UpdateStrategy {

    public abstract boolean isShowUpdateDialog(Update update);

    public abstract boolean isShowDownloadDialog();

    public abstract boolean isAutoInstall();
}
