/*
 * Defines the check outcomes that UpdateBuilder reports: onCheckStart, then noUpdate, an error,
 * ignore, or hasUpdate with a possible cancel.
 */
package com.selvero.xyxpos.update.base;

import com.selvero.xyxpos.update.model.Update;

/**
 * 更新检查各阶段的结果，均在主线程回调。
 */
public interface CheckCallback {

    void onCheckStart();

    void hasUpdate(Update update);

    void noUpdate();

    void onCheckError(Throwable t);

    void onUserCancel();

    void onCheckIgnore(Update update);
}
