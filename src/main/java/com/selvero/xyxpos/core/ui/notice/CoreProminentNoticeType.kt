package com.selvero.xyxpos.core.ui.notice

/** Shared default on-screen time of a prominent notice. */
const val CORE_PROMINENT_NOTICE_DURATION_MILLIS = 1_500L

/**
 * Each default still goes through show's 800 to 10,000 ms clamp.
 */
enum class CoreProminentNoticeType(
    val defaultDurationMillis: Long
) {
    SUCCESS(CORE_PROMINENT_NOTICE_DURATION_MILLIS),
    WARNING(CORE_PROMINENT_NOTICE_DURATION_MILLIS),
    ERROR(CORE_PROMINENT_NOTICE_DURATION_MILLIS),
    INFO(CORE_PROMINENT_NOTICE_DURATION_MILLIS)
}
