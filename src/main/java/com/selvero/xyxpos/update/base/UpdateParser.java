/*
 * A thrown exception ends the check through onCheckError, before any version comparison.
 */
package com.selvero.xyxpos.update.base;

import com.selvero.xyxpos.update.model.Update;

/**
 * 把 CheckWorker 取回的响应文本解析成 Update；在后台线程调用。
 */
public abstract class UpdateParser {

    public abstract Update parse(String response) throws Exception;
}
