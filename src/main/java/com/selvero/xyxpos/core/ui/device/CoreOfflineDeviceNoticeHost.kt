/*
 * Shows the pending offline-device notices as a scrolling stack of dismissible cards at the top
 * centre of the screen. It observes the shared notice map in CoreOfflineDeviceNotices and draws
 * one card per entry, sending dismiss actions back to that object and view actions to the
 * device-list opener on CoreMasterConnection.
 */
package com.selvero.xyxpos.core.ui.device

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.device.CoreMasterConnection
import com.selvero.xyxpos.core.device.CoreOfflineDeviceNotices
import com.selvero.xyxpos.core.ui.adapt.sdp

@Composable
fun CoreOfflineDeviceNoticeHost(activity: Activity) {
    val noticeMap by CoreOfflineDeviceNotices.items.collectAsStateWithLifecycle()

    // With no notices, nothing is composed at all.
    if (noticeMap.isEmpty()) return

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter
    ) {
        // The list takes 34% of the width and scrolls once its cards exceed the sdp(320) height
        // cap.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth(0.34f)
                .heightIn(max = sdp(320)),
            verticalArrangement = Arrangement.spacedBy(sdp(8)),
        ) {
            items(
                items = noticeMap.entries.toList(),
                key = { it.value.eventId },
            ) { entry ->
                CoreDismissibleOfflineDeviceNoticeCard(
                    notice = entry.value,
                    onDismiss = { CoreOfflineDeviceNotices.dismiss(entry.key, entry.value.eventId) },
                    onView = {
                        // 打开设备列表页
                        CoreMasterConnection.openDeviceList?.invoke(activity)
                    },
                )
            }
        }
    }
}
