/*
 * Draws the download and install status card from a nullable progress state. The status picks the
 * heading text, the colour shared by the heading and the progress bar, the optional pill-button
 * label, and whether a detail message appears under the bar. Byte counts are turned into a size
 * text that is remembered on those counts. A null state is treated as an active download with
 * nothing known: the heading reads downloading, there is no button, and the bar is indeterminate.
 * The pill only calls onActionClick, so the caller decides what pause, continue, retry or install
 * means for the current status.
 */
package com.selvero.xyxpos.manager.component

import android.content.res.Configuration
import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.manager.R
import com.selvero.xyxpos.manager.bean.AppManagerDownloadProgressUiState
import com.selvero.xyxpos.manager.bean.AppManagerDownloadStatus

@Composable
fun AppManagerDownloadPanel(
    state: AppManagerDownloadProgressUiState?,
    onActionClick: () -> Unit
) {
    val configuration = LocalConfiguration.current
    // Orientation only switches the card padding between 16 and 20 and the row spacing between 12
    // and 16.
    val isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    val status = state?.status
    // Clamped for display: 130 becomes 100, -5 becomes 0, and a null state gives 0.
    val progress = (state?.progressPercent ?: 0).coerceIn(0, 100)
    // A percentage is only passed to the progress bar when the total is positive; otherwise the
    // bar gets null.
    val hasKnownTotalBytes = state != null && state.totalBytes > 0
    val context = LocalContext.current
    // "downloaded / total" when the total is known, otherwise only the downloaded size (empty when nothing yet)
    val progressText = remember(context, state?.downloadedBytes, state?.totalBytes) {
        state?.let {
            val downloadedText = normalizeAppManagerApkSize(
                Formatter.formatShortFileSize(context, it.downloadedBytes.coerceAtLeast(0L))
            )
            if (it.totalBytes > 0L) {
                val totalText = normalizeAppManagerApkSize(
                    Formatter.formatShortFileSize(context, it.totalBytes)
                )
                context.getString(R.string.manager_download_size_format, downloadedText, totalText)
            } else {
                // The lambda parameter is ignored; the check is on the downloaded count, so 0
                // downloaded with an unknown total yields an empty string.
                downloadedText.takeIf { _ -> it.downloadedBytes > 0L }.orEmpty()
            }
        }.orEmpty()
    }

    // COMPLETED and INSTALL_UNCONFIRMED share the completed heading, and a null status reads as
    // downloading.
    val statusText = stringResource(
        when (status) {
            AppManagerDownloadStatus.IDLE -> R.string.manager_waiting_for_download
            AppManagerDownloadStatus.DOWNLOADING -> R.string.manager_downloading
            AppManagerDownloadStatus.PAUSED -> R.string.manager_download_paused
            AppManagerDownloadStatus.FAILED -> R.string.manager_apk_download_failed
            AppManagerDownloadStatus.VERIFYING_APK -> R.string.manager_verifying_apk
            AppManagerDownloadStatus.APK_VALIDATION_FAILED -> R.string.manager_apk_validation_failed
            AppManagerDownloadStatus.COMPLETED -> R.string.manager_download_completed
            AppManagerDownloadStatus.INSTALL_UNCONFIRMED -> R.string.manager_download_completed
            null -> R.string.manager_downloading
        }
    )

    // A null label means no button is drawn. For COMPLETED the label depends on the message: a
    // null or blank message gives install, while any non-blank message turns it into retry.
    val actionLabelRes = when (status) {
        AppManagerDownloadStatus.DOWNLOADING -> R.string.manager_pause
        AppManagerDownloadStatus.PAUSED -> R.string.manager_continue
        AppManagerDownloadStatus.FAILED,
        AppManagerDownloadStatus.APK_VALIDATION_FAILED,
        AppManagerDownloadStatus.INSTALL_UNCONFIRMED -> R.string.manager_retry
        AppManagerDownloadStatus.COMPLETED -> if (state?.message.isNullOrBlank()) {
            R.string.manager_install
        } else {
            R.string.manager_retry
        }
        AppManagerDownloadStatus.IDLE -> null
        AppManagerDownloadStatus.VERIFYING_APK -> null
        null -> null
    }
    val isFailureStatus = status == AppManagerDownloadStatus.FAILED ||
        status == AppManagerDownloadStatus.APK_VALIDATION_FAILED
    val isInstallUnconfirmedStatus = status == AppManagerDownloadStatus.INSTALL_UNCONFIRMED
    // Selects a filled accent button with white text for finished or failed states. Downloading
    // and paused get a white button with accent text.
    val showInstallState = status == AppManagerDownloadStatus.COMPLETED || isFailureStatus || isInstallUnconfirmedStatus
    val detailMessage = state?.message?.takeIf { it.isNotBlank() }
    // This colour always drives the progress bar but only colours the heading on failure, so the
    // COMPLETED green appears only in the bar. INSTALL_UNCONFIRMED, DOWNLOADING, VERIFYING_APK and
    // null fall to the accent colour.
    val statusTextColor = when (status) {
        AppManagerDownloadStatus.FAILED,
        AppManagerDownloadStatus.APK_VALIDATION_FAILED -> appManagerDanger
        AppManagerDownloadStatus.COMPLETED -> appManagerSuccess
        AppManagerDownloadStatus.IDLE,
        AppManagerDownloadStatus.PAUSED -> appManagerSecondaryText
        else -> appManagerAccent
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = appManagerBackground,
                shape = RoundedCornerShape(sdp(16))
            )
            .padding(sdp(if (isPortrait) 16 else 20)),
        verticalArrangement = Arrangement.spacedBy(sdp(if (isPortrait) 12 else 16)),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(sdp(20)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = statusText,
                color = if (isFailureStatus) statusTextColor else appManagerPrimaryText,
                fontSize = ssp(24),
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            if (actionLabelRes != null) {
                AppManagerPillButton(
                    text = stringResource(actionLabelRes),
                    containerColor = if (showInstallState) appManagerAccent else Color.White,
                    contentColor = if (showInstallState) Color.White else appManagerAccent,
                    onClick = onActionClick
                )
            }
        }

        // indeterminate is true for DOWNLOADING or a null status regardless of the percent, so
        // both can be set at once, for example 65 while downloading.
        AppManagerTransferProgress(
            sizeText = progressText,
            percent = if (hasKnownTotalBytes) progress else null,
            indeterminate = status == AppManagerDownloadStatus.DOWNLOADING || status == null,
            color = statusTextColor
        )

        // The status check matches showInstallState, and the message is drawn in the danger colour
        // even for COMPLETED. A completed download with a message shows both this text and a retry
        // button.
        if ((isFailureStatus || status == AppManagerDownloadStatus.COMPLETED || isInstallUnconfirmedStatus) && !detailMessage.isNullOrBlank()) {
            Text(
                text = detailMessage,
                color = appManagerDanger,
                fontSize = ssp(20),
                lineHeight = ssp(28)
            )
        }

    }
}
