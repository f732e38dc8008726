/*
 * Renders a design-time preview of the app manager screen at 1808 by 720 dp, built from fixed
 * sample values and no-op callbacks. A padded row holds two columns weighted 0.8 and 1.2. The left
 * column stacks the current-version card above an install card that hosts a download panel
 * mid-download. The right column stacks an update-check card above a port-edit card. Nothing here
 * holds state, so it only shows how the shared components size and space against each other in
 * landscape.
 */
package com.selvero.xyxpos.manager.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.manager.R
import com.selvero.xyxpos.manager.bean.AppManagerDownloadProgressUiState
import com.selvero.xyxpos.manager.bean.AppManagerDownloadStatus
import com.selvero.xyxpos.manager.bean.AppManagerRemoteVersionUiState

@Composable
@Preview(name = "手机安装精简横屏_增强锁定高度_1808x720", widthDp = 1808, heightDp = 720)
private fun DownloadHeaderPreview() {
    // The design width equals the preview's widthDp of 1808, so the theme is given the same width
    // the frame is laid out at.
    OrderSystemTheme(designWidthDp = 1808f) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(appManagerBackground)
                .padding(sdp(12)),
            horizontalArrangement = Arrangement.spacedBy(sdp(24)),
            verticalAlignment = Alignment.Top
        ) {
            // Weights 0.8 and 1.2 sum to 2, so after the padding and the 24 spacing the left
            // column gets 40% of the width and the right column 60%.
            Column(
                modifier = Modifier.weight(0.8f),
                verticalArrangement = Arrangement.spacedBy(sdp(24))
            ) {
                AppManagerCurrentVersionCard(
                    currentVersion = "V1.0.0D",
                    publishedAt = "2026-04-10",
                    modifier = Modifier.fillMaxWidth()
                )
                // weight(1f) makes this card take whatever height the column has left below the
                // version card and spacing. A null actionTitle is passed where the port card
                // passes a label.
                AppManagerActionCard(
                    title = "应用升级与安装",
                    actionTitle = null,
                    modifier = Modifier.fillMaxWidth().weight(1f)
                ) {
                    // The sample bytes are consistent: 1180486041 of 1815498208 is about 65%,
                    // matching progressPercent 65. Because totalBytes is positive, the panel
                    // passes 65 to the progress bar along with the indeterminate flag set by
                    // DOWNLOADING.
                    AppManagerDownloadPanel(
                        state = AppManagerDownloadProgressUiState(
                            appId = 1L,
                            status = AppManagerDownloadStatus.DOWNLOADING,
                            progressPercent = 65,
                            downloadedBytes = 1180486041L,
                            totalBytes = 1815498208L
                        ),
                        onActionClick = {}
                    )
                }
            }
            Column(
                modifier = Modifier.weight(1.2f),
                verticalArrangement = Arrangement.spacedBy(sdp(24))
            ) {
                AppManagerActionCard(
                    title = "检查更新",
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Online, not busy and not checking is the resting state of the update check,
                    // shown with a sample remote version message.
                    AppManagerCheckUpdateContent(
                        remoteState = AppManagerRemoteVersionUiState(
                            title = stringResource(R.string.manager_latest_remote_version_title),
                            message = "最新版本: V1.0.2D"
                        ),
                        isBusy = false,
                        isCheckingUpdate = false,
                        isOnline = true,
                        onCheckUpdateClick = {}
                    )
                }
                AppManagerActionCard(
                    title = "端口号修改",
                    actionTitle = "保存修改",
                    modifier = Modifier.fillMaxWidth().weight(0.7f)
                ) {
                    AppManagerPortForm(
                        port = "25332",
                        onPortChange = {},
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}
