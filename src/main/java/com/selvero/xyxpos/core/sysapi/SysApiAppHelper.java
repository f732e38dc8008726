/*
 * Installs, uninstalls, force-stops and clears the cache of Android packages, reporting through
 * four callback interfaces. Install and uninstall first try SysApi, then
 * CoreNativePackageInstaller when INSTALL_PACKAGES or DELETE_PACKAGES is granted, and otherwise
 * open the system confirmation screen. Once a request is accepted, a runnable on the main-looper
 * Handler polls PackageManager every second for up to 90 seconds to confirm the result; installs
 * also listen for package broadcasts. Per-call AtomicBoolean wrappers around the caller's callback
 * drop duplicate results and stop polling once a result is out. Force-stop falls back from a
 * hidden ActivityManager method to am, then to am through su, and cache clearing from a reflective
 * framework call to pm clear --cache-only.
 */
package com.selvero.xyxpos.core.sysapi;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.selvero.xyxpos.core.intent.CoreTrustedExternalActivityResolver;
import com.selvero.xyxpos.core.log.CoreLogger;
import com.selvero.xyxpos.core.permission.CorePermissionManager;
import com.selvero.xyxpos.corebase.R;
import com.fenravel.sdk.sysapi.SysApi;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 应用管理操作的统一入口。
 * <p>
 * 该类优先调用 {@link SysApi} 完成安装与卸载，在底层服务不可用时才使用系统兜底能力，
 * 并通过轮询和广播双重校验提交后的最终包状态。
 */
public class SysApiAppHelper {

    private static final String TAG = "SysApiAppHelper";

    /**
     * 安装与卸载最终状态校验的总时限。
     * <p>
     * 达到该时限后返回"未确认"。
     */
    private static final long APP_OPERATION_VERIFY_TIMEOUT_MS = 90_000;

    /**
     * 轮询应用安装或卸载最终状态的间隔。
     */
    private static final long APP_OPERATION_VERIFY_INTERVAL_MS = 1_000;

    /**
     * Exact trimmed stdout that pm prints when a command succeeds; clearAppCacheOnly compares the
     * whole output with equals, while CommandResult.isSuccess only looks for it as a substring.
     */
    private static final String PM_SUCCESS = "Success";
    /**
     * Checked with checkCallingOrSelfPermission before the reflective framework cache call;
     * without it requestFrameworkCacheClear returns false and the pm command path runs instead.
     */
    private static final String CACHE_ONLY_PERMISSION =
            "android.permission.INTERNAL_DELETE_CACHE_FILES";
    /**
     * This interface name is used three ways: it is loaded with Class.forName to build the proxy,
     * passed as a parameter type to the reflective deleteApplicationCacheFiles call, and enforced
     * as the descriptor on incoming binder transactions.
     */
    private static final String CACHE_OBSERVER_INTERFACE =
            "android.content.pm.IPackageDataObserver";
    /**
     * Cap applied by summarizeFailureMessage; for example, a 300-character message becomes its
     * first 240 characters followed by "...".
     */
    private static final int MAX_FAILURE_MESSAGE_LENGTH = 240;
    /**
     * Install and uninstall verification runnables are posted to this handler, so the polling, the
     * PackageManager lookups inside it and the callbacks fired from it all run on the main thread.
     */
    private static final Handler APP_OPERATION_HANDLER =
            new Handler(Looper.getMainLooper());

    /** 判断 SysApi 是否已经启动并可直接调用 */
    public static boolean isSysApiAvailable(Context context) {
        // Any exception from SysApiManager is reported as unavailable instead of propagating, the
        // same as a null SysApi.
        try {
            return SysApiManager.getInstance(context).getSysApi() != null;
        } catch (Exception e) {
            Log.w(TAG, "检查 SysApi 可用状态失败: " + getThrowableMessage(e));
            return false;
        }
    }

    /**
     * 安装 APK。
     * <p>
     * 调用方只能提交请求，真正确认安装结果的是最终状态校验。
     * 降级安装时必须由用户通过系统确认页授权。
     *
     * @param context Context
     * @param apkPath APK 文件路径
     * @param callback 安装回调
     */
    public static void installApp(Context context, String apkPath, InstallCallback callback) {
        // Wraps the caller's callback so that each checkCurrent call below aborts the whole flow
        // with CancellationException when execution is cancelled or the caller's canSubmit returns
        // false.
        InstallSubmission submission = new InstallSubmission(callback);
        submission.checkCurrent();
        // The application context is kept for the receiver and the verification loop because both
        // outlive this call; the original context is still passed to SysApiManager, the permission
        // checks and the fallbacks.
        Context appContext = context.getApplicationContext() != null ?
                context.getApplicationContext() : context;
        Log.i(TAG, "installApp: 准备安装 APK, fileState=" + describeFileState(apkPath));
        // The baseline must be captured before any request is sent; taken later, a same-version
        // reinstall could not be told apart from the copy that was already installed.
        InstallVerification verification = createInstallVerification(appContext, apkPath);
        submission.checkCurrent();
        // A missing, empty or unparsable APK fails at once, before any receiver is registered or
        // request submitted.
        if (verification == null) {
            notifyInstallFailure(callback, "APK文件不存在、损坏或无法解析包信息");
            return;
        }
        // 回调入口只有提交接收和最终校验两类，保证调用方最多收到一次成功
        AtomicBoolean terminalCallbackDelivered = new AtomicBoolean(false);
        // Set once an unconfirmed report has gone out; together with the terminal flag it makes
        // canSubmit false, which ends the polling loop at its next run.
        AtomicBoolean unconfirmedCallbackDelivered = new AtomicBoolean(false);
        // Whichever terminal path runs first takes the receiver with getAndSet(null), so the
        // receiver is unregistered at most once even if several paths race.
        AtomicReference<BroadcastReceiver> installReceiverRef = new AtomicReference<>();
        Context capturedContext = appContext;
        // Deduplicating wrapper that both the broadcast receiver and the polling loop report to;
        // the first success or failure wins and any later report is dropped.
        InstallCallback terminalCallback = new InstallCallback() {
            @Override
            public boolean canSubmit() {
                // 任一终结或未确认回调已经送出后，不再允许继续提交
                return !terminalCallbackDelivered.get()
                        && !unconfirmedCallbackDelivered.get();
            }

            @Override
            public void onSuccess() {
                if (terminalCallbackDelivered.compareAndSet(false, true)) {
                    unregisterInstallSuccessReceiver(capturedContext,
                            installReceiverRef.getAndSet(null));
                    notifyInstallSuccess(callback);
                }
            }

            @Override
            public void onFailure(String message) {
                if (terminalCallbackDelivered.compareAndSet(false, true)) {
                    unregisterInstallSuccessReceiver(capturedContext,
                            installReceiverRef.getAndSet(null));
                    notifyInstallFailure(callback, message);
                }
            }

            @Override
            public void onUnconfirmed(String message) {
                // An unconfirmed report is suppressed once a success or failure has been
                // delivered, and is itself delivered at most once.
                if (!terminalCallbackDelivered.get()
                        && unconfirmedCallbackDelivered.compareAndSet(false, true)) {
                    unregisterInstallSuccessReceiver(capturedContext,
                            installReceiverRef.getAndSet(null));
                    notifyInstallUnconfirmed(callback, message);
                }
            }
        };

        // Adapts submission outcomes: an accepted submission, signalled as success here, only
        // starts verification, while failure and unconfirmed pass straight to the terminal
        // wrapper.
        InstallCallback verificationCallback = new InstallCallback() {
            @Override
            public void onSuccess() {
                verifyInstallResult(capturedContext, verification, terminalCallback);
            }

            @Override
            public void onFailure(String message) {
                terminalCallback.onFailure(message);
            }

            @Override
            public void onUnconfirmed(String message) {
                terminalCallback.onUnconfirmed(message);
            }
        };

        try {
            // Registered before any request is sent so that a broadcast arriving quickly is not
            // missed; the reference may hold null when registration failed, leaving polling as the
            // only confirmation.
            installReceiverRef.set(registerInstallSuccessReceiver(
                    appContext, verification, terminalCallback));

            // 发起安装请求前确认任务仍未取消
            submission.checkCurrent();
            // A null result here sends the flow to the branch that uses CoreNativePackageInstaller
            // or the system install screen.
            SysApi api = SysApiManager.getInstance(context).awaitSysApi(2000);
            if (api != null) {
                try {
                    Log.i(TAG, "installApp: 调用 SysApi 前文件状态 fileState="
                            + describeFileState(apkPath));
                    // 调用 SysApi 前再次确认任务仍有效
                    submission.checkCurrent();
                    api.installApp(apkPath);
                } catch (Exception | LinkageError e) {
                    // A cause that marks cancellation is rethrown here instead of being logged as
                    // a vendor failure.
                    SysApiManager.throwIfExecutionCancelled(e);
                    // 厂商方法失败时请求可能已被执行，仍转入最终状态校验
                    logVendorFailure("install", apkPath, e);
                    // Verification still runs: if the install happened anyway, the poll or
                    // broadcast confirms it; otherwise the caller gets an unconfirmed result after
                    // 90 seconds.
                    verificationCallback.onSuccess();
                    return;
                }
                Log.i(TAG, "SysApi 安装请求已提交，等待校验最终状态: " + apkPath);
                // SysApi 提交成功不代表安装完成，由最终状态校验确认
                verificationCallback.onSuccess();
            } else {
                Log.w(TAG, "SysApi 不可用，使用降级方法安装, fileState=" + describeFileState(apkPath));
                submission.checkCurrent();
                // 拥有 INSTALL_PACKAGES 权限时使用原生安装器
                if (CorePermissionManager.isGranted(context, Manifest.permission.INSTALL_PACKAGES)) {
                    // The installer's checkCurrent hook routes into the same submission check, so
                    // it can abort on cancellation or on canSubmit turning false.
                    CoreNativePackageInstaller.install(context, new File(apkPath),
                            new CoreNativePackageInstaller.Callback() {
                                @Override
                                public void checkCurrent() {
                                    submission.checkCurrent();
                                }

                                @Override
                                public void onSubmitted() {
                                    // 提交成功不代表安装完成，仍由包版本校验确认
                                    verificationCallback.onSuccess();
                                }

                                @Override
                                public void onFailure(String message) {
                                    verificationCallback.onFailure(message);
                                }
                            });
                    // Returns right away because the native installer reports asynchronously
                    // through the callback above.
                    return;
                }
                // 打开系统安装页需要安装未知应用权限
                boolean installPackageAllowed = CorePermissionManager.canInstallPackages(context);
                submission.checkCurrent();
                // Even when the settings page opens, the request ends as a failure; the caller has
                // to retry after the permission is granted.
                if (!installPackageAllowed) {
                    String message;
                    if (CorePermissionManager.openInstallPackageSettings(context)) {
                        message = "未授予安装未知应用权限，已打开系统授权页，请授权后重试";
                    } else {
                        message = "未授予安装未知应用权限，且无法打开系统授权页";
                    }
                    Log.w(TAG, message);
                    verificationCallback.onFailure(message);
                    return;
                }
                submission.checkCurrent();
                // 打开系统安装页成功后转入最终状态校验
                installAppFallback(context, apkPath, verificationCallback, submission);
            }
        } catch (CancellationException e) {
            // On cancellation no terminal callback will run, so the receiver is removed here
            // before the exception propagates.
            unregisterInstallSuccessReceiver(appContext, installReceiverRef.getAndSet(null));
            throw e;
        }
    }

    /**
     * 卸载应用。
     * <p>
     * 框架只提交请求并等待最终状态，绝不替用户处理系统确认页。
     *
     * @param context Context
     * @param packageName 包名
     * @param callback 卸载回调
     */
    public static void uninstallApp(Context context, String packageName, UninstallCallback callback) {
        // Checking cancellation first makes a cancelled execution throw instead of reporting any
        // result.
        SysApiManager.throwIfExecutionCancelled(null);
        // The same name is later used in a package URI and passed to SysApi, so names outside the
        // dotted identifier pattern are rejected early.
        if (!isSafePackageName(packageName)) {
            notifyUninstallFailure(callback, "包名不合法: " + packageName);
            return;
        }
        Context appContext = context.getApplicationContext() != null ?
                context.getApplicationContext() : context;
        try {
            // An absent package fails immediately; otherwise the verification loop would report
            // success on its very first poll.
            if (getInstalledPackageInfo(appContext, packageName) == null) {
                notifyUninstallFailure(callback, "应用未安装: " + packageName);
                return;
            }
        } catch (RuntimeException e) {
            SysApiManager.throwIfExecutionCancelled(e);
            notifyUninstallFailure(callback, "无法读取应用安装状态: " + getThrowableMessage(e));
            return;
        }
        // Shared with verifyUninstallResult, so the polling loop stops as soon as any result,
        // including unconfirmed, has gone to the caller.
        AtomicBoolean finished = new AtomicBoolean(false);
        UninstallCallback terminalCallback = new UninstallCallback() {
            @Override
            public void onSuccess() {
                if (finished.compareAndSet(false, true)) {
                    notifyUninstallSuccess(callback);
                }
            }

            @Override
            public void onFailure(String message) {
                if (finished.compareAndSet(false, true)) {
                    notifyUninstallFailure(callback, message);
                }
            }

            @Override
            public void onUnconfirmed(String message) {
                // Unlike the install flow, unconfirmed is terminal here: it sets the same flag and
                // blocks any later success or failure.
                if (finished.compareAndSet(false, true) && callback != null) {
                    callback.onUnconfirmed(message);
                }
            }
        };
        Context capturedContext = appContext;
        // Adapts submission outcomes: an accepted submission only starts polling for the package
        // to disappear, while failure and unconfirmed are passed through.
        UninstallCallback verificationCallback = new UninstallCallback() {
            @Override
            public void onSuccess() {
                verifyUninstallResult(capturedContext, packageName, terminalCallback, finished);
            }

            @Override
            public void onFailure(String message) {
                terminalCallback.onFailure(message);
            }

            @Override
            public void onUnconfirmed(String message) {
                terminalCallback.onUnconfirmed(message);
            }
        };

        // If awaitSysApi returns null, the branch below uses CoreNativePackageInstaller or the
        // system uninstall screen.
        SysApi api = SysApiManager.getInstance(context).awaitSysApi(2000);
        if (api != null) {
            try {
                SysApiManager.throwIfExecutionCancelled(null);
                api.uninstallApp(packageName);
            } catch (Exception | LinkageError e) {
                SysApiManager.throwIfExecutionCancelled(e);
                logVendorFailure("uninstall", packageName, e);
                // A vendor error still leads to verification because the package may already have
                // been removed.
                verificationCallback.onSuccess();
                return;
            }
            Log.i(TAG, "SysApi 卸载请求已提交，等待校验最终状态: " + packageName);
            verificationCallback.onSuccess();
        } else {
            Log.w(TAG, "SysApi 不可用，使用降级方法卸载");
            // 进入降级卸载前确认任务未取消
            SysApiManager.throwIfExecutionCancelled(null);
            // Holding DELETE_PACKAGES lets CoreNativePackageInstaller submit the uninstall; its
            // callback feeds the same verification adapter.
            if (CorePermissionManager.isGranted(context, Manifest.permission.DELETE_PACKAGES)) {
                CoreNativePackageInstaller.uninstall(context, packageName,
                        new CoreNativePackageInstaller.Callback() {
                            @Override
                            public void checkCurrent() {
                                SysApiManager.throwIfExecutionCancelled(null);
                            }

                            @Override
                            public void onSubmitted() {
                                verificationCallback.onSuccess();
                            }

                            @Override
                            public void onFailure(String message) {
                                verificationCallback.onFailure(message);
                            }
                        });
                return;
            }
            // Without the permission the system uninstall screen is opened and the user decides;
            // verification then waits for the package to disappear.
            uninstallAppFallback(context, packageName, verificationCallback);
        }
    }

    /**
     * The logcat warning omits the target; the package name or APK path and the full stack trace
     * go only to CoreLogger.network.
     */
    private static void logVendorFailure(String operation, String target,
                                         Throwable throwable) {
        Log.w(TAG, "SYSAPI operation=" + operation
                + " submission unconfirmed; verify original operation");
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        CoreLogger.network(TAG, "SYSAPI operation=" + operation
                + ", target=" + target + "\n" + writer, "", true);
    }

    /**
     * 关闭应用
     *
     * @param context Context
     * @param packageName 包名
     * @param callback 关闭回调
     */
    public static void closeApp(Context context, String packageName, CloseCallback callback) {
        if (!isSafePackageName(packageName)) {
            notifyCloseFailure(callback, "包名不合法: " + packageName);
            return;
        }
        // 强制停止自身后无法继续投递结果，该约束必须在命令调用前阻断
        if (TextUtils.equals(context.getPackageName(), packageName)) {
            notifyCloseFailure(callback, "不能关闭DMS自身，否则无法回写执行结果");
            return;
        }
        // The package must be installed; an error while reading its state is reported as a failure
        // instead of being thrown.
        try {
            if (getInstalledPackageInfo(context, packageName) == null) {
                notifyCloseFailure(callback, "应用未安装: " + packageName);
                return;
            }
        } catch (RuntimeException e) {
            notifyCloseFailure(callback, "无法读取应用安装状态: " + getThrowableMessage(e));
            return;
        }
        Log.i(TAG, "关闭应用: " + packageName);

        try {
            // A shell step that times out anywhere in the fallback chain surfaces here and becomes
            // the localized timeout message.
            forceStopAppFallback(context, packageName, callback);
        } catch (CommandTimedOutException e) {
            notifyCloseFailure(callback, context.getString(R.string.core_base_request_timeout));
        }
    }

    /**
     * 清理应用缓存
     *
     * @param context Context
     * @param packageName 包名
     * @param callback 清理缓存回调
     */
    public static void clearAppCache(Context context, String packageName, ClearCacheCallback callback) {
        if (!isSafePackageName(packageName)) {
            notifyClearCacheFailure(callback, "包名不合法: " + packageName);
            return;
        }
        try {
            if (getInstalledPackageInfo(context, packageName) == null) {
                notifyClearCacheFailure(callback, "应用未安装: " + packageName);
                return;
            }
        } catch (RuntimeException e) {
            notifyClearCacheFailure(callback, "无法读取应用安装状态: " + getThrowableMessage(e));
            return;
        }
        Log.i(TAG, "清理应用缓存: " + packageName);
        try {
            // The framework path returns true once it has delivered a result itself; false means
            // the permission or hidden method was unavailable, and only then does the command path
            // run.
            if (!requestFrameworkCacheClear(context, packageName, callback)) {
                clearAppCacheOnly(context, packageName, callback);
            }
        } catch (CommandTimedOutException e) {
            // Thrown either by the 30-second observer wait or by a pm command that exceeded its
            // limit.
            notifyClearCacheFailure(callback, context.getString(R.string.core_base_request_timeout));
        }
    }

    /** 创建安装最终状态校验所需的安装前基线 */
    private static InstallVerification createInstallVerification(
            Context context,
            String apkPath) {
        // Missing paths, directories and zero-length files are rejected before any parsing.
        File apkFile = new File(apkPath);
        if (!apkFile.exists() || !apkFile.isFile() || apkFile.length() <= 0) {
            Log.e(TAG, "APK文件无效: " + apkPath);
            return null;
        }
        PackageInfo archiveInfo;
        try {
            PackageManager pm = context.getPackageManager();
            // Flags 0 are enough because only the package name and version code are read from the
            // archive.
            archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
        } catch (RuntimeException e) {
            SysApiManager.throwIfExecutionCancelled(e);
            Log.e(TAG, "解析APK包信息失败: " + apkPath, e);
            return null;
        }
        // Without a package name there is nothing to poll or match broadcasts against, so the
        // baseline cannot be built.
        if (archiveInfo == null || TextUtils.isEmpty(archiveInfo.packageName)) {
            Log.e(TAG, "无法从APK中解析包名: " + apkPath);
            return null;
        }
        PackageInfo previous;
        try {
            // The currently installed package, if any, becomes the baseline; NameNotFound yields
            // null and means a fresh install.
            previous = getInstalledPackageInfo(context, archiveInfo.packageName);
        } catch (RuntimeException e) {
            // A cancellation cause propagates; any other read error makes installApp fail with the
            // generic invalid-APK message.
            SysApiManager.throwIfExecutionCancelled(e);
            Log.e(TAG, "读取安装前应用状态失败 packageName=" + archiveInfo.packageName, e);
            return null;
        }
        // Example: an APK with version 12 over an installed version 10 last updated at T gives
        // (pkg, 12, true, 10, T); with nothing installed it gives (pkg, 12, false, -1, 0).
        return new InstallVerification(
                archiveInfo.packageName,
                getPackageVersionCode(archiveInfo),
                previous != null,
                previous == null ? -1 : getPackageVersionCode(previous),
                previous == null ? 0 : previous.lastUpdateTime);
    }

    /**
     * 手动检查 APK 对应的版本是否已经安装
     */
    public static boolean isApkInstallVerified(Context context, String apkPath) {
        // Unlike isInstallVerified there is no update-time baseline here, so a matching version
        // code alone counts, and every error returns false instead of propagating.
        File apkFile = new File(apkPath);
        if (!apkFile.exists() || !apkFile.isFile() || apkFile.length() <= 0) {
            Log.e(TAG, "手动检查 APK 文件无效: " + apkPath);
            return false;
        }
        PackageInfo archiveInfo;
        try {
            archiveInfo = context.getPackageManager().getPackageArchiveInfo(
                    apkFile.getAbsolutePath(), 0);
        } catch (RuntimeException e) {
            Log.e(TAG, "手动检查解析 APK 包信息失败: " + apkPath, e);
            return false;
        }
        if (archiveInfo == null || TextUtils.isEmpty(archiveInfo.packageName)) {
            Log.e(TAG, "手动检查无法从 APK 中解析包名: " + apkPath);
            return false;
        }
        PackageInfo installed;
        try {
            installed = getInstalledPackageInfo(context, archiveInfo.packageName);
        } catch (RuntimeException e) {
            Log.e(TAG, "手动检查应用安装状态失败 packageName="
                    + archiveInfo.packageName, e);
            return false;
        }
        // 要求已安装版本与 APK 版本完全一致
        return installed != null
                && getPackageVersionCode(installed)
                == getPackageVersionCode(archiveInfo);
    }

    /** 注册 Android 系统发送的安装成功广播接收器 */
    private static BroadcastReceiver registerInstallSuccessReceiver(
            Context context,
            InstallVerification verification,
            InstallCallback callback) {
        // The broadcast is only a faster trigger; the receiver re-reads the installed package and
        // applies the same rule as the polling loop.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                if (intent == null) return;
                Uri data = intent.getData();
                // Package broadcasts carry a package: URI whose scheme-specific part is the
                // package name; a missing URI yields an empty name, which never equals the
                // non-empty expected name.
                String packageName = data == null ? "" : data.getSchemeSpecificPart();
                if (!TextUtils.equals(verification.packageName, packageName)) return;
                PackageInfo current;
                try {
                    // Errors are logged and the broadcast ignored, leaving polling to decide the
                    // result.
                    current = getInstalledPackageInfo(context, verification.packageName);
                } catch (RuntimeException e) {
                    Log.e(TAG, "安装成功广播后读取包信息失败 packageName="
                            + verification.packageName, e);
                    return;
                }
                if (isInstallVerified(verification, current)) {
                    Log.i(TAG, "收到系统安装成功广播 packageName=" + verification.packageName);
                    // Goes to the deduplicating terminal callback, which also unregisters this
                    // receiver.
                    notifyInstallSuccess(callback);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        // ADDED covers first installs, while REPLACED covers updates and reinstalls over an
        // existing package.
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        try {
            // From API 33 the export state is passed explicitly; RECEIVER_NOT_EXPORTED stops other
            // apps from sending to this receiver while the system's package broadcasts still
            // arrive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
            return receiver;
        } catch (Exception e) {
            // A failed registration is not fatal and yields null, except for cancellation, where
            // the receiver is removed in case it had been registered and the cancellation
            // propagates.
            try {
                SysApiManager.throwIfExecutionCancelled(e);
            } catch (CancellationException cancellation) {
                unregisterInstallSuccessReceiver(context, receiver);
                throw cancellation;
            }
            Log.w(TAG, "注册系统安装成功广播失败: " + getThrowableMessage(e));
            return null;
        }
    }

    /** 解绑安装成功广播接收器 */
    private static void unregisterInstallSuccessReceiver(Context context,
                                                         BroadcastReceiver receiver) {
        // A null receiver comes from a failed registration or from a path that already took and
        // unregistered it.
        if (receiver == null) return;
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception ignored) {
            // 接收器可能已被取消注册
        }
    }

    /**
     * 轮询校验安装最终状态，超时后回调未确认
     */
    private static void verifyInstallResult(
            Context context,
            InstallVerification verification,
            InstallCallback callback) {
        // The deadline starts when verification starts, not when the request was sent, so the loop
        // runs roughly 90 polls one second apart.
        long deadline = SystemClock.elapsedRealtime() + APP_OPERATION_VERIFY_TIMEOUT_MS;
        APP_OPERATION_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                // 回调已不允许继续提交时停止校验
                if (callback != null && !callback.canSubmit()) {
                    return;
                }
                PackageInfo current;
                try {
                    // Read errors are retried on the same schedule and become unconfirmed only
                    // once the deadline has passed.
                    current = getInstalledPackageInfo(context, verification.packageName);
                } catch (RuntimeException e) {
                    if (SystemClock.elapsedRealtime() >= deadline) {
                        String error = "安装请求已提交，但无法确认最终状态: "
                                + getThrowableMessage(e);
                        Log.e(TAG, error, e);
                        notifyInstallUnconfirmed(callback, error);
                        return;
                    }
                    APP_OPERATION_HANDLER.postDelayed(this,
                            APP_OPERATION_VERIFY_INTERVAL_MS);
                    return;
                }
                // Success stops the loop because the runnable is not reposted, and the terminal
                // wrapper ignores any later duplicate from the broadcast receiver.
                if (isInstallVerified(verification, current)) {
                    long versionCode = getPackageVersionCode(current);
                    Log.i(TAG, "应用安装最终状态校验成功 packageName="
                            + verification.packageName
                            + ", versionCode=" + versionCode);
                    notifyInstallSuccess(callback);
                } else if (SystemClock.elapsedRealtime() >= deadline) {
                    String error = "安装请求已提交，但90秒内未检测到目标版本 packageName="
                            + verification.packageName
                            + ", expectedVersionCode="
                            + verification.expectedVersionCode;
                    Log.e(TAG, error);
                    notifyInstallUnconfirmed(callback, error);
                } else {
                    APP_OPERATION_HANDLER.postDelayed(this,
                            APP_OPERATION_VERIFY_INTERVAL_MS);
                }
            }
        });
    }

    /**
     * 判断安装是否完成
     * 已安装版本必须等于预期版本
     * 同版本覆盖安装还要求更新时间晚于安装前基线
     */
    private static boolean isInstallVerified(
            InstallVerification verification,
            PackageInfo current) {
        // Examples with expected 12: installed 11 is rejected; fresh install at 12 passes; 10 to
        // 12 passes on version alone; 12 over 12 updated at T passes only once lastUpdateTime
        // exceeds T, otherwise the old copy would count.
        if (current == null
                || getPackageVersionCode(current) != verification.expectedVersionCode) {
            return false;
        }
        // 同版本覆盖必须靠更新时间判断
        return !verification.previouslyInstalled
                || verification.previousVersionCode != verification.expectedVersionCode
                || current.lastUpdateTime > verification.previousUpdateTime;
    }

    /** 轮询校验卸载最终状态，超时后回调未确认 */
    private static void verifyUninstallResult(
            Context context,
            String packageName,
            UninstallCallback callback,
            AtomicBoolean finished) {
        // As with install, the 90-second window starts now and the package is polled once per
        // second on the main looper.
        long deadline = SystemClock.elapsedRealtime() + APP_OPERATION_VERIFY_TIMEOUT_MS;
        APP_OPERATION_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                // The shared flag stops polling once any result has been delivered, including one
                // from a path outside this loop.
                if (finished.get()) {
                    return;
                }
                PackageInfo current;
                try {
                    current = getInstalledPackageInfo(context, packageName);
                } catch (RuntimeException e) {
                    if (SystemClock.elapsedRealtime() >= deadline) {
                        String error = "卸载请求已提交，但无法确认最终状态: "
                                + getThrowableMessage(e);
                        Log.e(TAG, error, e);
                        if (callback != null) {
                            callback.onUnconfirmed(error);
                        }
                        return;
                    }
                    APP_OPERATION_HANDLER.postDelayed(this,
                            APP_OPERATION_VERIFY_INTERVAL_MS);
                    return;
                }
                // A null lookup means NameNotFoundException, which is taken as the package being
                // gone.
                if (current == null) {
                    Log.i(TAG, "应用卸载最终状态校验成功 packageName=" + packageName);
                    notifyUninstallSuccess(callback);
                } else if (SystemClock.elapsedRealtime() < deadline) {
                    APP_OPERATION_HANDLER.postDelayed(this,
                            APP_OPERATION_VERIFY_INTERVAL_MS);
                } else {
                    String error = "卸载请求已提交，但90秒后应用仍存在: "
                            + packageName;
                    Log.e(TAG, error);
                    if (callback != null) {
                        callback.onUnconfirmed(error);
                    }
                }
            }
        });
    }

    /**
     * Only NameNotFoundException maps to null; other runtime errors from PackageManager propagate,
     * and each caller handles them separately.
     */
    private static PackageInfo getInstalledPackageInfo(Context context,
                                                       String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns -1 for null; from API 28 the long version code, which includes the major part, is
     * used, otherwise the deprecated int versionCode.
     */
    private static long getPackageVersionCode(PackageInfo packageInfo) {
        if (packageInfo == null) {
            return -1;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode()
                : packageInfo.versionCode;
    }

    /**
     * 应用安装降级方法：打开系统安装确认页。
     * <p>
     * 该方法只负责启动系统确认页，最终安装结果仍必须由包版本校验确认
     */
    private static void installAppFallback(
            Context context,
            String apkPath,
            InstallCallback callback,
            InstallSubmission submission) {
        File file = new File(apkPath);

        Log.i(TAG, "installAppFallback: 准备打开系统安装页 fileState="
                + describeFileState(file));
        // A missing file fails directly through the callback without attempting the install
        // screen.
        if (!file.exists()) {
            Log.e(TAG, "APK 文件不存在: " + apkPath + ", fileState=" + describeFileState(file));
            if (callback != null) {
                callback.onFailure("APK 文件不存在");
            }
            return;
        }

        try {
            submission.checkCurrent();
            openSystemInstallPage(context, file, submission);
            // 该分支只能确认安装确认页已经打开
            // 实际安装结果必须等待用户授权后的包版本校验
            Log.i(TAG, "使用降级方法打开系统安装确认页: " + apkPath);
            // Here the callback is the verification adapter, so reporting success only starts
            // version polling; it does not tell the caller the app is installed.
            notifyInstallSuccess(callback);
        } catch (Exception e) {
            // A cancellation cause propagates; any other exception, including a missing trusted
            // installer, becomes a failure.
            SysApiManager.throwIfExecutionCancelled(e);
            String error = getThrowableMessage(e);
            Log.e(TAG, "降级方法打开系统安装确认页失败: " + error, e);
            notifyInstallFailure(callback, "无法打开系统安装确认页: " + error);
        }
    }

    private static void openSystemInstallPage(
            Context context,
            File file,
            InstallSubmission submission) {
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The authority is this package's name plus .fileProvider, which must match a declared
        // FileProvider authority; otherwise getUriForFile throws, and installAppFallback reports
        // that as a failure.
        Uri apkUri = FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".fileProvider",
                file);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Putting the URI in ClipData lets the read-grant flag cover it for the receiving activity
        // as well as the data URI.
        intent.setClipData(ClipData.newRawUri("apk", apkUri));
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
        // The result must name an explicit component, since its package receives the URI grant
        // below; a null result aborts with IllegalStateException.
        Intent trustedIntent =
                CoreTrustedExternalActivityResolver.bindToSystemHandler(context, intent);
        if (trustedIntent == null) {
            throw new IllegalStateException("未找到可信系统安装器");
        }
        Uri trustedUri = trustedIntent.getData();
        if (trustedUri != null) {
            // Grants read access directly to the resolved installer's package, in addition to the
            // grant carried by the intent flags.
            context.grantUriPermission(
                    trustedIntent.getComponent().getPackageName(),
                    trustedUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // 启动系统安装器前再次确认任务仍有效
        submission.checkCurrent();
        context.startActivity(trustedIntent);
    }

    /**
     * 应用卸载降级方法：打开系统卸载确认页。
     */
    private static void uninstallAppFallback(
            Context context,
            String packageName,
            UninstallCallback callback) {
        try {
            // ACTION_DELETE with a package: URI opens the system uninstall confirmation for that
            // package.
            Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // 打开卸载确认页前确认任务未取消
            SysApiManager.throwIfExecutionCancelled(null);
            context.startActivity(intent);
            Log.i(TAG, "已打开系统卸载确认页 packageName=" + packageName);
            // Here the callback is the verification adapter, so this starts polling until the
            // package disappears or 90 seconds pass.
            notifyUninstallSuccess(callback);
        } catch (Exception e) {
            SysApiManager.throwIfExecutionCancelled(e);
            String throwableMessage = getThrowableMessage(e);
            Log.e(TAG, "打开系统卸载确认页失败: " + throwableMessage, e);
            notifyUninstallFailure(callback, "无法打开系统卸载确认页: " + throwableMessage);
        }
    }

    /**
     * 应用关闭降级方法：使用系统隐藏接口，失败时依次尝试am force-stop和root权限的am force-stop。
     */
    private static void forceStopAppFallback(Context context,
                                             String packageName,
                                             CloseCallback callback) {
        // Stays null only when the reflective call returns without an exception; otherwise it
        // records why the shell fallbacks ran and appears in the final log.
        String reflectionError = null;
        try {
            ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                throw new IllegalStateException("ActivityManager不可用");
            }
            // forceStopPackage is a hidden method requiring FORCE_STOP_PACKAGES; a missing method,
            // or a SecurityException wrapped in InvocationTargetException, sends the flow to the
            // shell commands.
            Method method = activityManager.getClass()
                    .getDeclaredMethod("forceStopPackage", String.class);
            method.setAccessible(true);
            method.invoke(activityManager, packageName);
        } catch (Exception e) {
            reflectionError = getThrowableMessage(e);
            Log.w(TAG, "系统隐藏接口关闭应用失败，尝试am命令: "
                    + packageName + ", error=" + reflectionError);
        }
        if (reflectionError == null) {
            // A call that returns does not prove the stop, so the stopped flag is still checked.
            verifyAppStopped(context, packageName, callback);
            return;
        }

        // Runs with this app's own permissions; executeCommand may throw CommandTimedOutException,
        // which closeApp catches.
        CommandResult ordinaryResult =
                executeCommand("am", "force-stop", packageName);
        // A zero exit code alone is not trusted, because am can exit 0 while printing a security
        // error.
        if (isForceStopCommandSuccess(ordinaryResult)) {
            verifyAppStopped(context, packageName, callback);
            return;
        }

        Log.w(TAG, "普通am命令关闭应用失败，尝试root权限: " + packageName
                + ", result=" + ordinaryResult.getMessage());
        CommandResult rootResult =
                executeCommand("su", "-c", "am force-stop " + packageName);
        if (isForceStopCommandSuccess(rootResult)) {
            verifyAppStopped(context, packageName, callback);
            return;
        }

        Log.e(TAG, "关闭应用失败: " + packageName
                + ", result=缺少FORCE_STOP_PACKAGES或root能力，无法静默关闭其它应用"
                + ", reflection=" + reflectionError
                + ", command=" + ordinaryResult.merge(rootResult).getMessage());
        notifyCloseFailure(callback, "缺少FORCE_STOP_PACKAGES或root能力，无法静默关闭其它应用");
    }

    /** 只有应用已进入停止状态时才回调成功 */
    private static void verifyAppStopped(Context context, String packageName,
                                         CloseCallback callback) {
        // Checked once, right after the stop, with no polling; the system sets FLAG_STOPPED when a
        // package is force-stopped and clears it when the package next runs.
        try {
            PackageInfo packageInfo = getInstalledPackageInfo(context, packageName);
            if (packageInfo != null && packageInfo.applicationInfo != null
                    && (packageInfo.applicationInfo.flags
                    & ApplicationInfo.FLAG_STOPPED) != 0) {
                notifyCloseSuccess(callback);
                return;
            }
        } catch (RuntimeException e) {
            // A read error falls through to the failure path below rather than propagating.
            Log.e(TAG, "读取应用停止状态失败 packageName=" + packageName, e);
        }
        Log.w(TAG, "未确认应用已停止 packageName=" + packageName);
        notifyCloseFailure(callback,
                context.getString(R.string.core_base_request_failed));
    }

    /**
     * 通过系统缓存清理接口清理缓存
     * 无权限或接口不可用时返回false，由调用方降级处理
     */
    private static boolean requestFrameworkCacheClear(
            Context context,
            String packageName,
            ClearCacheCallback callback) {
        // Without this permission the reflective call is not attempted at all.
        if (context.checkCallingOrSelfPermission(CACHE_ONLY_PERMISSION)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // 只接受与本次请求包名一致的回调
        CountDownLatch completed = new CountDownLatch(1);
        // Written on the binder thread before countDown, so the waiting thread sees the value once
        // await returns.
        AtomicBoolean succeeded = new AtomicBoolean();
        // Receives the observer's single call as the first transaction, carrying the package name
        // followed by an int where non-zero means success.
        Binder binder = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data,
                                         Parcel reply, int flags)
                    throws RemoteException {
                // Other transaction codes, such as interface queries, get the default Binder
                // handling.
                if (code != IBinder.FIRST_CALL_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }
                // Rejects a parcel whose interface token does not match the observer descriptor.
                data.enforceInterface(CACHE_OBSERVER_INTERFACE);
                String observedPackage = data.readString();
                // Callbacks for any other package are acknowledged but ignored, which leaves the
                // latch open.
                if (packageName.equals(observedPackage)) {
                    succeeded.set(data.readInt() != 0);
                    completed.countDown();
                }
                return true;
            }
        };
        try {
            Class<?> observerInterface = Class.forName(CACHE_OBSERVER_INTERFACE);
            // The framework only needs asBinder from the observer to obtain the Binder it sends
            // across; every other proxy method returns null.
            Object observer = Proxy.newProxyInstance(
                    context.getClassLoader(),
                    new Class[]{observerInterface},
                    (proxy, method, args) -> "asBinder".equals(method.getName())
                            ? binder : null);
            // Looked up by name with the observer interface as a parameter type; a missing method
            // raises a ReflectiveOperationException, handled below as unavailable.
            Method deleteCache = PackageManager.class.getMethod(
                    "deleteApplicationCacheFiles", String.class, observerInterface);
            deleteCache.invoke(context.getPackageManager(), packageName, observer);
        } catch (InvocationTargetException e) {
            // A SecurityException from the firmware means the call certainly did not run, so
            // falling back is allowed.
            if (e.getCause() instanceof SecurityException) {
                Log.w(TAG, "固件拒绝缓存专用接口 packageName=" + packageName, e);
                return false;
            }
            // 调用结果未知，不降级，继续等待系统回调
            Log.e(TAG, "缓存专用接口调用结果未知 packageName=" + packageName, e);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w(TAG, "缓存专用接口不可用 packageName=" + packageName, e);
            return false;
        }
        try {
            // Blocks the calling thread for at most 30 seconds; a timeout becomes
            // CommandTimedOutException, which clearAppCache turns into the timeout message.
            if (!completed.await(30, TimeUnit.SECONDS)) {
                throw new CommandTimedOutException();
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the interruption is turned into a
            // cancellation.
            Thread.currentThread().interrupt();
            throw new CancellationException("cache operation interrupted");
        }
        if (succeeded.get()) {
            notifyClearCacheSuccess(callback);
        } else {
            notifyClearCacheFailure(callback, context.getString(
                    R.string.core_base_failed_to_clear_cache));
        }
        // True tells clearAppCache a result has already been delivered, so the command fallback
        // must not run.
        return true;
    }

    private static boolean supportsCacheOnlyCommand(Context context) {
        UserManager userManager =
                (UserManager) context.getSystemService(Context.USER_SERVICE);
        // Only the system user may use the command path; on secondary users this returns false and
        // the clear fails.
        if (userManager == null || !userManager.isSystemUser()) return false;
        // If pm help fails, its output is empty, so the loop finds nothing and returns false; a
        // timeout still throws.
        String[] helpLines = executeCommand("pm", "help").output.split("\n");
        for (String line : helpLines) {
            String trimmed = line.trim();
            // Looks for a clear usage line that lists the option, for example "clear [--user
            // USER_ID] [--cache-only] PACKAGE".
            if (trimmed.startsWith("clear [") && trimmed.contains("[--cache-only]")) {
                return true;
            }
        }
        return false;
    }

    /** 清理应用缓存降级方法：使用 pm clear --cache-only 命令。 */
    private static void clearAppCacheOnly(Context context,
                                          String packageName,
                                          ClearCacheCallback callback) {
        if (!supportsCacheOnlyCommand(context)) {
            Log.w(TAG, "当前系统用户或固件不支持仅清理应用缓存 packageName=" + packageName);
        } else {
            // A non-zero exit from the plain command triggers one retry through su.
            CommandResult result = executeCommand("pm", "clear", "--cache-only", packageName);
            if (result.exitCode != 0) {
                result = executeCommand("su", "-c", "pm clear --cache-only " + packageName);
            }
            // Success requires both exit code 0 and output that is exactly Success after trimming;
            // any extra text counts as failure.
            if (result.exitCode == 0 && PM_SUCCESS.equals(result.output)) {
                notifyClearCacheSuccess(callback);
                return;
            }
        }
        // Also reached when the command is unsupported, so the caller gets one generic failure
        // message either way.
        notifyClearCacheFailure(callback, context.getString(R.string.core_base_failed_to_clear_cache));
    }

    /**
     * Tries four uninstall commands in order and returns the first one CommandResult.isSuccess
     * accepts; if none passes, the result joins every output and carries the last command's exit
     * code, because merge keeps the other result's code.
     */
    private static CommandResult uninstallByPackageManagerCommand(String packageName) {
        CommandResult failures = executeCommand("pm", "uninstall", packageName);
        if (failures.isSuccess()) return failures;

        CommandResult userZeroResult =
                executeCommand("pm", "uninstall", "--user", "0", packageName);
        if (userZeroResult.isSuccess()) return userZeroResult;
        failures = failures.merge(userZeroResult);

        CommandResult cmdResult = executeCommand("cmd", "package", "uninstall", packageName);
        if (cmdResult.isSuccess()) return cmdResult;
        failures = failures.merge(cmdResult);

        CommandResult cmdUserZeroResult =
                executeCommand("cmd", "package", "uninstall", "--user", "0", packageName);
        if (cmdUserZeroResult.isSuccess()) return cmdUserZeroResult;
        return failures.merge(cmdUserZeroResult);
    }

    /**
     * Every shell command goes through here with a 30-second limit; timeouts and interruptions
     * throw, while other errors become a failed result.
     */
    private static CommandResult executeCommand(String... command) {
        try {
            // Each output line is forwarded with its stream name to CoreLogger.network as it
            // arrives, independent of the collected output.
            CoreCommandExecutor.Result result = CoreCommandExecutor.execute(command, 30_000,
                    (stream, line) -> CoreLogger.network(TAG, "command="
                            + Arrays.toString(command)
                            + " stream=" + stream + "\n" + line, "", true));
            if (result.timedOut) throw new CommandTimedOutException();
            return new CommandResult(result.exitCode, result.output, result.error);
        } catch (CommandTimedOutException e) {
            throw e;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // The interrupt flag is restored before the interruption is turned into a cancellation
            // for the caller.
            throw new CancellationException("system command interrupted");
        } catch (Exception e) {
            // Any other error, such as a missing binary, becomes exit code -1 with the message in
            // error, and every success check here rejects a non-zero exit code.
            return new CommandResult(-1, "", getThrowableMessage(e));
        }
    }

    /**
     * Needs at least two dot-separated segments of letters, digits or underscores: "com.example"
     * passes, while "app", "com..x", "com.ex-ample" and any name with spaces or shell characters
     * fail.
     */
    private static boolean isSafePackageName(String packageName) {
        return !TextUtils.isEmpty(packageName)
                && packageName.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+");
    }

    /** 判断 force-stop 命令的退出码和输出是否表示成功 */
    private static boolean isForceStopCommandSuccess(CommandResult result) {
        // A null result or a non-zero exit code is failure without looking at the text.
        if (result == null || result.exitCode != 0) {
            return false;
        }
        // Output and error are joined and lower-cased, so for example exit 0 with "Error: unknown
        // package" on stderr is still failure.
        String message = result.output + " " + result.error;
        String lowerCaseMessage = message.toLowerCase(Locale.US);
        return !lowerCaseMessage.contains("securityexception")
                && !lowerCaseMessage.contains("permission denial")
                && !lowerCaseMessage.contains("permission denied")
                && !lowerCaseMessage.contains("not allowed")
                && !lowerCaseMessage.contains("not found")
                && !lowerCaseMessage.contains("error:");
    }

    /**
     * 将权限相关的失败输出转换为明确的操作级提示。
     */
    private static String getPermissionFailureMessage(String rawMessage) {
        // Maps raw command output that names one of two permissions to a fixed user-facing
        // message; anything else returns an empty string, so summarizeFailureMessage uses the
        // compacted text instead.
        String message = compactFailureMessage(rawMessage);
        if (TextUtils.isEmpty(message)) {
            return "";
        }
        String lowerCaseMessage = message.toLowerCase(Locale.US);
        if (lowerCaseMessage.contains("delete_packages")) {
            return "缺少 DELETE_PACKAGES 权限或可用的 SysApi 服务，无法静默卸载应用";
        }
        if (lowerCaseMessage.contains("interact_across_users_full")) {
            return "缺少 INTERACT_ACROSS_USERS_FULL 权限，无法跨用户执行应用卸载";
        }
        return "";
    }

    /** 压缩失败信息，并限制其长度 */
    private static String summarizeFailureMessage(String rawMessage) {
        // A recognized permission message takes precedence over the raw text and is not truncated.
        String permissionMessage = getPermissionFailureMessage(rawMessage);
        if (!TextUtils.isEmpty(permissionMessage)) {
            return permissionMessage;
        }
        // Empty or whitespace-only input yields the fixed unknown-error text instead of an empty
        // string.
        String message = compactFailureMessage(rawMessage);
        if (TextUtils.isEmpty(message)) {
            return "未知错误";
        }
        if (message.length() > MAX_FAILURE_MESSAGE_LENGTH) {
            return message.substring(0, MAX_FAILURE_MESSAGE_LENGTH) + "...";
        }
        return message;
    }

    /**
     * Turns CR, LF and tab into spaces, collapses runs of spaces and trims, so "a\r\n\tb " becomes
     * "a b".
     */
    private static String compactFailureMessage(String rawMessage) {
        if (TextUtils.isEmpty(rawMessage)) {
            return "";
        }
        return rawMessage.replace('\r', ' ')
                .replace('\n', ' ')
                .replace('\t', ' ')
                .replaceAll(" +", " ")
                .trim();
    }

    /**
     * Unwraps one level of InvocationTargetException so reflective failures report the real cause,
     * then falls back to the exception's simple class name and finally to a fixed text.
     */
    private static String getThrowableMessage(Throwable throwable) {
        if (throwable instanceof InvocationTargetException
                && throwable.getCause() != null) {
            throwable = throwable.getCause();
        }
        String message = throwable == null ? "" : throwable.getMessage();
        if (TextUtils.isEmpty(message) && throwable != null) {
            message = throwable.getClass().getSimpleName();
        }
        if (TextUtils.isEmpty(message)) {
            return "未知错误";
        }
        return message;
    }

    /**
     * Like the other notify helpers, this tolerates a null callback by doing nothing.
     */
    private static void notifyInstallSuccess(InstallCallback callback) {
        if (callback != null) callback.onSuccess();
    }

    private static void notifyInstallFailure(InstallCallback callback, String message) {
        // An empty message is replaced with a default install-failure text before it reaches the
        // callback.
        if (callback != null) callback.onFailure(TextUtils.isEmpty(message) ? "安装失败" : message);
    }

    private static void notifyInstallUnconfirmed(InstallCallback callback,
                                                 String message) {
        if (callback != null) callback.onUnconfirmed(message);
    }

    private static void notifyUninstallSuccess(UninstallCallback callback) {
        if (callback != null) callback.onSuccess();
    }

    private static void notifyUninstallFailure(UninstallCallback callback, String message) {
        // Unlike the install and close helpers, the message is passed on unchanged, even when
        // empty.
        if (callback != null) callback.onFailure(message);
    }

    private static void notifyCloseSuccess(CloseCallback callback) {
        if (callback != null) callback.onSuccess();
    }

    private static void notifyCloseFailure(CloseCallback callback, String message) {
        // An empty message is replaced with a default close-failure text.
        if (callback != null) callback.onFailure(TextUtils.isEmpty(message) ? "关闭应用失败" : message);
    }

    private static void notifyClearCacheSuccess(ClearCacheCallback callback) {
        if (callback != null) callback.onSuccess();
    }

    private static void notifyClearCacheFailure(ClearCacheCallback callback, String message) {
        if (callback != null) callback.onFailure(message);
    }

    /**
     * Convenience overload for string paths used in the install log lines.
     */
    private static String describeFileState(String filePath) {
        return describeFileState(new File(filePath));
    }

    /**
     * 描述文件状态，用于排查安装问题。
     */
    private static String describeFileState(File file) {
        // Canonicalization can fail on I/O errors, so the failure text takes the canonical path's
        // place in the log line.
        String canonicalPath;
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            canonicalPath = "canonicalFailed:" + getThrowableMessage(e);
        }
        File parent = file.getParentFile();
        // Logs existence, size, permissions and parent-directory access together so an unreadable
        // or missing APK can be diagnosed from one line.
        return "path=" + file.getPath()
                + ", absolutePath=" + file.getAbsolutePath()
                + ", canonicalPath=" + canonicalPath
                + ", exists=" + file.exists()
                + ", isFile=" + file.isFile()
                + ", length=" + file.length()
                + ", canRead=" + file.canRead()
                + ", canWrite=" + file.canWrite()
                + ", parent=" + (parent == null ? "" : parent.getAbsolutePath())
                + ", parentExists=" + (parent != null && parent.exists())
                + ", parentCanRead=" + (parent != null && parent.canRead());
    }

    /**
     * Immutable pre-install baseline read by isInstallVerified; previousVersionCode is -1 and
     * previousUpdateTime is 0 when the package was not installed.
     */
    private static final class InstallVerification {
        private final String packageName;
        private final long expectedVersionCode;
        private final boolean previouslyInstalled;
        private final long previousVersionCode;
        private final long previousUpdateTime;

        private InstallVerification(String packageName, long expectedVersionCode,
                                    boolean previouslyInstalled,
                                    long previousVersionCode,
                                    long previousUpdateTime) {
            this.packageName = packageName;
            this.expectedVersionCode = expectedVersionCode;
            this.previouslyInstalled = previouslyInstalled;
            this.previousVersionCode = previousVersionCode;
            this.previousUpdateTime = previousUpdateTime;
        }
    }

    /**
     * 检查安装任务是否仍然有效，失效时抛出 CancellationException
     */
    private static final class InstallSubmission {
        /**
         * The caller's original callback; a null callback never blocks submission, only
         * cancellation can.
         */
        private final InstallCallback callback;

        InstallSubmission(InstallCallback callback) {
            this.callback = callback;
        }

        /**
         * Called before each step with side effects, so a cancelled or superseded install stops
         * before the next request is sent.
         */
        void checkCurrent() {
            SysApiManager.throwIfExecutionCancelled(null);
            boolean allowed = callback == null || callback.canSubmit();
            // 评估后再次检查取消状态
            SysApiManager.throwIfExecutionCancelled(null);
            if (!allowed) {
                throw new CancellationException("APK 安装原任务已失效，停止本次提交");
            }
        }
    }

    /**
     * Unchecked so it can pass out of executeCommand and the cache wait up to closeApp and
     * clearAppCache, which turn it into the localized timeout message.
     */
    private static final class CommandTimedOutException extends RuntimeException {
    }

    /** 命令执行结果封装 */
    private static class CommandResult {
        /**
         * Exit code -1 marks a command that could not be run at all.
         */
        private final int exitCode;
        private final String output;
        private final String error;

        CommandResult(int exitCode, String output, String error) {
            this.exitCode = exitCode;
            // Output and error are stored trimmed and never null, so the string checks elsewhere
            // need no null tests.
            this.output = output == null ? "" : output.trim();
            this.error = error != null ? error.trim() : "";
        }

        /**
         * Exit 0 with output "Success" passes; exit 0 with "Failure
         * [DELETE_FAILED_INTERNAL_ERROR]" fails because the lower-cased text contains "fail" and
         * not "Success"; any non-zero exit fails.
         */
        boolean isSuccess() {
            String message = getMessage();
            return exitCode == 0 && (message.contains(PM_SUCCESS)
                    || !message.toLowerCase(Locale.US).contains("fail"));
        }

        /**
         * Example: empty output, error "boom", exit 1 gives "boom (exitCode=1)"; both empty gives
         * "exitCode=1"; the result then passes through summarizeFailureMessage.
         */
        String getMessage() {
            StringBuilder builder = new StringBuilder();
            if (!TextUtils.isEmpty(output)) {
                builder.append(output);
            }
            if (!TextUtils.isEmpty(error)) {
                if (builder.length() > 0) {
                    builder.append("; ");
                }
                builder.append(error);
            }
            if (builder.length() == 0) {
                builder.append("exitCode=").append(exitCode);
            } else {
                builder.append(" (exitCode=").append(exitCode).append(')');
            }
            return summarizeFailureMessage(builder.toString());
        }

        /**
         * Example: merging (1, "a", "") with (2, "b", "x") gives (2, "a; b", "x"); the newer exit
         * code wins and the texts are joined.
         */
        CommandResult merge(CommandResult other) {
            if (other == null) {
                return this;
            }
            return new CommandResult(
                    other.exitCode,
                    join(output, other.output),
                    join(error, other.error));
        }

        /**
         * Empty sides are dropped, so no stray separator appears.
         */
        private static String join(String left, String right) {
            if (TextUtils.isEmpty(left)) {
                return right;
            }
            if (TextUtils.isEmpty(right)) {
                return left;
            }
            return left + "; " + right;
        }
    }

    /** 安装回调 */
    public interface InstallCallback {
        /**
         * Reaches the caller once, after the expected version is confirmed by polling or the
         * package broadcast.
         */
        void onSuccess();
        /**
         * Reports a failed submission or an invalid APK; a timed-out verification is reported
         * through onUnconfirmed instead.
         */
        void onFailure(String error);

        /** 请求已提交，但最终安装结果尚未确认 */
        void onUnconfirmed(String error);

        /**
         * 返回当前调用是否仍可继续提交安装
         */
        default boolean canSubmit() {
            // The default true means the caller never aborts submission; returning false makes
            // InstallSubmission.checkCurrent throw CancellationException at the next checkpoint.
            return true;
        }
    }

    /** 卸载回调 */
    public interface UninstallCallback {
        /**
         * Delivered once polling finds the package absent.
         */
        void onSuccess();
        void onFailure(String error);

        /** 请求已提交，但最终卸载结果尚未确认 */
        void onUnconfirmed(String error);
    }

    /** 关闭应用回调 */
    public interface CloseCallback {
        /**
         * Delivered only after the package's FLAG_STOPPED is observed.
         */
        void onSuccess();
        void onFailure(String error);
    }

    /** 清理应用缓存回调 */
    public interface ClearCacheCallback {
        /**
         * Delivered when the framework observer reports success or the pm command prints exactly
         * Success.
         */
        void onSuccess();
        void onFailure(String error);
    }
}
