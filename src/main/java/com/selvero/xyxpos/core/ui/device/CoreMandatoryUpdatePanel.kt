/*
 * Shows the mandatory-update screen when the local app version differs from the master's. The
 * stateful entry point collects the shared update progress and passes each snapshot to the
 * stateless content. The content maps the phase to a status line, works out a download percent and
 * fills a connection progress panel with it. Both start and retry call the retry hook on the
 * progress object, so a tap does nothing while that hook is null.
 */
package com.selvero.xyxpos.core.ui.device

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.selvero.xyxpos.core.device.CoreMasterConnectionState
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.update.CoreAppUpdatePhase
import com.selvero.xyxpos.core.update.CoreAppUpdateProgress
import com.selvero.xyxpos.core.update.CoreAppUpdateProgressSnapshot
import com.selvero.xyxpos.corebase.R

@Composable
fun CoreMandatoryUpdatePanel(
    connection: CoreMasterConnectionState,
    onCheckVersions: (() -> Unit)? = null
) {
    // Collection follows the lifecycle, and each new snapshot recomposes the content with the
    // latest phase and byte counts.
    val snapshot by CoreAppUpdateProgress.state.collectAsStateWithLifecycle()
    CoreMandatoryUpdatePanelContent(
        connection = connection,
        state = snapshot,
        onStart = { CoreAppUpdateProgress.retryFromMaster?.invoke() },
        onCheckVersions = onCheckVersions
    )
}

@Composable
fun CoreMandatoryUpdatePanelContent(
    connection: CoreMasterConnectionState,
    state: CoreAppUpdateProgressSnapshot,
    onStart: () -> Unit,
    onCheckVersions: (() -> Unit)?
) {
    // This when is exhaustive over phases, so adding a phase requires an entry here and in the
    // button when below, or compilation fails.
    val statusResource = when (state.phase) {
        CoreAppUpdatePhase.REQUIRED -> R.string.core_update_required
        CoreAppUpdatePhase.COUNTDOWN -> R.string.core_update_countdown
        CoreAppUpdatePhase.CHECKING -> R.string.core_update_checking
        CoreAppUpdatePhase.DOWNLOADING -> R.string.core_update_downloading
        CoreAppUpdatePhase.VERIFYING -> R.string.core_update_verifying
        CoreAppUpdatePhase.FINISHING_BUSINESS -> R.string.core_update_finishing_business
        CoreAppUpdatePhase.WAITING_PERMISSION -> R.string.core_update_waiting_permission
        CoreAppUpdatePhase.INSTALLING -> R.string.core_update_installing
        CoreAppUpdatePhase.FAILED -> R.string.core_update_failed
    }
    // Example: 512 of 2048 bytes gives 25. A total of zero or less yields 0 and avoids dividing by
    // zero. coerceIn keeps the value in range if downloaded exceeds total.
    val percent = if (state.total > 0L) {
        ((state.downloaded.toDouble() / state.total.toDouble()) * 100).toInt()
            .coerceIn(0, 100)
    } else 0
    // Only the countdown and download strings take a format argument (seconds left and percent),
    // so they must be formatted apart from the others.
    val status = when (state.phase) {
        CoreAppUpdatePhase.COUNTDOWN -> stringResource(statusResource, state.remainingSeconds)
        CoreAppUpdatePhase.DOWNLOADING -> stringResource(statusResource, percent)
        else -> stringResource(statusResource)
    }

    // A null master version is shown as an empty string in the versions line rather than the word
    // null.
    CoreConnectionProgressPanel(
        title = stringResource(R.string.core_master_version_mismatch),
        networkHint = status,
        sourceHint = stringResource(
            R.string.core_master_versions_format,
            connection.localVersion,
            connection.masterVersion ?: ""
        ),
        progress = if (state.phase == CoreAppUpdatePhase.DOWNLOADING && state.total > 0L) {
            // Turns the percent into a fraction for the panel, so 25 becomes 0.25f.
            percent / 100f
        } else {
            // Every other case passes null, including a download whose total is not yet known.
            null
        },
        showProgress = state.phase in setOf(
            CoreAppUpdatePhase.CHECKING,
            CoreAppUpdatePhase.DOWNLOADING,
            CoreAppUpdatePhase.VERIFYING,
            CoreAppUpdatePhase.FINISHING_BUSINESS
        )
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Busy phases (checking, downloading, verifying, finishing) get no action button, so
            // the update cannot be restarted while it runs.
            when (state.phase) {
                CoreAppUpdatePhase.REQUIRED,
                CoreAppUpdatePhase.COUNTDOWN -> CoreMasterRecoveryButton(
                    onClick = onStart,
                    textRes = R.string.core_update_start
                )

                // After waiting for permission, installing or failing, the same start hook is
                // offered again under a retry label.
                CoreAppUpdatePhase.WAITING_PERMISSION,
                CoreAppUpdatePhase.INSTALLING,
                CoreAppUpdatePhase.FAILED -> CoreMasterRecoveryButton(
                    onClick = onStart,
                    textRes = R.string.core_update_retry
                )

                CoreAppUpdatePhase.CHECKING,
                CoreAppUpdatePhase.DOWNLOADING,
                CoreAppUpdatePhase.VERIFYING,
                CoreAppUpdatePhase.FINISHING_BUSINESS -> Unit
            }
            // The spacer is added only with the version-check button, so it never leaves an empty
            // gap.
            if (onCheckVersions != null) {
                Spacer(
                    modifier = Modifier.height(16.sdp())
                )
                CoreMasterRecoveryButton(
                    onClick = onCheckVersions,
                    textRes = R.string.core_device_versions_action
                )
            }
        }
    }
}
