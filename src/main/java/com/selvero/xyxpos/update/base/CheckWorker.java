/*
 * Base class for the check request. run stores the builder so that check() can use it, then
 * returns check()'s response unchanged to the parser.
 */
package com.selvero.xyxpos.update.base;

import com.selvero.xyxpos.update.UpdateBuilder;
import com.selvero.xyxpos.update.model.CheckEntity;

/**
 * 发出更新检查请求并返回响应文本。由 UpdateBuilder 按类创建，在后台线程调用。
 */
public abstract class CheckWorker {

    protected UpdateBuilder builder;

    public abstract String check(CheckEntity entity) throws Exception;

    /** 由 UpdateBuilder 调用：交给本次检查所属的 builder 后执行检查。 */
    public final String run(UpdateBuilder builder, CheckEntity entity) throws Exception {
        this.builder = builder;
        return check(entity);
    }
}
