package com.selvero.xyxpos.core.ui.notice

/**
 * Each default still goes through show's 800 to 10,000 ms clamp.
 */
enum class CoreProminentNoticeType(
    val defaultDurationMillis: Long
) {
    SUCCESS(1_500L),
    WARNING(1_500L),
    ERROR(1_500L),
    INFO(1_500L)
}
