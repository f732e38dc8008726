/*
 * Singleton lifecycle listener that tracks the resumed Activity through a weak reference, along
 * with the latest application Context. It runs a listener when the tracked Activity changes.
 * UpdateBuilder reads both values to decide whether to show dialogs and which Context starts the
 * install.
 */
package com.selvero.xyxpos.update.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * 记录当前处于 RESUMED 的 Activity。应用在 Application 中注册：
 * {@code registerActivityLifecycleCallbacks(ActivityManager.get())}。
 * 前台 Activity 变化（进入或离开 RESUMED）时在主线程通知 setForegroundChanged 设置的监听。
 */
public final class ActivityManager implements Application.ActivityLifecycleCallbacks {

    private static final ActivityManager INSTANCE = new ActivityManager();

    /**
     * The weak reference lets a tracked Activity still be garbage collected, and volatile gives
     * readers on any thread the latest write.
     */
    private volatile WeakReference<Activity> resumed;
    private volatile Context applicationContext;
    private volatile Runnable foregroundChanged;

    private ActivityManager() {
    }

    public static ActivityManager get() {
        return INSTANCE;
    }

    /** 当前 RESUMED 的 Activity；没有或已结束时为 null。 */
    public Activity resumedActivity() {
        WeakReference<Activity> reference = resumed;
        Activity activity = reference == null ? null : reference.get();
        // A finishing Activity counts as absent, so no dialog is shown on a closing screen.
        return activity == null || activity.isFinishing() ? null : activity;
    }

    /** 最近一个 Activity 所属的应用 Context；还没有 Activity 时为 null。 */
    public Context applicationContext() {
        return applicationContext;
    }

    public void setForegroundChanged(Runnable foregroundChanged) {
        this.foregroundChanged = foregroundChanged;
    }

    private void notifyForegroundChanged() {
        Runnable listener = foregroundChanged;
        if (listener != null) listener.run();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        applicationContext = activity.getApplicationContext();
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        applicationContext = activity.getApplicationContext();
        // The newest resumed Activity replaces the previous one, and the listener runs even when
        // the same Activity resumes again.
        resumed = new WeakReference<>(activity);
        notifyForegroundChanged();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        WeakReference<Activity> reference = resumed;
        // The field is cleared only when the pausing Activity is the tracked one, so a late pause
        // of an older Activity leaves a newer resumed one in place.
        if (reference != null && reference.get() == activity) {
            resumed = null;
            notifyForegroundChanged();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        WeakReference<Activity> reference = resumed;
        // This uses the same identity check as on pause, for an Activity that is destroyed while
        // still tracked.
        if (reference != null && reference.get() == activity) {
            resumed = null;
            notifyForegroundChanged();
        }
    }
}
