/*
 * Shows the notice held by CoreProminentNoticeManager as a full-screen dialog that the user cannot
 * dismiss, and only on the host whose id matches the manager's active host id. The host collects
 * both flows and waits until 80 ms have passed since shownAtElapsedRealtime. If the notice's
 * duration has already run out by then, it drops the notice; otherwise it marks the notice ready,
 * renders it, and calls dismiss(id) when the remaining time ends. The overlay dims the screen and
 * swallows touches, the card places an icon beside the message, and the icon branch picks a vector
 * and tint for each type.
 */
package com.selvero.xyxpos.core.ui.notice

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Error
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeDefaults
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import kotlinx.coroutines.delay

/**
 * Minimum gap, measured from the notice's shownAtElapsedRealtime, before a notice may appear.
 */
private const val NOTICE_PRESENTATION_DELAY_MILLIS = 80L

/**
 * 强提示宿主：收集当前通知，仅在激活的宿主上呈现；
 * 等待短暂的呈现延迟后以全屏 Dialog 渲染，并在到时后自动关闭。
 */
@Composable
fun CoreProminentNoticeHost(
    hostId: String,
    modifier: Modifier = Modifier
) {
    val noticeState by CoreProminentNoticeManager.noticeState.collectAsStateWithLifecycle()
    val activeHostId by CoreProminentNoticeManager.activeHostId.collectAsStateWithLifecycle()
    // Hosts other than the active one get null here and render nothing, so at most one host
    // presents a given notice.
    val visibleNotice = noticeState?.takeIf { activeHostId == hostId }
    // Rendering requires visibleNotice.id to equal this value, and the effect sets it only after
    // the delay and expiry checks pass.
    var readyNoticeId by remember { mutableStateOf<Long?>(null) }

    // Keyed on id and active host, so a new notice or a host switch cancels the running timer and
    // starts again; a cancelled run never reaches its dismiss call.
    CoreLaunchedEffect(visibleNotice?.id, activeHostId) {
        // Cleared first so that a previously ready notice stops rendering while the new one goes
        // through its delay.
        readyNoticeId = null
        val notice = visibleNotice ?: return@CoreLaunchedEffect
        // 先等待短暂的呈现延迟，再按剩余时长计算自动关闭。
        var elapsedAfterDelay = SystemClock.elapsedRealtime() - notice.shownAtElapsedRealtime
        // Example: shown at 1000 and now 1030 gives an elapsed time of 30 and an initial delay of
        // 50; after waiting, elapsed is measured again to roughly 80.
        val initialDelay = NOTICE_PRESENTATION_DELAY_MILLIS - elapsedAfterDelay
        if (initialDelay > 0L) {
            delay(initialDelay)
            elapsedAfterDelay = SystemClock.elapsedRealtime() - notice.shownAtElapsedRealtime
        }

        // Catches notices that reach this host late. For example, a 2000 ms notice first seen 2500
        // ms after it was shown is dismissed without ever appearing.
        if (elapsedAfterDelay >= notice.durationMillis) {
            // 通知已超时，不再呈现，避免出现迟到的旧提示。
            CoreProminentNoticeManager.dismiss(notice.id)
            return@CoreLaunchedEffect
        }

        readyNoticeId = notice.id

        // Example: a duration of 2000 and an elapsed time of 80 leave 1920 ms on screen. Because
        // the check above guarantees elapsed is less than duration, the value is already positive
        // here.
        val remaining = (notice.durationMillis - elapsedAfterDelay).coerceAtLeast(0L)
        if (remaining > 0L) {
            delay(remaining)
        }
        CoreProminentNoticeManager.dismiss(notice.id)
    }

    if (visibleNotice != null && readyNoticeId == visibleNotice.id) {
        // The empty onDismissRequest and the disabled back and outside-click dismissal mean the
        // dialog closes only when the host stops rendering it.
        AutoSizeDialog(
            onDismissRequest = {},
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false
            )
        ) {
            CoreProminentNoticeOverlay(
                state = visibleNotice,
                modifier = modifier.fillMaxSize()
            )
        }
    }
}

@Composable
internal fun CoreProminentNoticeOverlay(
    state: CoreProminentNoticeUiState,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .background(Color(0x3319191C))
            // 遮罩消费所有触控，避免透过背景误触底层按钮。
            .pointerInput(state.id) {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        event.changes.forEach { it.consume() }
                    }
                }
            }
            .padding(horizontal = 24.sdp),
        contentAlignment = Alignment.Center
    ) {
        // Keeps the card between 530 and 1120 sdp wide inside the padded, centred box.
        CoreProminentNoticeCard(
            state = state,
            modifier = Modifier.widthIn(min = 530.sdp, max = 1120.sdp)
        )
    }
}

@Composable
private fun CoreProminentNoticeCard(
    state: CoreProminentNoticeUiState,
    modifier: Modifier = Modifier
) {
    // Content can push the card taller than its 110 sdp minimum, and the rounded shape clips the
    // semi-transparent black fill.
    Surface(
        modifier = modifier
            .defaultMinSize(minHeight = 110.sdp)
            // 以 Assertive 方式让无障碍服务立即播报提示。
            .semantics { liveRegion = LiveRegionMode.Assertive },
        shape = RoundedCornerShape(10.sdp),
        color = Color(0x99000000)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 20.sdp, vertical = 12.sdp),
            // 图标与文字作为整组居中。
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            CoreProminentNoticeIcon(type = state.type)
            Spacer(modifier = Modifier.width(8.sdp))
            // Long messages stop at two lines and end in an ellipsis, so the card's height stays
            // bounded.
            Text(
                text = state.message,
                color = Color.White,
                fontSize = 36.ssp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 42.ssp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
private fun CoreProminentNoticeIcon(type: CoreProminentNoticeType) {
    // 图标使用固定尺寸的占位区域。
    Box(modifier = Modifier.size(40.sdp), contentAlignment = Alignment.Center) {
        // The when covers all four types, so adding a type needs a new branch here. Every icon has
        // a null contentDescription, which leaves the message text to carry the meaning for
        // accessibility.
        when (type) {
            CoreProminentNoticeType.SUCCESS -> Icon(
                imageVector = Icons.Rounded.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(32.sdp),
                tint = Color(0xFF008A2E)
            )

            CoreProminentNoticeType.WARNING -> Icon(
                imageVector = Icons.Rounded.WarningAmber,
                contentDescription = null,
                modifier = Modifier.size(32.sdp),
                tint = Color(0xFFFFB020)
            )

            CoreProminentNoticeType.ERROR -> Icon(
                imageVector = Icons.Rounded.Error,
                contentDescription = null,
                modifier = Modifier.size(32.sdp),
                tint = Color(0xFFFF4D4F)
            )

            CoreProminentNoticeType.INFO -> Icon(
                imageVector = Icons.Rounded.Info,
                contentDescription = null,
                modifier = Modifier.size(32.sdp),
                tint = Color(0xFF4DA3FF)
            )
        }
    }
}

@Preview(showBackground = true, widthDp = 1920, heightDp = 1080)
@Composable
private fun CoreProminentNoticePreview() {
    // Renders the overlay on its own, with no host, delay or dismiss timer, using a sample notice
    // and the shared default duration.
    OrderSystemTheme(ComposeAutoSizeDefaults.DesignWidthDp) {
        CoreProminentNoticeOverlay(
            state = CoreProminentNoticeUiState(
                id = 1,
                message = "示例门店点单，请点A区",
                type = CoreProminentNoticeType.SUCCESS,
                durationMillis = CORE_PROMINENT_NOTICE_DURATION_MILLIS,
                shownAtElapsedRealtime = SystemClock.elapsedRealtime()
            )
        )
    }
}
