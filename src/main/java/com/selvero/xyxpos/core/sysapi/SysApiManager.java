/*
 * Keeps one process-wide connection to the SysApi service and hands out the connected instance.
 * Each bind attempt is a Binding stamped with a generation; binding, failure, disconnect and
 * unbind all bump the generation under bindLock, and every callback first checks its Binding is
 * still current, so late callbacks from an old connection are logged and dropped. A disconnect
 * retires the Binding and schedules a rebind on the main thread for the new generation, while
 * unbind clears shouldStayBound so nothing reconnects. getSysApi returns an instance only while
 * connected, and awaitSysApi polls for one off the main thread.
 */
package com.selvero.xyxpos.core.sysapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.selvero.xyxpos.core.log.CoreLogger;
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils;
import com.fenravel.sdk.sysapi.ISysApiCallback;
import com.fenravel.sdk.sysapi.SysApi;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SysApi 绑定管理器。
 *
 * <p>服务断开后会在主线程延迟重绑，并按 generation 隔离回调。
 * {@link #awaitSysApi(long)} 只在非主线程轮询等待连接。</p>
 */
public class SysApiManager {
    private static final String TAG = "SysApiManager";
    private static final long REBIND_DELAY_MILLIS = 1000L;
    /**
     * A Binding still unconnected after this long is treated as stuck and replaced on the next
     * bind call.
     */
    private static final long PENDING_BIND_TIMEOUT_MILLIS = 5000L;
    private static final long SYS_API_POLL_INTERVAL_MILLIS = 50L;

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built manager.
     */
    private static volatile SysApiManager instance;

    private final Context mContext;
    private final SysApiFactory sdkFactory;
    private final Object bindLock = new Object();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets notifyListeners iterate while other threads add or remove listeners.
     */
    private final CopyOnWriteArrayList<ISysApiCallback> listeners = new CopyOnWriteArrayList<>();

    /**
     * These three fields are read and written only under bindLock; the generation only grows, one
     * step per new Binding, failed bind, disconnect or unbind.
     */
    private long bindingGeneration;
    /**
     * True from any bind call until unbind; while false, getSysApi returns null and no callback or
     * rebind is delivered.
     */
    private boolean shouldStayBound;
    private Binding currentBinding;

    private interface ListenerAction {
        void invoke(ISysApiCallback callback);
    }

    interface SysApiFactory {
        SysApi create(Context context);
    }

    /**
     * State of one bind attempt. Its SDK is unbound only once it is retired and its sdk.bind call
     * has both started and returned; teardownStarted keeps a second unbind from running unless
     * forced.
     */
    private static final class Binding {
        final long generation;
        final ISysApiCallback original;
        final long startedAt = SystemClock.elapsedRealtime();
        SysApi sdk;
        boolean connected;
        boolean retired;
        boolean bindStarted;
        boolean bindFinished;
        boolean teardownStarted;

        Binding(long generation, ISysApiCallback original) {
            this.generation = generation;
            this.original = original;
        }
    }

    private SysApiManager(Context context) {
        // The application context is kept so the singleton does not hold the caller's context.
        this.mContext = context.getApplicationContext();
        this.sdkFactory = SysApi::new;
    }

    public static SysApiManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SysApiManager.class) {
                if (instance == null) {
                    instance = new SysApiManager(context);
                }
            }
        }
        return instance;
    }

    public void addListener(ISysApiCallback listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(ISysApiCallback listener) {
        listeners.remove(listener);
    }

    private boolean isCurrent(Binding binding) {
        synchronized (bindLock) {
            return shouldStayBound
                    && currentBinding == binding
                    && !binding.retired
                    && bindingGeneration == binding.generation;
        }
    }

    /**
     * Connected events need the exact current, connected Binding; disconnect events
     * (requireConnected false) need the generation created by the disconnect and no new Binding
     * made since.
     */
    private boolean canNotify(Binding binding, long generation, boolean requireConnected) {
        synchronized (bindLock) {
            if (!shouldStayBound || bindingGeneration != generation) {
                return false;
            }
            return requireConnected ? isCurrent(binding) && binding.connected : currentBinding == null;
        }
    }

    private void notifyListeners(Binding binding, long generation, boolean requireConnected, String event, Integer value, ListenerAction action) {
        // The check is repeated before each listener and before the original callback, so an
        // unbind or reconnect in mid-dispatch stops the remaining deliveries.
        if (!canNotify(binding, generation, requireConnected)) {
            logRetired(binding, event, value);
            return;
        }
        for (ISysApiCallback listener : listeners) {
            if (!canNotify(binding, generation, requireConnected)) {
                return;
            }
            invokeCallback(binding, listener, event, value, action);
        }
        if (binding.original != null && canNotify(binding, generation, requireConnected)) {
            invokeCallback(binding, binding.original, event, value, action);
        }
    }

    /**
     * A runtime exception from one listener is logged and does not stop the rest.
     */
    private void invokeCallback(Binding binding, ISysApiCallback listener, String event, Integer value, ListenerAction action) {
        try {
            action.invoke(listener);
        } catch (RuntimeException e) {
            logFailure("callback-" + event, binding.generation, value, e);
        }
    }

    private void logRetired(Binding binding, String event, Integer value) {
        Log.i(TAG, "忽略已退休或未连接的 SysApi 回调 generation=" + binding.generation
                + ", event=" + event + ", value=" + value);
    }

    private void logFailure(String stage, long generation, Integer value, Throwable throwable) {
        String message = "SYSAPI stage=" + stage + ", generation=" + generation + ", value=" + value;
        Log.e(TAG, message);
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        CoreLogger.network(TAG, message + "\n" + stackTrace, "", true);
    }

    public void bind(ISysApiCallback callback) {
        bind(callback, -1L);
    }

    /**
     * expectedGeneration is -1 for public calls; the delayed rebind passes the generation its
     * disconnect created and is dropped if binding was switched off, the generation moved on, or a
     * Binding already exists.
     */
    private void bind(ISysApiCallback callback, long expectedGeneration) {
        Binding loadingBinding = null;
        Binding retiredPendingBinding = null;
        boolean alreadyConnected = false;
        synchronized (bindLock) {
            if (expectedGeneration >= 0L
                    && (!shouldStayBound
                    || bindingGeneration != expectedGeneration
                    || currentBinding != null)) {
                return;
            }
            shouldStayBound = true;
            // A Binding unconnected after PENDING_BIND_TIMEOUT_MILLIS is retired here; when this
            // call passes no callback, the new Binding inherits the retired one's original
            // callback.
            if (currentBinding != null
                    && !currentBinding.connected
                    && SystemClock.elapsedRealtime() - currentBinding.startedAt >= PENDING_BIND_TIMEOUT_MILLIS) {
                retiredPendingBinding = currentBinding;
                retiredPendingBinding.retired = true;
                currentBinding = null;
            }
            if (currentBinding != null) {
                // An attempt still waiting for its connection is left alone and no second one
                // starts.
                if (!currentBinding.connected) {
                    return;
                }
                // Already connected: only this caller is told, directly; other listeners hear
                // nothing again.
                loadingBinding = currentBinding;
                alreadyConnected = true;
            } else {
                bindingGeneration++;
                loadingBinding = new Binding(
                        bindingGeneration,
                        callback != null
                                ? callback
                                : retiredPendingBinding == null ? null : retiredPendingBinding.original
                );
                currentBinding = loadingBinding;
            }
        }

        if (retiredPendingBinding != null) {
            Log.w(TAG, "SysApi 绑定未收到连接回调，下一触发重新尝试 generation="
                    + retiredPendingBinding.generation);
            closeRetiredBinding(retiredPendingBinding, false);
        }

        if (alreadyConnected) {
            if (callback != null && canNotify(loadingBinding, loadingBinding.generation, true)) {
                invokeCallback(loadingBinding, callback, "connected", null,
                        next -> next.onConnectedCallback());
            }
            return;
        }

        try {
            SysApi newSdk = sdkFactory.create(mContext);
            if (newSdk == null) {
                throw new IllegalStateException("SysApi factory returned null");
            }
            synchronized (bindLock) {
                loadingBinding.sdk = newSdk;
                // If the manager was unbound or replaced while the SDK was created, sdk.bind is
                // never called, bindStarted stays false and closeRetiredBinding leaves this SDK
                // alone.
                if (!isCurrent(loadingBinding)) {
                    return;
                }
                // bindStarted and bindFinished bracket sdk.bind: a retire during the call cannot
                // unbind yet, and the finally block does it once the call returns.
                loadingBinding.bindStarted = true;
            }
            newSdk.bind(connectionCallbacks(loadingBinding));
        } catch (Exception | LinkageError e) {
            synchronized (bindLock) {
                if (isCurrent(loadingBinding) && !loadingBinding.connected) {
                    loadingBinding.retired = true;
                    currentBinding = null;
                    bindingGeneration++;
                }
            }
            logFailure("bind", loadingBinding.generation, null, e);
        } finally {
            synchronized (bindLock) {
                loadingBinding.bindFinished = true;
            }
            // Unbinds only if the Binding was retired by failure, disconnect or unbind during the
            // call; otherwise returns at once.
            closeRetiredBinding(loadingBinding, false);
        }
    }

    private ISysApiCallback connectionCallbacks(Binding binding) {
        return new ISysApiCallback() {
            @Override
            public void onConnectedCallback() {
                boolean bindingAccepted;
                synchronized (bindLock) {
                    // Only the first connect of a current Binding is accepted; a retired Binding
                    // that connects late gets a forced close so its SDK is unbound even if
                    // teardown already ran.
                    bindingAccepted = isCurrent(binding) && !binding.connected;
                    if (bindingAccepted) {
                        binding.connected = true;
                    }
                }
                if (!bindingAccepted) {
                    logRetired(binding, "connected", null);
                    closeRetiredBinding(binding, true);
                    return;
                }
                if (!canNotify(binding, binding.generation, true)) {
                    return;
                }
                try {
                    // Device identifiers are refreshed before listeners hear of the connection,
                    // and the refresh is given a check that this Binding is still current.
                    DeviceIdentifierUtils.refreshAfterSysApiConnected(
                            mContext,
                            () -> canNotify(binding, binding.generation, true)
                    );
                } catch (RuntimeException | LinkageError e) {
                    logFailure("refresh-sn", binding.generation, null, e);
                }
                notifyListeners(binding, binding.generation, true, "connected", null,
                        next -> next.onConnectedCallback());
            }

            @Override
            public void onDisconnectCallback() {
                long nextGeneration;
                synchronized (bindLock) {
                    // Retiring, clearing and bumping happen in one locked block so a concurrent
                    // bind never sees half of the change.
                    if (!isCurrent(binding)) {
                        logRetired(binding, "disconnected", null);
                        return;
                    }
                    binding.retired = true;
                    binding.connected = false;
                    currentBinding = null;
                    bindingGeneration++;
                    nextGeneration = bindingGeneration;
                }
                closeRetiredBinding(binding, false);
                Log.w(TAG, "SysApi 服务已断开 generation=" + binding.generation);
                // Listeners are told with the new generation and requireConnected false, so
                // delivery stops once a rebind creates a Binding.
                notifyListeners(binding, nextGeneration, false, "disconnected", null,
                        next -> next.onDisconnectCallback());
                // Rebinds after one second with the same original callback; passing nextGeneration
                // makes the retry a no-op if unbind or another bind got there first.
                mainHandler.postDelayed(() -> bind(binding.original, nextGeneration), REBIND_DELAY_MILLIS);
            }

            @Override
            public void onAppInstallResult(int status) {
                notifyListeners(binding, binding.generation, true, "install", status,
                        next -> next.onAppInstallResult(status));
            }

            @Override
            public void onAppUninstallResult(int status) {
                notifyListeners(binding, binding.generation, true, "uninstall", status,
                        next -> next.onAppUninstallResult(status));
            }

            @Override
            public void onSystemUpdateStatusChange(int status) {
                notifyListeners(binding, binding.generation, true, "update-status", status,
                        next -> next.onSystemUpdateStatusChange(status));
            }

            @Override
            public void onSystemUpdateError(int error) {
                notifyListeners(binding, binding.generation, true, "update-error", error,
                        next -> next.onSystemUpdateError(error));
            }

            @Override
            public void onSystemUpdateProgress(int progress) {
                notifyListeners(binding, binding.generation, true, "update-progress", progress,
                        next -> next.onSystemUpdateProgress(progress));
            }
        };
    }

    /**
     * force is passed only for a late connect on a retired Binding.
     */
    private void closeRetiredBinding(Binding binding, boolean force) {
        SysApi sdkToClose;
        synchronized (bindLock) {
            if (!binding.retired || !binding.bindStarted || !binding.bindFinished) {
                return;
            }
            if (binding.teardownStarted && !force) {
                return;
            }
            binding.teardownStarted = true;
            sdkToClose = binding.sdk;
        }
        try {
            sdkToClose.unbind();
        } catch (Exception | LinkageError e) {
            logFailure("unbind", binding.generation, null, e);
        }
    }

    public void ensureBound() {
        bind(null);
    }

    public void unbind() {
        Binding previousBinding;
        synchronized (bindLock) {
            shouldStayBound = false;
            bindingGeneration++;
            previousBinding = currentBinding;
            currentBinding = null;
            if (previousBinding != null) {
                previousBinding.retired = true;
                previousBinding.connected = false;
            }
            // Clears every pending post on mainHandler, which here only carries delayed rebinds,
            // so none can reconnect after this call.
            mainHandler.removeCallbacksAndMessages(null);
        }
        if (previousBinding != null) {
            closeRetiredBinding(previousBinding, false);
        }
    }

    public boolean isSysApiAvailable() {
        return getSysApi() != null;
    }

    public SysApi getSysApi() {
        synchronized (bindLock) {
            if (shouldStayBound && currentBinding != null && currentBinding.connected && !currentBinding.retired) {
                return currentBinding.sdk;
            }
            return null;
        }
    }

    /**
     * A ready SDK or a timeout of zero or less returns at once after ensureBound; the main thread
     * never waits.
     */
    public SysApi awaitSysApi(long timeoutMillis) {
        throwIfExecutionCancelled(null);
        ensureBound();
        throwIfExecutionCancelled(null);
        SysApi existing = getSysApi();
        if (existing != null || timeoutMillis <= 0) {
            return existing;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.w(TAG, "主线程禁止等待 SysApi 连接");
            return null;
        }
        long deadline = SystemClock.elapsedRealtime() + timeoutMillis;
        while (SystemClock.elapsedRealtime() < deadline) {
            throwIfExecutionCancelled(null);
            // Sleeps in steps of at most 50 ms trimmed to the deadline: a 120 ms timeout sleeps
            // 50, 50, then 20.
            long sleepMillis = Math.min(
                    SYS_API_POLL_INTERVAL_MILLIS,
                    deadline - SystemClock.elapsedRealtime()
            );
            if (sleepMillis <= 0) {
                break;
            }
            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and turns the interruption into a
                // CancellationException with the original as cause.
                Thread.currentThread().interrupt();
                CancellationException cancellation =
                        new CancellationException("SysApi connection wait interrupted");
                cancellation.initCause(e);
                throw cancellation;
            }
            throwIfExecutionCancelled(null);
            SysApi connected = getSysApi();
            if (connected != null) {
                return connected;
            }
        }
        Log.w(TAG, "等待 SysApi 连接超时 timeoutMillis=" + timeoutMillis);
        return null;
    }

    /**
     * Called from catch blocks so cancellation is not swallowed: a CancellationException is
     * rethrown as is, an InterruptedException re-sets the interrupt flag, and an interrupted
     * thread gets a new CancellationException; with null it only checks the flag.
     */
    public static void throwIfExecutionCancelled(Throwable failure) {
        if (failure instanceof CancellationException) {
            throw (CancellationException) failure;
        }
        if (failure instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        if (Thread.currentThread().isInterrupted()) {
            CancellationException cancellation =
                    new CancellationException("SysApi execution interrupted");
            if (failure != null) {
                cancellation.initCause(failure);
            }
            throw cancellation;
        }
    }

}
