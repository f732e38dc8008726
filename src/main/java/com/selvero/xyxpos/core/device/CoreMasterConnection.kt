/*
 * Publishes one shared link state through a read-only StateFlow that only update writes. Each
 * update rebuilds the whole state from its arguments, so omitted fields reset to their defaults
 * instead of keeping earlier values.
 */
package com.selvero.xyxpos.core.device

import android.app.Activity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide POS↔MC link state.
 */
object CoreMasterConnection {
    private val mutableState = MutableStateFlow(CoreMasterConnectionState())
    val state: StateFlow<CoreMasterConnectionState> = mutableState.asStateFlow()
    @Volatile
    var openDeviceList: ((Activity) -> Unit)? = null

    fun update(
        blocked: Boolean,
        isPos: Boolean,
        localVersion: String = "",
        masterVersion: String? = null,
        discoveryConfirmed: Boolean = false,
    ) {
        val next = CoreMasterConnectionState(
            blocked = blocked,
            isPos = isPos,
            localVersion = localVersion,
            masterVersion = masterVersion,
            discoveryConfirmed = discoveryConfirmed,
        )
        // A version mismatch also blocks the link.
        mutableState.value = next.copy(blocked = blocked || next.versionBlocked)
    }
}
