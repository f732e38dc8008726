/*
 * Abstract factory for target files; UpdateBuilder picks the method according to whether the
 * download notifier is shown.
 */
package com.selvero.xyxpos.update.base;

import com.selvero.xyxpos.update.model.Update;

import java.io.File;

/**
 * 为更新包生成下载目标文件：create 用于显示下载提示的前台下载，createForDaemon 用于静默下载。
 */
public abstract class FileCreator {

    public abstract File create(Update update);

    public abstract File createForDaemon(Update update);
}
