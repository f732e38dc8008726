/*
 * Returning false ends the check with noUpdate; throwing reports onCheckError.
 */
package com.selvero.xyxpos.update.base;

import com.selvero.xyxpos.update.model.Update;

/**
 * 判断解析出的 Update 是否比当前安装的版本新；在后台线程调用。
 */
public abstract class UpdateChecker {

    public abstract boolean check(Update update) throws Exception;
}
