/*
 * Installs an APK file or uninstalls a package through the platform PackageInstaller, and tells a
 * Callback whether the request reached the system or failed while being prepared. Each request
 * registers a PendingOperation in a shared static map under a random token. The token is carried
 * in the data URI of the operation's broadcast PendingIntent, so onResult, reached through the
 * status receiver, can find the operation and either start a user confirmation or report a failed
 * final status. An operation leaves the map through close, whichever comes first: a final status,
 * a failure, cancellation or the main-looper timeout. Callback.checkCurrent runs before any work
 * and again just before commit, so a throw from it stops the request early.
 */
package com.selvero.xyxpos.core.sysapi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selvero.xyxpos.core.log.CoreLogger;
import com.selvero.xyxpos.corebase.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;

/** Submits native package sessions and maps their status callbacks into application results. */
final class CoreNativePackageInstaller {

    private static final String TAG = "CoreNativePackage";
    /**
     * After this long the expiry runnable closes the operation; later broadcasts for its token are
     * then ignored and no failure is reported.
     */
    private static final long CALLBACK_TIMEOUT_MS = 90_000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Concurrent because registration, the main-looper expiry and onResult may touch it from
     * different threads.
     */
    private static final ConcurrentHashMap<String, PendingOperation> PENDING = new ConcurrentHashMap<>();

    /**
     * install and uninstall end with exactly one of onSubmitted or onFailure unless an exception
     * propagates; onResult may call onFailure again later for a failed final status.
     */
    interface Callback {
        void checkCurrent();
        void onSubmitted();
        void onFailure(String message);
    }

    /**
     * Copies the file into a new full-install session and commits it. A failure before commit
     * abandons the session and reports a PREPARE failure. An error after submitted is set is only
     * logged and still ends in onSubmitted, because the system may already hold the request.
     */
    static void install(Context context, File apkFile, Callback callback) {
        PackageInstaller installer = null;
        PackageInstaller.Session session = null;
        PendingOperation operation = null;
        int sessionId = -1;
        boolean submitted = false;
        String failureMessage = null;
        try {
            callback.checkCurrent();
            installer = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setSize(apkFile.length());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12 and later this asks for no user confirmation; onResult still
                // handles STATUS_PENDING_USER_ACTION if the system asks anyway.
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            }
            sessionId = installer.createSession(params);
            session = installer.openSession(sessionId);
            try (InputStream input = new FileInputStream(apkFile);
                 OutputStream output = session.openWrite("base.apk", 0, apkFile.length())) {
                byte[] buffer = new byte[64 * 1024];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Checked between 64 KiB chunks so a large copy can stop early; if it throws,
                    // finally abandons the session because submitted is still false.
                    SysApiManager.throwIfExecutionCancelled(null);
                    output.write(buffer, 0, count);
                }
                // Flushes the written bytes to storage before commit reads them.
                session.fsync(output);
            }
            // Created only after the copy succeeds, so a failed copy leaves no token registered
            // and no timeout pending.
            operation = new PendingOperation(context, "install", apkFile.getAbsolutePath(), callback);
            // Last point at which the request can back out; after commit nothing is undone.
            callback.checkCurrent();
            // Once commit is attempted the session is treated as submitted.
            submitted = true;
            session.commit(operation.intent.getIntentSender());
            Log.i(TAG, "install submitted sessionId=" + sessionId + ", path=" + apkFile.getAbsolutePath());
        } catch (CancellationException e) {
            // Cancellation closes the operation even after commit, so any status that arrives
            // later is dropped.
            if (operation != null) {
                operation.close();
            }
            throw e;
        } catch (Exception | LinkageError e) {
            // After commit the operation stays registered so its real status can still arrive.
            if (operation != null && !submitted) {
                operation.close();
            }
            // If the error counts as cancellation, this closes the operation and rethrows,
            // skipping both callbacks.
            propagateCancellation(e, operation);
            logFailure("install sessionId=" + sessionId + ", path=" + apkFile.getAbsolutePath(), e);
            // Post-commit errors leave the message null, and the submitted branch below is taken
            // instead.
            failureMessage = submitted ? null : failure(context, "PREPARE", e.toString());
        } finally {
            // Abandons only a session that was created (id >= 0) and never committed; a committed
            // session is left to the system.
            if (!submitted && installer != null && sessionId >= 0) {
                try {
                    installer.abandonSession(sessionId);
                } catch (Exception e) {
                    logFailure("abandon sessionId=" + sessionId, e);
                }
            }
            // The session handle is closed on every path, including after a successful commit.
            if (session != null) {
                try {
                    session.close();
                } catch (Exception e) {
                    logFailure("close sessionId=" + sessionId, e);
                }
            }
        }
        if (submitted) {
            callback.onSubmitted();
        } else {
            callback.onFailure(failureMessage);
        }
    }

    /**
     * Follows the same register, recheck and submit order as install, without a session to write
     * or abandon.
     */
    static void uninstall(Context context, String packageName, Callback callback) {
        PendingOperation operation = null;
        boolean submitted = false;
        String failureMessage = null;
        try {
            callback.checkCurrent();
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            operation = new PendingOperation(context, "uninstall", packageName, callback);
            callback.checkCurrent();
            // Once uninstall is attempted the request is treated as submitted.
            submitted = true;
            installer.uninstall(packageName, operation.intent.getIntentSender());
            Log.i(TAG, "uninstall submitted package=" + packageName);
        } catch (CancellationException e) {
            if (operation != null) {
                operation.close();
            }
            throw e;
        } catch (Exception | LinkageError e) {
            if (operation != null && !submitted) {
                operation.close();
            }
            propagateCancellation(e, operation);
            logFailure("uninstall package=" + packageName, e);
            if (!submitted) {
                failureMessage = failure(context, "PREPARE", e.toString());
            }
        }
        if (submitted) {
            callback.onSubmitted();
        } else {
            callback.onFailure(failureMessage);
        }
    }

    /**
     * The scheme-specific part is the token after "core-package-operation:". Unknown, expired or
     * already closed tokens are ignored, and a missing status reads as STATUS_FAILURE.
     */
    static void onResult(Context context, Intent sourceIntent) {
        if (sourceIntent == null || sourceIntent.getData() == null) return;
        PendingOperation operation = PENDING.get(sourceIntent.getData().getSchemeSpecificPart());
        if (operation == null) return;
        int status = sourceIntent.getIntExtra(
                PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String message = sourceIntent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        CoreLogger.network(TAG, "PackageInstaller operation=" + operation.operation
                + ", target=" + operation.target + ", status=" + status
                + ", message=" + message, "", true);
        // The operation stays registered, still under its timeout, so a further status for the
        // same token can be handled.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            try {
                operation.callback.checkCurrent();
                Intent confirmation = sourceIntent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirmation == null) {
                    throw new IllegalStateException("PackageInstaller STATUS_PENDING_USER_ACTION missing Intent.EXTRA_INTENT");
                }
                // Keep the pending operation open for the user's confirmation.
                confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirmation);
            } catch (CancellationException e) {
                operation.close();
            } catch (Exception e) {
                logFailure(operation.operation + " confirmation target=" + operation.target, e);
                // Only the caller whose close removes the entry reports the failure, so an
                // operation that has already expired stays silent.
                if (operation.close()) {
                    operation.callback.onFailure(
                            failure(context, "CONFIRMATION", e.toString()));
                }
            }
            return;
        }
        // A false result means another path already closed it. Success closes quietly because
        // onSubmitted was sent at submission.
        if (!operation.close()) return;
        if (status == PackageInstaller.STATUS_SUCCESS) return;
        // For example, install with status 1 gives "<request failed text> (PackageInstaller
        // install: status=1, message=...)".
        operation.callback.onFailure(failure(context, operation.operation,
                "status=" + status + ", message=" + message));
    }

    private static final class PendingOperation {
        final String token = UUID.randomUUID().toString();
        final String operation;
        final String target;
        final Callback callback;
        final PendingIntent intent;
        /**
         * Held in a field so close can remove this exact runnable from the handler.
         */
        final Runnable expiry = this::close;

        PendingOperation(Context context, String operation, String target, Callback callback) {
            this.operation = operation;
            this.target = target;
            this.callback = callback;
            // Request code 0 is shared, so the per-token data URI keeps each PendingIntent
            // distinct. FLAG_MUTABLE on Android 12 and later lets the installer fill in the status
            // extras.
            intent = PendingIntent.getBroadcast(context, 0,
                    new Intent(context, CorePackageInstallStatusReceiver.class)
                            .setData(Uri.parse("core-package-operation:" + token)),
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)
                            | PendingIntent.FLAG_UPDATE_CURRENT);
            PENDING.put(token, this);
            MAIN.postDelayed(expiry, CALLBACK_TIMEOUT_MS);
        }

        boolean close() {
            // Two-argument remove is atomic, so close returns true for only one caller.
            if (!PENDING.remove(token, this)) return false;
            MAIN.removeCallbacks(expiry);
            try { intent.cancel(); } catch (Exception e) {
                logFailure(operation + " cancel status intent target=" + target, e);
            }
            return true;
        }
    }

    /**
     * Returns normally unless SysApiManager treats the error as cancellation; in that case it
     * closes the operation and rethrows.
     */
    private static void propagateCancellation(Throwable error, PendingOperation operation) {
        try {
            SysApiManager.throwIfExecutionCancelled(error);
        } catch (CancellationException cancellation) {
            if (operation != null) {
                operation.close();
            }
            throw cancellation;
        }
    }

    /**
     * For example: "<request failed text> (PackageInstaller PREPARE: java.io.IOException: ...)".
     */
    private static String failure(Context context, String operation, String detail) {
        return context.getString(R.string.core_base_request_failed)
                + " (PackageInstaller " + operation + ": " + detail + ")";
    }

    /**
     * Logs the whole stack trace, not only the message.
     */
    private static void logFailure(String operation, Throwable error) {
        StringWriter writer = new StringWriter();
        error.printStackTrace(new PrintWriter(writer));
        CoreLogger.network(TAG, "PackageInstaller operation=" + operation + "\n"
                + writer, "", true);
    }
}
