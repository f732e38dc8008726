/*
 * Renders the header for a list of downloaded APKs: a title with an optional count badge, a
 * summary of the APK file count and total size, and a button to delete them. The total byte count
 * goes through the platform Formatter and then normalizeAppManagerApkSize before it is placed in
 * the summary string. In portrait, the title sits on one row with the button and the summary goes
 * below that row. In any other orientation, the title and summary form one column beside the
 * button. The button's label, colors and enabled state come from cleanup.cleaning and
 * cleanup.fileCount.
 */
package com.selvero.xyxpos.manager.component

import android.content.res.Configuration
import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.manager.R
import com.selvero.xyxpos.manager.bean.AppManagerApkCleanupUiState

@Composable
fun AppManagerDownloadHeader(
    title: String,
    badge: Int?,
    cleanup: AppManagerApkCleanupUiState,
    onDeleteApks: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // formatShortFileSize formats the bytes for the context's locale, so the text that gets
    // normalized can vary with the device language.
    val normalizedTotalSize = normalizeAppManagerApkSize(
        Formatter.formatShortFileSize(context, cleanup.totalBytes)
    )
    val summary = stringResource(
        R.string.manager_apk_cleanup_summary,
        cleanup.fileCount,
        normalizedTotalSize
    )
    val isPortrait = LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT
    // Only the non-portrait branch uses this lambda, and it takes the weight modifier from the
    // Row. Portrait builds its own row so that the button lines up with the title rather than with
    // the whole title-and-summary block.
    val headerContent: @Composable (Modifier) -> Unit = { contentModifier ->
        Column(
            verticalArrangement = Arrangement.spacedBy(sdp(10)),
            modifier = contentModifier
        ) {
            AppManagerContentHeader(title = title, count = badge)
            Text(
                text = summary,
                color = appManagerSecondaryText,
                fontSize = ssp(21),
                lineHeight = ssp(29)
            )
        }
    }
    // Both layouts share this lambda, so the button's state logic exists only once.
    val cleanupButton: @Composable (Modifier) -> Unit = { buttonModifier ->
        AppManagerPillButton(
            text = stringResource(
                if (cleanup.cleaning) {
                    R.string.manager_deleting_apks
                } else {
                    R.string.manager_delete_apks
                }
            ),
            contentColor = if (!cleanup.cleaning && cleanup.fileCount > 0) {
                appManagerAccent
            } else {
                appManagerSecondaryText
            },
            onClick = onDeleteApks,
            modifier = buttonModifier,
            containerColor = if (!cleanup.cleaning && cleanup.fileCount > 0) {
                appManagerAccentSurface
            } else {
                Color.White
            },
            width = if (isPortrait) sdp(198) else sdp(230),
            enabled = !cleanup.cleaning && cleanup.fileCount > 0
        )
    }
    // Orientations other than portrait, including undefined or square, fall through to the
    // side-by-side layout.
    if (isPortrait) {
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(sdp(8))
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(sdp(18)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f gives the title all the width left after the fixed-width button, which
                // stays at the row's end.
                AppManagerContentHeader(
                    title = title,
                    count = badge,
                    modifier = Modifier.weight(1f)
                )
                cleanupButton(Modifier)
            }
            Text(
                text = summary,
                color = appManagerSecondaryText,
                fontSize = ssp(21),
                lineHeight = ssp(29)
            )
        }
    } else {
        Row(
            modifier = modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(sdp(24)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            headerContent(Modifier.weight(1f))
            cleanupButton(Modifier)
        }
    }
}
