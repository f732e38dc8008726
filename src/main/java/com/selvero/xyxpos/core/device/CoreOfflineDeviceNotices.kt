/*
 * Keeps at most one offline notice per sn key in an observable map, and a repeat disconnect
 * replaces that notice with a new eventId. Every mutator is synchronized, so map updates and the
 * counter don't race.
 */
package com.selvero.xyxpos.core.device

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object CoreOfflineDeviceNotices {
    private val mutableItems = MutableStateFlow<Map<String, CoreOfflineDeviceNotice>>(emptyMap())
    val items: StateFlow<Map<String, CoreOfflineDeviceNotice>> = mutableItems.asStateFlow()
    /**
     * clear never resets this, so ids keep rising.
     */
    private var eventSequence = 0L

    @Synchronized
    fun disconnected(sn: String, name: String, deviceType: String = "") {
        mutableItems.value = mutableItems.value +
            (sn to CoreOfflineDeviceNotice(name.ifBlank { sn }, deviceType, ++eventSequence))
    }

    @Synchronized
    fun dismiss(sn: String, eventId: Long) {
        // Matching on eventId makes stale dismissals harmless: if notice 3 was replaced by notice
        // 4, dismiss(sn, 3) leaves notice 4 in place.
        if (mutableItems.value[sn]?.eventId == eventId) {
            mutableItems.value = mutableItems.value - sn
        }
    }

    @Synchronized
    fun connected(sn: String) {
        mutableItems.value = mutableItems.value - sn
    }

    @Synchronized
    fun clear() {
        mutableItems.value = emptyMap()
    }
}
