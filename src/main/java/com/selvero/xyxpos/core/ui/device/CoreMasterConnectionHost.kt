/*
 * Shows a full-screen overlay that blocks the app while the shared CoreMasterConnection state
 * reports a blocked master connection. The host collects that state and draws nothing unless it is
 * blocked and no dialog is showing. Otherwise it wraps its content in CoreMasterConnectionWindow.
 * A screen provider registered on CoreMasterConnectionPresentation replaces the built-in content;
 * without one, the built-in content picks a mandatory-update panel or a progress panel from the
 * same state. A recovery button, which calls CoreMasterConnection.openDeviceList with the
 * activity, is offered only when the device is a POS and the caller allows recovery.
 */
package com.selvero.xyxpos.core.ui.device

import android.app.Activity
import android.content.res.Configuration
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.device.CoreMasterConnection
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.BrandOrange
import com.selvero.xyxpos.corebase.R

/**
 * Callers pass isDialogShowing true to hide the overlay while their own dialog is up, and
 * allowRecovery false to remove the recovery action even on a POS.
 */
@Composable
fun CoreMasterConnectionHost(
    activity: Activity,
    isDialogShowing: Boolean = false,
    allowRecovery: Boolean = true
) {
    // Collected with the lifecycle, so the overlay appears and disappears as the shared state
    // changes.
    val state by CoreMasterConnection.state.collectAsStateWithLifecycle()
    // Only shown while the master connection blocks the app.
    if (!state.blocked || isDialogShowing) return

    CoreMasterConnectionWindow(activity = activity) {
        // A non-null provider takes over the whole screen and gets the same recovery flag and
        // callback as the default content.
        val screenProvider = CoreMasterConnectionPresentation.screen
        // Keyed on activity so the lambda stays the same across recompositions; if openDeviceList
        // is null, the safe call makes a tap do nothing.
        val onSetNew: () -> Unit = remember(activity) { { CoreMasterConnection.openDeviceList?.invoke(activity) } }
        if (screenProvider != null) {
            // The flag is true only when both hold: isPos true with allowRecovery false gives
            // false, so no recovery action.
            screenProvider.invoke(state.isPos && allowRecovery, onSetNew)
        } else {
            CoreMasterConnectionContent(
                isPosDevice = state.isPos && allowRecovery,
                onSetNewClick = onSetNew
            )
        }
    }
}

@Composable
private fun CoreMasterConnectionContent(
    isPosDevice: Boolean,
    onSetNewClick: () -> Unit
) {
    // Reads the state itself instead of taking it from the host, so the preview also renders from
    // the live state.
    val state by CoreMasterConnection.state.collectAsStateWithLifecycle()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF19191C))
            .padding(32.sdp()),
        contentAlignment = Alignment.Center
    ) {
        // A required app update outranks both version mismatch and connecting, so it is checked
        // first.
        if (state.requiresAppUpdate) {
            CoreMandatoryUpdatePanel(
                connection = state,
                onCheckVersions = if (isPosDevice) onSetNewClick else null
            )
            // Returning here keeps the progress panel from drawing under the update panel.
            return@Box
        }
        // This one flag chooses the title, both hints, whether progress spins, and the button
        // label.
        val mismatch = state.versionBlocked
        CoreConnectionProgressPanel(
            title = stringResource(
                if (mismatch) R.string.core_master_version_mismatch else R.string.core_master_connecting
            ),
            networkHint = stringResource(
                if (mismatch) R.string.core_master_version_update_hint else R.string.core_master_network_hint
            ),
            sourceHint = if (mismatch) {
                // A blank local version, or a null or blank master version, shows as "--".
                stringResource(
                    R.string.core_master_versions_format,
                    state.localVersion.ifBlank { "--" },
                    state.masterVersion.orEmpty().ifBlank { "--" }
                )
            } else {
                stringResource(R.string.core_master_source_hint)
            },
            showProgress = !mismatch,
            content = if (isPosDevice) {
                {
                    CoreMasterRecoveryButton(
                        onClick = onSetNewClick,
                        textRes = if (mismatch) R.string.core_device_versions_action else R.string.core_master_set_new
                    )
                }
            } else {
                // Null content means non-POS devices see no button.
                null
            }
        )
    }
}

@Composable
fun CoreMasterRecoveryButton(
    onClick: () -> Unit,
    textRes: Int = R.string.core_master_set_new
) {
    // Any orientation other than portrait, including undefined, gets the larger landscape sizes.
    val portrait = LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .widthIn(max = if (portrait) 380.sdp() else 900.sdp())
            .heightIn(min = if (portrait) 48.sdpAtLeast(48f) else 80.sdpAtLeast(48f)),
        shape = RoundedCornerShape(100.sdp()),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = BrandOrange
        ),
        border = BorderStroke(2.sdp(), BrandOrange),
        contentPadding = PaddingValues(horizontal = 38.sdp(), vertical = 14.sdp())
    ) {
        Text(
            text = stringResource(textRes),
            fontSize = if (portrait) 18.ssp() else 36.ssp(),
            textAlign = TextAlign.Center,
            lineHeight = if (portrait) 26.ssp() else 46.ssp()
        )
    }
}

/**
 * isPosDevice is true so the preview includes the recovery button.
 */
@Preview
@Composable
private fun CoreMasterConnectionPreview() {
    CoreMasterConnectionContent(
        isPosDevice = true,
        onSetNewClick = {}
    )
}
