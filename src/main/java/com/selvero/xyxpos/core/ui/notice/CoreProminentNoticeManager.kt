/*
 * Keeps one current prominent notice, or none, in a state flow for observers, plus the id of the
 * host that currently holds display. The typed helpers forward to show, which trims the message.
 * It then either returns the current id for a quick repeat or issues a new id and replaces the
 * notice with a clamped duration. Hosts claim and release display through activateHost and
 * deactivateHost.
 */
package com.selvero.xyxpos.core.ui.notice

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object CoreProminentNoticeManager {
    private const val MIN_NOTICE_DURATION_MILLIS = 800L
    private const val NOTICE_DEDUPLICATION_MILLIS = 500L
    private const val MAX_NOTICE_DURATION_MILLIS = 10_000L
    private const val INVALID_NOTICE_ID = -1L

    /**
     * incrementAndGet makes the first id 1, which keeps issued ids apart from INVALID_NOTICE_ID.
     */
    private val nextNoticeId = AtomicLong(0L)
    private val mutableNoticeState = MutableStateFlow<CoreProminentNoticeUiState?>(null)
    private val mutableActiveHostId = MutableStateFlow<String?>(null)

    val noticeState: StateFlow<CoreProminentNoticeUiState?> = mutableNoticeState.asStateFlow()
    internal val activeHostId: StateFlow<String?> = mutableActiveHostId.asStateFlow()

    internal fun activateHost(hostId: String) {
        mutableActiveHostId.value = hostId
    }

    internal fun deactivateHost(hostId: String) {
        // This releases the slot only if this host still holds it, so a host that activated since
        // keeps its claim.
        mutableActiveHostId.update { active -> active.takeUnless { it == hostId } }
    }

    fun showSuccess(
        message: String,
        durationMillis: Long = CoreProminentNoticeType.SUCCESS.defaultDurationMillis
    ): Long {
        return show(message = message, type = CoreProminentNoticeType.SUCCESS, durationMillis = durationMillis)
    }

    fun showWarning(
        message: String,
        durationMillis: Long = CoreProminentNoticeType.WARNING.defaultDurationMillis
    ): Long {
        return show(message = message, type = CoreProminentNoticeType.WARNING, durationMillis = durationMillis)
    }

    fun showError(
        message: String,
        durationMillis: Long = CoreProminentNoticeType.ERROR.defaultDurationMillis
    ): Long {
        return show(message = message, type = CoreProminentNoticeType.ERROR, durationMillis = durationMillis)
    }

    fun showInfo(
        message: String,
        durationMillis: Long = CoreProminentNoticeType.INFO.defaultDurationMillis
    ): Long {
        return show(message = message, type = CoreProminentNoticeType.INFO, durationMillis = durationMillis)
    }

    @Synchronized
    fun show(
        message: String,
        type: CoreProminentNoticeType,
        durationMillis: Long = type.defaultDurationMillis
    ): Long {
        val trimmedMessage = message.trim()
        // A blank or whitespace-only message shows nothing and returns -1.
        if (trimmedMessage.isEmpty()) return INVALID_NOTICE_ID

        // The same message and type repeated within the deduplication window reuses the current notice id.
        val shownAtElapsedRealtime = SystemClock.elapsedRealtime()
        val currentNotice = mutableNoticeState.value
        // For example, the same trimmed ERROR text sent 300 ms after the current notice gives 300
        // <= 500 and returns its id. At 600 ms, a new notice is issued. The window counts from the
        // current notice's own shownAtElapsedRealtime.
        if (
            currentNotice != null &&
            currentNotice.message == trimmedMessage &&
            currentNotice.type == type &&
            shownAtElapsedRealtime - currentNotice.shownAtElapsedRealtime <= NOTICE_DEDUPLICATION_MILLIS
        ) {
            return currentNotice.id
        }

        val noticeId = nextNoticeId.incrementAndGet()
        mutableNoticeState.value = CoreProminentNoticeUiState(
            id = noticeId,
            message = trimmedMessage,
            type = type,
            durationMillis = durationMillis.coerceIn(
                MIN_NOTICE_DURATION_MILLIS,
                MAX_NOTICE_DURATION_MILLIS
            ),
            shownAtElapsedRealtime = shownAtElapsedRealtime
        )
        return noticeId
    }

    fun dismiss(noticeId: Long) {
        // The match is by id, so dismissing an old notice after a newer one replaced it leaves the
        // newer one in place.
        mutableNoticeState.update { current -> current.takeUnless { it?.id == noticeId } }
    }
}
