/*
 * Shows a modal dialog offering an update of the app-store app itself, drawn entirely from a
 * caller-supplied AppManagerSelfUpdateUiState. Its phase (AVAILABLE, DOWNLOADING or FAILED) picks
 * the title, the body (release notes or a progress block) and which buttons appear. The composable
 * keeps no state of its own; it reports user intent only through onConfirm and onDismiss and
 * leaves downloading, retrying and phase changes to the caller. Back press, outside tap, close
 * icon and cancel button are each honored or offered only while state.canDismiss is true.
 */
package com.selvero.xyxpos.manager.component

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.manager.BuildConfig
import com.selvero.xyxpos.manager.bean.AppManagerSelfUpdatePhase
import com.selvero.xyxpos.manager.bean.AppManagerSelfUpdateUiState
import com.selvero.xyxpos.update.R
import com.selvero.xyxpos.manager.R as ManagerR

@Composable
internal fun AppManagerSelfUpdateDialog(
    state: AppManagerSelfUpdateUiState,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AppManagerAdaptiveLayout {
        // The handler always consumes system back, so while canDismiss is false a back press does
        // nothing instead of reaching the activity.
        BackHandler {
            if (state.canDismiss) {
                onDismiss()
            }
        }
        // Orientation is read on every recomposition, so rotating the device switches the width
        // cap between 490 in portrait and 820 in landscape.
        val isPortrait = LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT
        BaseDialog(
            onDismissRequest = {
                if (state.canDismiss) {
                    onDismiss()
                }
            },
            config = BaseDialogConfig(
                maxWidth = if (isPortrait) 490f else 820f,
                cornerRadius = 24f,
                background = DialogBackground.ColorBackground(color = Color.White),
            ),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(32.sdp()),
                verticalArrangement = Arrangement.spacedBy(24.sdp()),
                horizontalAlignment = Alignment.Start,
            ) {
                // The close icon is requested only when dismissal is allowed, which matches the
                // gating of back and outside taps.
                CoreDialogTitleRow(onDismiss = onDismiss, showClose = state.canDismiss) {
                    // The when is an expression over every phase, so adding a phase value stops
                    // compilation here until a title is chosen for it.
                    val titleRes = when (state.phase) {
                        AppManagerSelfUpdatePhase.AVAILABLE -> R.string.update_has_new_version
                        AppManagerSelfUpdatePhase.DOWNLOADING -> ManagerR.string.manager_downloading
                        AppManagerSelfUpdatePhase.FAILED -> ManagerR.string.manager_apk_download_failed
                    }
                    Text(stringResource(titleRes), color = appManagerPrimaryText, fontSize = 32.ssp(), fontWeight = FontWeight.SemiBold)
                }

                // weight with fill = false lets this block shrink to its content but never push
                // the title or buttons out of the dialog, and verticalScroll takes any overflow,
                // such as long release notes.
                Column(
                    modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(24.sdp()),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().background(appManagerAccentSurface, RoundedCornerShape(16.sdp())).padding(22.sdp()),
                        horizontalArrangement = Arrangement.spacedBy(22.sdp()),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        val context = LocalContext.current
                        val appName = stringResource(ManagerR.string.manager_app_store)
                        // The icon comes from a bundled drawable addressed as an android.resource
                        // URI built from the package name and the drawable id.
                        AppManagerRemoteAppIcon(
                            imageUrl = "",
                            appName = appName,
                            modifier = Modifier.size(92.sdp()),
                            localUri = "android.resource://${context.packageName}/${ManagerR.drawable.app_manager_brand}",
                            placeholderBackground = Color.Transparent,
                        )
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(6.sdp()),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text(appName, color = appManagerPrimaryText, fontSize = 28.ssp(), fontWeight = FontWeight.SemiBold)
                            // state.version is the offered version, shown in the accent color so
                            // it stands apart from the installed one below.
                            Text(stringResource(ManagerR.string.manager_version_format, state.version), color = appManagerAccent, fontSize = 24.ssp(), fontWeight = FontWeight.Medium)
                            // The installed version joins the version name and code with a dot, so
                            // a name of 1.4.0 with code 27 is shown as 1.4.0.27.
                            Text(
                                stringResource(ManagerR.string.manager_installed_version_format, "${BuildConfig.VERSION_NAME}.${BuildConfig.VERSION_CODE}"),
                                color = appManagerSecondaryText,
                                fontSize = 20.ssp(),
                            )
                        }
                    }

                    // Only AVAILABLE shows notes, and ifBlank swaps in a fallback message when the
                    // notes are empty or whitespace only.
                    if (state.phase == AppManagerSelfUpdatePhase.AVAILABLE) {
                        Text(
                            state.notes.ifBlank { stringResource(ManagerR.string.manager_no_release_notes) },
                            modifier = Modifier.fillMaxWidth().background(appManagerBackground, RoundedCornerShape(14.sdp())).padding(22.sdp()),
                            color = appManagerPrimaryText,
                            fontSize = 24.ssp(),
                            lineHeight = 34.ssp(),
                        )
                    } else {
                        Column(
                            modifier = Modifier.fillMaxWidth().background(appManagerBackground, RoundedCornerShape(16.sdp())).padding(22.sdp()),
                            verticalArrangement = Arrangement.spacedBy(18.sdp()),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // The bar is indeterminate only while DOWNLOADING; in FAILED it is
                            // drawn determinate in the danger color with whatever sizeText and
                            // percent the state still holds.
                            AppManagerTransferProgress(
                                sizeText = state.sizeText,
                                percent = state.percent,
                                indeterminate = state.phase == AppManagerSelfUpdatePhase.DOWNLOADING,
                                color = if (state.phase == AppManagerSelfUpdatePhase.FAILED) appManagerDanger else appManagerAccent,
                            )
                            // The failure text appears only in FAILED, under the progress bar, so
                            // the user sees both where the transfer stopped and why.
                            if (state.phase == AppManagerSelfUpdatePhase.FAILED) {
                                Text(state.failureText, color = appManagerDanger, fontSize = 24.ssp(), lineHeight = 34.ssp())
                            }
                        }
                    }
                }

                // No buttons are shown while DOWNLOADING, so the only way out then is back,
                // outside tap or the close icon, and each of those works only if canDismiss is
                // true.
                if (state.phase != AppManagerSelfUpdatePhase.DOWNLOADING) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(18.sdp()),
                    ) {
                        // When cancel is hidden, the confirm button's weight of 1 lets it fill the
                        // whole row by itself.
                        if (state.canDismiss) {
                            AppManagerPillButton(
                                text = stringResource(R.string.update_cancel),
                                contentColor = appManagerSecondaryText,
                                modifier = Modifier.weight(1f),
                                minHeight = 64.sdpAtLeast(48f),
                                onClick = onDismiss,
                            )
                        }
                        // One onConfirm serves both "update now" in AVAILABLE and "retry" in
                        // FAILED; only the label changes, so the caller must tell the two cases
                        // apart by phase.
                        AppManagerPillButton(
                            text = stringResource(
                                if (state.phase == AppManagerSelfUpdatePhase.FAILED) ManagerR.string.manager_retry else R.string.update_now_update_apk,
                            ),
                            contentColor = Color.White,
                            modifier = Modifier.weight(1f),
                            containerColor = appManagerAccent,
                            minHeight = 64.sdpAtLeast(48f),
                            onClick = onConfirm,
                        )
                    }
                }
            }
        }
    }
}
