/*
 * Shows an offline-device notice card that can be swiped away in either direction. Swipe state is
 * remembered per notice event id, and an effect keyed on the settled swipe value calls onDismiss
 * once the card settles off-screen.
 */
package com.selvero.xyxpos.core.ui.device

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier

import com.selvero.xyxpos.core.device.CoreOfflineDeviceNotice
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect

/**
 * 掉网气泡条。
 *
 * 左右两个方向都可滑动；滑出（状态离开 [SwipeToDismissBoxValue.Settled]）即触发关闭。
 */
@Composable
fun CoreDismissibleOfflineDeviceNoticeCard(
    notice: CoreOfflineDeviceNotice,
    onDismiss: () -> Unit,
    onView: () -> Unit,
    modifier: Modifier = Modifier
) {
    // 按事件 id 区分，每条通知持有自己的滑动状态。
    key(notice.eventId) {
        // A release dismisses only past 35% of the swipe distance; with 400 px, a 120 px drag
        // snaps back and a 150 px drag dismisses.
        val dismissState = rememberSwipeToDismissBoxState(
            positionalThreshold = { distance -> distance * 0.35f }
        )

        // 滑出结算后通知业务关闭。
        CoreLaunchedEffect(dismissState.currentValue) {
            // The effect also runs with the initial Settled value, so this check keeps onDismiss
            // from firing on first display.
            if (dismissState.currentValue != SwipeToDismissBoxValue.Settled) {
                onDismiss()
            }
        }

        SwipeToDismissBox(
            state = dismissState,
            modifier = modifier.fillMaxWidth(),
            backgroundContent = {},
            enableDismissFromStartToEnd = true,
            enableDismissFromEndToStart = true
        ) {
            CoreOfflineDeviceNoticeCard(
                notice = notice,
                onView = onView
            )
        }
    }
}
