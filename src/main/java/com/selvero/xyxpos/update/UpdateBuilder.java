/*
 * Runs a pluggable update flow. check() requires every component to be set, then on a shared
 * daemon thread pool creates a fresh CheckWorker, parses its response and asks UpdateChecker
 * whether the update applies; offer() and download() then run on the main thread. download() picks
 * the target file and reuses an existing valid file, otherwise it creates a fresh DownloadWorker
 * and hands it a DownloadRun that collects progress and the finished file. DownloadRun runs the
 * pre-install check off the main thread, then on the main thread clears the downloading flag,
 * notifies the callbacks and calls install(). The downloading flag blocks a second download on the
 * same builder until the first completes or fails.
 */
package com.selvero.xyxpos.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.selvero.xyxpos.update.base.CheckCallback;
import com.selvero.xyxpos.update.base.CheckNotifier;
import com.selvero.xyxpos.update.base.CheckWorker;
import com.selvero.xyxpos.update.base.DownloadCallback;
import com.selvero.xyxpos.update.base.DownloadNotifier;
import com.selvero.xyxpos.update.base.DownloadWorker;
import com.selvero.xyxpos.update.base.FileChecker;
import com.selvero.xyxpos.update.base.FileCreator;
import com.selvero.xyxpos.update.base.UpdateChecker;
import com.selvero.xyxpos.update.base.UpdateParser;
import com.selvero.xyxpos.update.base.UpdateStrategy;
import com.selvero.xyxpos.update.impl.DefaultInstallStrategy;
import com.selvero.xyxpos.update.model.CheckEntity;
import com.selvero.xyxpos.update.model.Update;
import com.selvero.xyxpos.update.util.ActivityManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 一次更新的配置与执行：check() 在后台线程依次运行检查请求、解析和版本判断，回到主线程经更新策略
 * 提示（或直接）进入下载；下载在后台线程创建文件、复用校验、下载和安装前校验，回到主线程报告结果并交给
 * 安装策略。所有回调都在主线程。
 */
public final class UpdateBuilder {

    /**
     * Numbers worker threads for their names; the counter is shared by all builders because the
     * pool is static.
     */
    private static final AtomicInteger THREAD_NUMBER = new AtomicInteger();
    /**
     * A cached pool creates threads on demand and reuses idle ones, and daemon threads do not keep
     * the process's JVM alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "update-worker-" + THREAD_NUMBER.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    private CheckEntity checkEntity;
    private Class<? extends CheckWorker> checkWorker;
    private Class<? extends DownloadWorker> downloadWorker;
    private UpdateParser updateParser;
    private UpdateChecker updateChecker;
    private FileCreator fileCreator;
    private FileChecker fileChecker;
    private UpdateStrategy updateStrategy;
    /**
     * This is the only component with a default, so check() fails on installStrategy only if
     * setInstallStrategy(null) was called.
     */
    private DefaultInstallStrategy installStrategy = new DefaultInstallStrategy();
    private CheckNotifier checkNotifier;
    private DownloadNotifier downloadNotifier;
    private DownloadCallback downloadCallback;
    private CheckCallback checkCallback;
    /** 同一更新同时只有一次下载；重新下载须等上一次结束。 */
    private final AtomicBoolean downloading = new AtomicBoolean(false);

    private UpdateBuilder() {
    }

    public static UpdateBuilder create() {
        return new UpdateBuilder();
    }

    public UpdateBuilder setCheckEntity(CheckEntity checkEntity) {
        this.checkEntity = checkEntity;
        return this;
    }

    public UpdateBuilder setCheckWorker(Class<? extends CheckWorker> checkWorker) {
        this.checkWorker = checkWorker;
        return this;
    }

    public UpdateBuilder setDownloadWorker(Class<? extends DownloadWorker> downloadWorker) {
        this.downloadWorker = downloadWorker;
        return this;
    }

    public UpdateBuilder setUpdateParser(UpdateParser updateParser) {
        this.updateParser = updateParser;
        return this;
    }

    public UpdateBuilder setUpdateChecker(UpdateChecker updateChecker) {
        this.updateChecker = updateChecker;
        return this;
    }

    public UpdateBuilder setFileCreator(FileCreator fileCreator) {
        this.fileCreator = fileCreator;
        return this;
    }

    public UpdateBuilder setFileChecker(FileChecker fileChecker) {
        this.fileChecker = fileChecker;
        return this;
    }

    public UpdateBuilder setUpdateStrategy(UpdateStrategy updateStrategy) {
        this.updateStrategy = updateStrategy;
        return this;
    }

    public UpdateBuilder setInstallStrategy(DefaultInstallStrategy installStrategy) {
        this.installStrategy = installStrategy;
        return this;
    }

    public UpdateBuilder setCheckNotifier(CheckNotifier checkNotifier) {
        this.checkNotifier = checkNotifier;
        return this;
    }

    public UpdateBuilder setDownloadNotifier(DownloadNotifier downloadNotifier) {
        this.downloadNotifier = downloadNotifier;
        return this;
    }

    public UpdateBuilder setDownloadCallback(DownloadCallback downloadCallback) {
        this.downloadCallback = downloadCallback;
        return this;
    }

    public UpdateBuilder setCheckCallback(CheckCallback checkCallback) {
        this.checkCallback = checkCallback;
        return this;
    }

    public FileChecker getFileChecker() {
        return fileChecker;
    }

    /** 开始检查；缺少必需的组件时立即抛出，其余失败经 CheckCallback.onCheckError 报告。 */
    public void check() {
        // All components are required, including downloadWorker, fileCreator and fileChecker, even
        // for a check that ends with no update.
        require(checkEntity, "checkEntity");
        require(checkWorker, "checkWorker");
        require(downloadWorker, "downloadWorker");
        require(updateParser, "updateParser");
        require(updateChecker, "updateChecker");
        require(fileCreator, "fileCreator");
        require(fileChecker, "fileChecker");
        require(updateStrategy, "updateStrategy");
        require(installStrategy, "installStrategy");
        // Posting here happens before the background task is queued, so onCheckStart reaches the
        // main thread ahead of any result that task posts.
        onMain(() -> {
            if (checkCallback != null) checkCallback.onCheckStart();
        });
        EXECUTOR.execute(() -> {
            final Update update;
            try {
                // A new worker is created for each check through its no-arg constructor; a class
                // without a callable no-arg constructor fails here and is reported through
                // onCheckError.
                String response = checkWorker.getDeclaredConstructor().newInstance().run(this, checkEntity);
                update = updateParser.parse(response);
                // A false result ends the flow with noUpdate, and nothing is offered or
                // downloaded.
                if (!updateChecker.check(update)) {
                    onMain(() -> {
                        if (checkCallback != null) checkCallback.noUpdate();
                    });
                    return;
                }
            } catch (Throwable t) {
                onMain(() -> {
                    if (checkCallback != null) checkCallback.onCheckError(t);
                });
                return;
            }
            onMain(() -> offer(update));
        });
    }

    /** 主线程：已忽略的非强制版本到此为止；否则按策略先提示再下载，或直接下载。 */
    private void offer(Update update) {
        // A forced update overrides the ignore flag: forced=true with ignore=true still goes on to
        // hasUpdate and the download.
        if (update.isIgnore() && !update.isForced()) {
            if (checkCallback != null) checkCallback.onCheckIgnore(update);
            return;
        }
        if (checkCallback != null) checkCallback.hasUpdate(update);
        // Without a resumed Activity or a notifier, or when the strategy declines the dialog, the
        // download starts immediately with no prompt.
        Activity activity = ActivityManager.get().resumedActivity();
        if (checkNotifier != null && activity != null && updateStrategy.isShowUpdateDialog(update)) {
            // Both actions are wrapped in onMain because the notifier may invoke them from any
            // thread, while download() and the callbacks run on the main thread.
            checkNotifier.attach(
                    update,
                    () -> onMain(() -> download(update)),
                    () -> onMain(() -> {
                        if (checkCallback != null) checkCallback.onUserCancel();
                    }));
            Dialog dialog = checkNotifier.create(activity);
            if (dialog != null) dialog.show();
        } else {
            download(update);
        }
    }

    /** 主线程：通知下载开始，再到后台线程创建文件、复用或下载。 */
    private void download(Update update) {
        // A second request while a download is running returns silently without any callback; only
        // DownloadRun clears the flag, on completion or failure.
        if (!downloading.compareAndSet(false, true)) return;
        // The callback list is fixed for each run, so a notifier created for this run keeps
        // receiving its events even if the foreground Activity changes.
        List<DownloadCallback> callbacks = new ArrayList<>();
        if (downloadCallback != null) callbacks.add(downloadCallback);
        Activity activity = ActivityManager.get().resumedActivity();
        // foreground decides both whether a progress notifier is attached and which FileCreator
        // method picks the target file.
        boolean foreground = downloadNotifier != null && activity != null && updateStrategy.isShowDownloadDialog();
        if (foreground) {
            // restartDownload re-enters download(), which does nothing until the current run has
            // finished because of the downloading flag.
            downloadNotifier.attach(() -> onMain(() -> download(update)));
            DownloadCallback notifierCallback = downloadNotifier.create(update, activity);
            if (notifierCallback != null) callbacks.add(notifierCallback);
        }
        DownloadRun run = new DownloadRun(update, callbacks);
        // Start is reported directly to the callbacks on the main thread, not through DownloadRun,
        // whose onDownloadStart does nothing.
        for (DownloadCallback callback : callbacks) callback.onDownloadStart();
        EXECUTOR.execute(() -> {
            try {
                File file = foreground ? fileCreator.create(update) : fileCreator.createForDaemon(update);
                // A reused file still goes through the pre-install check inside
                // run.onDownloadComplete.
                if (fileChecker.checkBeforeDownload(update, file)) {
                    // 已有文件校验通过，不再下载。
                    run.onDownloadComplete(file);
                    return;
                }
                // The worker must either call sendDownloadComplete or throw; if it returns without
                // doing either, the downloading flag stays set and later download requests are
                // ignored.
                downloadWorker.getDeclaredConstructor().newInstance().run(this, update, run, file);
            } catch (Throwable t) {
                run.onDownloadError(t);
            }
        });
    }

    /** 主线程：校验通过的文件交给安装策略；安装失败按下载失败报告。 */
    private void install(Update update, File file, List<DownloadCallback> callbacks) {
        // With auto-install off, the flow ends after onDownloadComplete and the file is left where
        // it was downloaded.
        if (!updateStrategy.isAutoInstall()) return;
        try {
            Activity activity = ActivityManager.get().resumedActivity();
            // Prefers the resumed Activity and falls back to the application Context recorded by
            // ActivityManager; both are null only before any Activity was created.
            Context context = activity != null ? activity : ActivityManager.get().applicationContext();
            if (context == null) throw new IllegalStateException("UPDATE_INSTALL_NO_CONTEXT");
            installStrategy.install(context, file.getAbsolutePath(), update);
        } catch (Throwable t) {
            // An install failure reaches the callbacks as onDownloadError after they have already
            // received onDownloadComplete for the same file.
            for (DownloadCallback callback : callbacks) callback.onDownloadError(t);
        }
    }

    /**
     * Throws on the thread that called check(), before any callback runs.
     */
    private static void require(Object value, String name) {
        if (value == null) throw new IllegalStateException("UPDATE_BUILDER_MISSING " + name);
    }

    private static void onMain(Runnable action) {
        // The same-thread check skips posting, so callbacks run synchronously when the caller is
        // already on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else new Handler(Looper.getMainLooper()).post(action);
    }

    /**
     * 一次下载的结果汇总：worker 在后台线程报告进度和完成的文件，完成后先做安装前校验，再回主线程
     * 依次通知各回调并安装。完成或失败只报告一次。
     */
    private final class DownloadRun implements DownloadCallback {

        private final Update update;
        private final List<DownloadCallback> callbacks;
        /**
         * Ensures that exactly one of completion or error is delivered per run, whichever arrives
         * first.
         */
        private final AtomicBoolean finished = new AtomicBoolean(false);

        DownloadRun(Update update, List<DownloadCallback> callbacks) {
            this.update = update;
            this.callbacks = callbacks;
        }

        @Override
        public void onDownloadStart() {
        }

        @Override
        public void onDownloadProgress(long current, long total) {
            // Progress reported after the run has completed or failed is dropped.
            if (finished.get()) return;
            onMain(() -> {
                for (DownloadCallback callback : callbacks) callback.onDownloadProgress(current, total);
            });
        }

        @Override
        public void onDownloadComplete(File file) {
            // The run is marked finished before the pre-install check, so progress and any later
            // error are ignored even while the check runs.
            if (!finished.compareAndSet(false, true)) return;
            try {
                // This runs on the calling thread, normally the worker's background thread; if it
                // throws, completion turns into a download error.
                fileChecker.checkBeforeInstall(update, file);
            } catch (Throwable t) {
                fail(t);
                return;
            }
            onMain(() -> {
                // The flag is cleared before the callbacks and install run, so a callback may
                // start a new download.
                downloading.set(false);
                for (DownloadCallback callback : callbacks) callback.onDownloadComplete(file);
                install(update, file, callbacks);
            });
        }

        @Override
        public void onDownloadError(Throwable t) {
            // An error that arrives after completion or an earlier error has been reported is
            // ignored.
            if (finished.compareAndSet(false, true)) fail(t);
        }

        private void fail(Throwable t) {
            onMain(() -> {
                downloading.set(false);
                for (DownloadCallback callback : callbacks) callback.onDownloadError(t);
            });
        }
    }
}
