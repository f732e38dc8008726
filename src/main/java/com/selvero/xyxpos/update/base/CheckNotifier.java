/*
 * Base class for the new-version prompt. attach stores the update and the confirm and cancel
 * actions before create is called, and the protected send methods run those actions.
 */
package com.selvero.xyxpos.update.base;

import android.app.Activity;
import android.app.Dialog;

import com.selvero.xyxpos.update.model.Update;

/**
 * 发现新版本时的提示。create 在主线程以当前前台 Activity 调用，返回的 Dialog 由库显示（可为 null，
 * 由实现自行展示）；用户确认时调用 sendDownloadRequest，取消时调用 sendUserCancel。
 */
public abstract class CheckNotifier {

    protected Update update;
    private Runnable downloadRequest;
    private Runnable userCancel;

    public abstract Dialog create(Activity activity);

    /** 由 UpdateBuilder 调用：绑定本次更新及确认、取消时的动作。 */
    public final void attach(Update update, Runnable downloadRequest, Runnable userCancel) {
        this.update = update;
        this.downloadRequest = downloadRequest;
        this.userCancel = userCancel;
    }

    protected final void sendDownloadRequest() {
        // Calling this before attach throws a NullPointerException, because the action is still
        // null.
        downloadRequest.run();
    }

    protected final void sendUserCancel() {
        userCancel.run();
    }
}
