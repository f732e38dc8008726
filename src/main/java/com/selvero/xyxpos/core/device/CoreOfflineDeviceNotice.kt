package com.selvero.xyxpos.core.device

// Raised when a device disconnects.
data class CoreOfflineDeviceNotice(
    val name: String,
    val deviceType: String = "",
    val eventId: Long,
)
