/*
 * Measures free space in the app's data directory and publishes at most one pending low-space
 * warning through warningState, in the shape CoreStorageSpaceDialog displays. Periodic callers use
 * checkAndNotifyIfStale, which throttles on its own timestamp before delegating to checkAndNotify,
 * while error handlers call notifyLowSpace. In notifyLowSpace, a throwable recognised as a
 * disk-full error skips the warning throttle. Every warning passes through emitWarning, which
 * under warningLock applies a 30-second throttle, assigns a growing id and replaces the state. A
 * warning is cleared when a check finds space at or above the threshold, or when dismissWarning
 * receives its id.
 */
package com.selvero.xyxpos.core.storage

import android.content.Context
import android.os.SystemClock

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object CoreStorageSpaceMonitor {
    /**
     * Equals 52,428,800 bytes and is the default limit below which free space triggers a warning.
     */
    const val WARNING_THRESHOLD_BYTES: Long = 50L * 1024L * 1024L

    /**
     * Sentinel for unreadable free space; the checks treat it as "no data" rather than as zero
     * bytes.
     */
    private const val UNKNOWN_AVAILABLE_BYTES = -1L
    private const val WARNING_THROTTLE_MILLIS: Long = 30_000L
    private const val HEALTH_CHECK_INTERVAL_MILLIS: Long = 30_000L
    private val warningLock = Any()
    private val healthCheckLock = Any()

    @Volatile
    private var lastWarningAtMillis: Long = 0L

    @Volatile
    private var lastHealthCheckAtMillis: Long = 0L

    @Volatile
    private var warningIdSeed: Long = 0L

    private val _warningState = MutableStateFlow<CoreStorageSpaceWarning?>(null)
    val warningState: StateFlow<CoreStorageSpaceWarning?> = _warningState.asStateFlow()

    fun checkAndNotifyIfStale(
        context: Context,
        reason: String,
        thresholdBytes: Long = WARNING_THRESHOLD_BYTES,
        minIntervalMillis: Long = WARNING_THROTTLE_MILLIS
    ): Boolean {
        val now = SystemClock.elapsedRealtime()
        // The timestamp is claimed inside the lock before space is read, so only one of several
        // simultaneous callers proceeds. A check that finds plenty of space still starts a new
        // interval.
        synchronized(healthCheckLock) {
            // Zero means no check has run yet, so the first call always proceeds. A negative
            // minIntervalMillis is clamped to 0, which turns the throttle off.
            if (lastHealthCheckAtMillis > 0L &&
                now - lastHealthCheckAtMillis < minIntervalMillis.coerceAtLeast(0L)
            ) {
                return false
            }
            lastHealthCheckAtMillis = now
        }
        return checkAndNotify(context = context, reason = reason, thresholdBytes = thresholdBytes)
    }

    fun checkAndNotify(
        context: Context,
        reason: String,
        thresholdBytes: Long = WARNING_THRESHOLD_BYTES
    ): Boolean {
        val availableBytes = availableDataBytes(context)
        // Unknown space is treated as neither a warning nor a recovery, so any existing warning is
        // left in place.
        if (availableBytes < 0L) return false

        if (availableBytes >= thresholdBytes) {
            // Reaching the threshold clears whatever warning is showing, regardless of its id.
            clearIfSpaceRecovered()
            return false
        }

        return emitWarning(
            availableBytes = availableBytes,
            thresholdBytes = thresholdBytes,
            reason = reason,
            bypassThrottle = false
        )
    }

    fun notifyLowSpace(
        context: Context?,
        reason: String,
        throwable: Throwable? = null,
        thresholdBytes: Long = WARNING_THRESHOLD_BYTES
    ): Boolean {
        val availableBytes = context?.let(::availableDataBytes) ?: UNKNOWN_AVAILABLE_BYTES
        // Only a confirmed disk-full throwable can warn without a Context. In that case
        // availableBytes stays -1, and the dialog omits its remaining-space line.
        val isConfirmedSpaceError = throwable?.let(::containsNoSpaceError) == true
        val shouldWarn = isConfirmedSpaceError ||
            (availableBytes in 0 until thresholdBytes)
        if (!shouldWarn) return false

        return emitWarning(
            availableBytes = availableBytes,
            thresholdBytes = thresholdBytes,
            reason = reason,
            bypassThrottle = isConfirmedSpaceError
        )
    }

    fun hasEnoughSpace(
        context: Context,
        thresholdBytes: Long = WARNING_THRESHOLD_BYTES
    ): Boolean {
        val availableBytes = availableDataBytes(context)
        // Unknown space counts as enough, so callers are not blocked when the measurement fails.
        if (availableBytes < 0L) return true
        return availableBytes >= thresholdBytes
    }

    /**
     * Matching on id stops a dismiss meant for an older warning from clearing a newer one that was
     * emitted in between.
     */
    fun dismissWarning(id: Long) {
        synchronized(warningLock) {
            val current = _warningState.value
            if (current?.id == id) {
                _warningState.value = null
            }
        }
    }

    fun availableDataBytes(context: Context): Long {
        val dataDirectory = resolveDataDirectory(context.applicationContext)
        // File.usableSpace can throw, for example SecurityException, and any failure is mapped to
        // -1.
        return runCatching {
            dataDirectory.usableSpace
        }.getOrDefault(UNKNOWN_AVAILABLE_BYTES)
    }

    private fun emitWarning(
        availableBytes: Long,
        thresholdBytes: Long,
        reason: String,
        bypassThrottle: Boolean
    ): Boolean {
        synchronized(warningLock) {
            val now = SystemClock.elapsedRealtime()
            // A bypassed warning still updates lastWarningAtMillis, so a confirmed disk-full error
            // also holds off ordinary warnings for the next 30 seconds.
            if (!bypassThrottle && lastWarningAtMillis > 0L && now - lastWarningAtMillis < WARNING_THROTTLE_MILLIS) {
                return false
            }
            lastWarningAtMillis = now
            // Ids start at 1 and only grow, which lets dismissWarning tell successive warnings
            // apart even when their fields are otherwise identical.
            warningIdSeed += 1L
            _warningState.value = CoreStorageSpaceWarning(
                id = warningIdSeed,
                availableBytes = availableBytes,
                thresholdBytes = thresholdBytes,
                reason = reason
            )
            return true
        }
    }

    private fun clearIfSpaceRecovered() {
        synchronized(warningLock) {
            if (_warningState.value != null) {
                _warningState.value = null
            }
        }
    }

    // The app's data directory is the parent of filesDir; fall back to filesDir itself.
    private fun resolveDataDirectory(context: Context): File {
        return context.filesDir.parentFile ?: context.filesDir
    }

    // Walks the cause chain looking for a "disk full" error.
    private fun containsNoSpaceError(throwable: Throwable): Boolean {
        // Matching is case-insensitive on both class name and message, so a disk-full error
        // wrapped inside other exceptions is still recognised.
        var current: Throwable? = throwable
        while (current != null) {
            val message = current.message.orEmpty()
            val className = current.javaClass.name
            if (className.contains("SQLiteFullException", ignoreCase = true) ||
                message.contains("ENOSPC", ignoreCase = true) ||
                message.contains("No space left", ignoreCase = true) ||
                message.contains("SQLITE_FULL", ignoreCase = true) ||
                message.contains("database or disk is full", ignoreCase = true)
            ) {
                return true
            }
            current = current.cause
        }
        return false
    }
}
