/*
 * Reboots, shuts down or turns off the screen of the device by trying a chain of mechanisms in a
 * fixed order. Reboot tries SysApi, then the plain "reboot" command, then PowerManager.reboot,
 * then "su -c reboot". Shutdown tries SysApi, then a reflective PowerManager call. Screen-off
 * tries SysApi, then DevicePolicyManager.lockNow, then a reflective PowerManager goToSleep. In the
 * reboot and shutdown paths, a clear refusal returns false so the next fallback runs, but a
 * failure after the request may already have been accepted throws SysApiSubmissionException and
 * stops the chain; the lock paths only log and return false.
 */
package com.selvero.xyxpos.core.sysapi;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.selvero.xyxpos.core.log.CoreLogger;
import com.fenravel.sdk.sysapi.SysApi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class SysApiPowerHelper {

    private static final String TAG = "SysApiPowerHelper";
    /**
     * Upper bound for each awaitSysApi wait; a null result after this wait is treated as SysApi
     * being unavailable.
     */
    private static final long SYS_API_CONNECT_TIMEOUT_MILLIS = 2000L;
    /**
     * Bound on waiting for a shell reboot process to exit. Running past it is reported as an
     * unconfirmed reboot, not as a plain failure.
     */
    private static final long POWER_COMMAND_TIMEOUT_MILLIS = 2000L;
    private static final long PROCESS_POLL_INTERVAL_MILLIS = 25L;
    private static final long NANOS_PER_MILLI = 1_000_000L;
    /**
     * Exit code reported when the process produced no exit value: timeout, interruption or a
     * failure to start.
     */
    private static final int COMMAND_EXIT_NOT_AVAILABLE = -1;
    /**
     * Only the reboot commands use this static starter. executePowerCommand takes the starter as a
     * parameter, so callers inside the package can pass a different one.
     */
    private static ProcessStarter processStarter =
            command -> Runtime.getRuntime().exec(command);

    interface ProcessStarter {
        Process start(String[] command) throws Exception;
    }

    /**
     * 设备重启
     * 优先使用 SysApi，不可用时依次尝试 shell、PowerManager 和 root shell
     */
    public static boolean reboot(Context context) {
        SysApiManager manager = SysApiManager.getInstance(context);
        // Blocks for up to SYS_API_CONNECT_TIMEOUT_MILLIS. A null result means every fallback
        // below gets tried instead.
        SysApi sysApi = manager.awaitSysApi(SYS_API_CONNECT_TIMEOUT_MILLIS);
        if (sysApi != null) {
            try {
                sysApi.reboot();
                Log.i(TAG, "使用 SysApi 重启设备");
                return true;
            } catch (Exception | LinkageError error) {
                SysApiManager.throwIfExecutionCancelled(error);
                logSysApiFailure("reboot", error);
                // The SysApi call may already have reached the service, so the outcome is unknown.
                // The error is rethrown rather than falling through to another reboot mechanism.
                throw new SysApiSubmissionException("reboot", error);
            }
        }

        Log.w(TAG, "SysApi 不可用，无法重启");
        // Each fallback returns false only for a clear failure. Timeouts and unconfirmed errors
        // throw and end the chain.
        if (rebootByShell()) {
            return true;
        }

        if (rebootByPowerManager(context)) {
            return true;
        }
        return rebootByRootShell();
    }

    public static boolean lockScreen(Context context) {
        if (lockBySysApi(context)) {
            return true;
        }
        if (lockByDevicePolicy(context)) {
            return true;
        }
        return lockByPowerManager(context);
    }

    public static boolean shutdown(Context context, boolean force) {
        SysApi sysApi = SysApiManager.getInstance(context)
                .awaitSysApi(SYS_API_CONNECT_TIMEOUT_MILLIS);
        if (sysApi != null) {
            try {
                // SysApi receives the inverse of force, so force=true passes false.
                sysApi.shutdown(!force);
                Log.i(TAG, "使用 SysApi 关机设备");
                return true;
            } catch (Exception | LinkageError error) {
                SysApiManager.throwIfExecutionCancelled(error);
                logSysApiFailure("shutdown", error);
                throw new SysApiSubmissionException("shutdown", error);
            }
        }

        Log.w(TAG, "SysApi 不可用，无法关机");
        return shutdownByPowerManager(context, force);
    }

    private static boolean shutdownByPowerManager(Context context, boolean force) {
        try {
            PowerManager powerManager = (PowerManager) context.getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
            if (powerManager == null) {
                return false;
            }

            // Looks up the three-argument shutdown overload, which takes a reason string, first.
            // If it is missing, the two-argument overload is used.
            try {
                Method shutdown = PowerManager.class.getMethod(
                        "shutdown",
                        boolean.class,
                        String.class,
                        boolean.class
                );
                shutdown.invoke(powerManager, !force, "DMS_REMOTE_SHUTDOWN", false);
            } catch (NoSuchMethodException ignored) {
                PowerManager.class.getMethod("shutdown", boolean.class, boolean.class)
                        .invoke(powerManager, !force, false);
            }
            Log.i(TAG, "使用 PowerManager 关机设备");
            return true;
        } catch (Exception e) {
            Throwable error = e;
            // Reflection wraps exceptions thrown inside PowerManager.shutdown. Unwrapping lets a
            // SecurityException raised there be recognised below.
            if (error instanceof InvocationTargetException) {
                error = ((InvocationTargetException) error).getTargetException();
            }
            SysApiManager.throwIfExecutionCancelled(error);
            // A permission refusal or a missing method means no shutdown was requested, so false
            // is safe to report. Any other error may come after the request was accepted, so it is
            // thrown as unconfirmed.
            if (error instanceof SecurityException
                    || error instanceof NoSuchMethodException) {
                logSysApiFailure("shutdown-unavailable", error);
                return false;
            }
            logSysApiFailure("shutdown-unconfirmed", error);
            throw new SysApiSubmissionException("shutdown", error);
        }
    }

    private static boolean rebootByPowerManager(Context context) {
        try {
            PowerManager powerManager = (PowerManager) context.getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
            if (powerManager == null) {
                return false;
            }
            powerManager.reboot(null);
            Log.i(TAG, "使用 PowerManager 重启设备");
            return true;
        } catch (SecurityException error) {
            logSysApiFailure("reboot-permission", error);
            return false;
        } catch (Exception error) {
            SysApiManager.throwIfExecutionCancelled(error);
            logSysApiFailure("reboot-unconfirmed", error);
            throw new SysApiSubmissionException("reboot", error);
        }
    }

    private static boolean rebootByShell() {
        return executeRebootCommand("shell", shellRebootCommand());
    }

    private static boolean rebootByRootShell() {
        return executeRebootCommand("root shell", rootRebootCommand());
    }

    static String[] shellRebootCommand() {
        return new String[]{"reboot"};
    }

    static String[] rootRebootCommand() {
        return new String[]{"su", "-c", "reboot"};
    }

    /**
     * Maps a command result to the reboot contract. An accepted result returns true. A timeout
     * throws, because the reboot may be in progress. An interruption checks for cancellation and
     * then returns false. Anything else is logged with its exit code and stderr and returns false.
     */
    private static boolean executeRebootCommand(String source, String[] command) {
        PowerCommandResult result = executePowerCommand(
                command,
                POWER_COMMAND_TIMEOUT_MILLIS,
                processStarter
        );
        if (result.isAccepted()) {
            Log.i(TAG, "使用 " + source + " reboot 重启设备");
            return true;
        }
        if (result.isTimedOut()) {
            Log.w(TAG, source + " reboot 超时，已终止命令进程");
            throw new SysApiSubmissionException(
                    "reboot-command",
                    new TimeoutException(source + " reboot timed out")
            );
        }
        if (result.isInterrupted()) {
            Log.w(TAG, source + " reboot 被中断");
            // The interrupt flag was already restored in executePowerCommand. Null is passed
            // because there is no error object for this case.
            SysApiManager.throwIfExecutionCancelled(null);
            return false;
        }
        Log.w(TAG, source + " reboot 失败 exitCode=" + result.getExitCode()
                + " error=" + result.getErrorText());
        return false;
    }

    static PowerCommandResult executePowerCommand(
            String[] command,
            long timeoutMillis,
            ProcessStarter starter) {
        Process process = null;
        try {
            // Passes a copy, so the starter cannot alter the caller's array.
            process = starter.start(command.clone());
            boolean exited = waitForProcessExit(process, timeoutMillis);
            if (!exited) {
                return PowerCommandResult.timedOut();
            }
            // exitValue is safe to call here because waitForProcessExit confirmed the exit. Only
            // stderr text is captured.
            return PowerCommandResult.completed(
                    process.exitValue(), readProcessText(process));
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // for callers further up.
            Thread.currentThread().interrupt();
            return PowerCommandResult.interrupted();
        } catch (Exception e) {
            // Covers exec failures such as a missing program. A null message becomes "" in the
            // result constructor.
            return PowerCommandResult.failedToStart(e.getMessage());
        } finally {
            // Runs on every path, including a timeout, so a command still running when the
            // deadline passes is destroyed rather than left behind.
            closeProcessStreams(process);
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception ignored) {
                    // ignored
                }
            }
        }
    }

    private static boolean waitForProcessExit(Process process, long timeoutMillis)
            throws InterruptedException {
        // A non-positive timeout counts as "not exited" without checking the process at all.
        if (timeoutMillis <= 0) {
            return false;
        }
        // nanoTime is monotonic, so wall-clock changes cannot stretch or shorten the deadline.
        long deadline = System.nanoTime() + timeoutMillis * NANOS_PER_MILLI;
        while (true) {
            try {
                // exitValue throws IllegalThreadStateException while the process is still running,
                // which makes it a non-blocking exit check.
                process.exitValue();
                return true;
            } catch (IllegalThreadStateException ignored) {
                long remainingNanos = deadline - System.nanoTime();
                if (remainingNanos <= 0) {
                    return false;
                }
                // Sleeps min(25, max(1, remaining whole milliseconds)). With 2000 ms left it
                // sleeps 25 ms, with 10.4 ms left it sleeps 10 ms, and with 0.5 ms left it sleeps
                // 1 ms, so the loop overshoots the deadline by at most about a millisecond.
                long sleepMillis = Math.min(
                        PROCESS_POLL_INTERVAL_MILLIS,
                        Math.max(1L, remainingNanos / NANOS_PER_MILLI));
                Thread.sleep(sleepMillis);
            }
        }
    }

    /**
     * Each stream is closed in its own try, so one failing close does not stop the others from
     * being closed.
     */
    private static void closeProcessStreams(Process process) {
        if (process == null) {
            return;
        }
        try {
            process.getOutputStream().close();
        } catch (Exception ignored) {
            // ignored
        }
        try {
            process.getInputStream().close();
        } catch (Exception ignored) {
            // ignored
        }
        try {
            process.getErrorStream().close();
        } catch (Exception ignored) {
            // ignored
        }
    }

    /**
     * Joins stderr lines with single spaces; for example, lines "a" and "b" become "a b". A read
     * error ends the loop silently and returns what was read so far.
     */
    private static String readProcessText(Process process) {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getErrorStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(line);
            }
        } catch (Exception ignored) {
            // ignored
        }
        return text.toString();
    }

    /**
     * Unlike reboot and shutdown, a SysApi failure here returns false, so the DevicePolicyManager
     * and PowerManager fallbacks still run.
     */
    private static boolean lockBySysApi(Context context) {
        SysApi sysApi = SysApiManager.getInstance(context)
                .awaitSysApi(SYS_API_CONNECT_TIMEOUT_MILLIS);
        if (sysApi == null) {
            return false;
        }
        try {
            sysApi.setScreenOn(false);
            Log.i(TAG, "使用 SysApi 关闭屏幕");
            return true;
        } catch (Exception | LinkageError error) {
            SysApiManager.throwIfExecutionCancelled(error);
            logSysApiFailure("lock-screen", error);
            return false;
        }
    }

    private static boolean lockByDevicePolicy(Context context) {
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getApplicationContext()
                    .getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm == null) {
                return false;
            }
            List<ComponentName> admins = dpm.getActiveAdmins();
            if (admins == null || admins.isEmpty()) {
                return false;
            }
            // lockNow is called once, as soon as any listed admin reports being active. Which
            // admin matched does not change the call.
            for (ComponentName admin : admins) {
                if (dpm.isAdminActive(admin)) {
                    dpm.lockNow();
                    Log.i(TAG, "使用 DevicePolicyManager 锁屏");
                    return true;
                }
            }
        } catch (Exception e) {
            // Any exception, including a permission refusal from lockNow, is logged and falls
            // through to return false.
            Log.w(TAG, "DevicePolicyManager 锁屏失败: " + e.getMessage());
        }
        return false;
    }

    private static boolean lockByPowerManager(Context context) {
        try {
            PowerManager powerManager = (PowerManager) context.getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
            if (powerManager == null) {
                return false;
            }

            // Reflective call to goToSleep with the current uptime as the event time. Any failure,
            // including a wrapped exception from the call itself, makes this path return false.
            PowerManager.class.getMethod("goToSleep", long.class)
                    .invoke(powerManager, SystemClock.uptimeMillis());
            Log.i(TAG, "使用 PowerManager 锁屏");
            return true;
        } catch (Exception e) {
            Log.w(TAG, "PowerManager 锁屏失败: " + e.getMessage());
            return false;
        }
    }

    private static void logSysApiFailure(String operation, Throwable error) {
        // Logcat receives only the operation name. The full stack trace goes to
        // CoreLogger.network.
        String message = "SYSAPI operation=" + operation;
        Log.w(TAG, message);
        StringWriter stack = new StringWriter();
        error.printStackTrace(new PrintWriter(stack));
        CoreLogger.network(TAG, message + "\n" + stack, "", true);
    }

    /**
     * Holds one of four outcomes. Completed, timed out and interrupted each set their own flag,
     * and a failure to start leaves all three flags false with exit code -1.
     */
    static final class PowerCommandResult {
        private final boolean completed;
        private final boolean timedOut;
        private final boolean interrupted;
        private final int exitCode;
        private final String errorText;

        private PowerCommandResult(boolean completed, boolean timedOut,
                                   boolean interrupted, int exitCode, String errorText) {
            this.completed = completed;
            this.timedOut = timedOut;
            this.interrupted = interrupted;
            this.exitCode = exitCode;
            // Normalising a null text to "" keeps the trim call in isAccepted from failing.
            this.errorText = errorText == null ? "" : errorText;
        }

        static PowerCommandResult completed(int exitCode, String errorText) {
            return new PowerCommandResult(true, false, false, exitCode, errorText);
        }

        static PowerCommandResult timedOut() {
            return new PowerCommandResult(
                    false, true, false, COMMAND_EXIT_NOT_AVAILABLE, "timeout");
        }

        static PowerCommandResult interrupted() {
            return new PowerCommandResult(
                    false, false, true, COMMAND_EXIT_NOT_AVAILABLE, "interrupted");
        }

        static PowerCommandResult failedToStart(String errorText) {
            return new PowerCommandResult(
                    false, false, false, COMMAND_EXIT_NOT_AVAILABLE, errorText);
        }

        /**
         * A completed command counts as accepted if it exits with 0, or if its trimmed stderr
         * equals "Done" ignoring case. For example, exit code 1 with stderr " done " is accepted,
         * while any timeout is never accepted.
         */
        boolean isAccepted() {
            return completed && (exitCode == 0
                    || "Done".equalsIgnoreCase(errorText.trim()));
        }

        boolean isTimedOut() {
            return timedOut;
        }

        boolean isInterrupted() {
            return interrupted;
        }

        int getExitCode() {
            return exitCode;
        }

        String getErrorText() {
            return errorText;
        }
    }
}
