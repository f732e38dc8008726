/*
 * Draws one app-manager list card and the rounded pill button it uses for its uninstall and main
 * actions. The card keeps no state of its own. It reads an AppManagerAppUiState plus flags from
 * the caller and reports taps through callbacks that receive that same app object. Layout changes
 * with screen width: below 600dp it uses compact spacing, an icon-only uninstall box, and a
 * full-width update line under the header row; wider screens keep that line inside the text
 * column. When showDownloadPanel is set, the action buttons are removed and a download panel below
 * the row takes over the action callback.
 */
package com.selvero.xyxpos.manager.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.corebase.R as CoreCommonR
import com.selvero.xyxpos.manager.R
import com.selvero.xyxpos.manager.bean.AppManagerAppUiState
import com.selvero.xyxpos.manager.bean.AppManagerDownloadProgressUiState
import com.selvero.xyxpos.manager.bean.AppManagerInstallState

@Composable
fun AppManagerAppCard(
    app: AppManagerAppUiState,
    descriptionText: String,
    modifier: Modifier = Modifier,
    canUninstall: Boolean = false,
    showPackageInfo: Boolean = false,
    showDownloadPanel: Boolean = false,
    downloadProgress: AppManagerDownloadProgressUiState? = null,
    statusText: String = "",
    onClick: (AppManagerAppUiState) -> Unit,
    onActionClick: (AppManagerAppUiState) -> Unit,
    onUninstallClick: (AppManagerAppUiState) -> Unit,
    isLoading: Boolean = false
) {
    // An empty or whitespace-only name falls back to a localized placeholder, so neither the title
    // nor the icon's appName is ever blank.
    val displayName = app.name.ifBlank { stringResource(R.string.manager_application_name) }
    val shape = RoundedCornerShape(20.sdp)
    // This uses the raw screen width in dp, not sdp. For example, a 411dp phone gives true and an
    // 800dp tablet gives false.
    val isCompact = LocalConfiguration.current.screenWidthDp < 600
    // The update line is built only when the installed version code is known and an update is
    // available. It shows the installed name, or "--" if that name is blank, then the installed
    // code, the display version and the target code. Null hides the line in both the wide and the
    // compact layouts.
    val updateVersionText = if (app.installedVersionCode != null &&
        app.installState == AppManagerInstallState.UPDATE_AVAILABLE
    ) {
        stringResource(
            R.string.manager_update_versions_format,
            app.installedVersionName.ifBlank { "--" },
            app.installedVersionCode,
            app.displayVersion,
            app.versionCode
        )
    } else {
        null
    }

    // Clip comes before background so the white fill takes the rounded shape. Padding comes after
    // clickable, so the padded margin also responds to the card tap.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Color.White)
            .border(1.sdp, appManagerDivider, shape)
            .clickable { onClick(app) }
            .padding(
                horizontal = if (isCompact) 20.sdp else 26.sdp,
                vertical = if (isCompact) 16.sdp else 24.sdp,
            ),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            AppManagerRemoteAppIcon(
                imageUrl = app.logo,
                appName = displayName,
                modifier = Modifier.size(if (isCompact) 80.sdp else 96.sdp),
                localUri = app.localIconUri,
            )
            Spacer(Modifier.width(if (isCompact) 18.sdp else 26.sdp))
            // Weight 1 gives the text column only the width left after the icon and buttons, so
            // single-line texts ellipsize instead of pushing the buttons off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = displayName,
                    color = appManagerPrimaryText,
                    fontSize = 28.ssp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = if (isCompact) 36.ssp else TextUnit.Unspecified,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(if (isCompact) 6.sdp else 10.sdp))
                // In compact mode with package info, the description chip and the package name
                // share one row. Only the package name is weighted and ellipsized, so a long
                // package name shrinks first.
                if (isCompact && showPackageInfo) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.sdp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = descriptionText,
                            modifier = Modifier
                                .background(appManagerBackground, RoundedCornerShape(6.sdp))
                                .padding(horizontal = 6.sdp, vertical = 3.sdp),
                            color = appManagerSecondaryText,
                            fontSize = 19.ssp,
                            lineHeight = 26.ssp,
                            maxLines = 1,
                        )
                        Text(
                            text = app.packageName,
                            modifier = Modifier.weight(1f),
                            color = appManagerSecondaryText,
                            fontSize = 19.ssp,
                            lineHeight = 26.ssp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                } else {
                    // The description gets its chip background only for installed apps, which are
                    // detected by a non-null installedVersionCode.
                    Text(
                        text = descriptionText,
                        modifier = if (app.installedVersionCode != null) {
                            Modifier
                                .background(appManagerBackground, RoundedCornerShape(6.sdp))
                                .padding(horizontal = 8.sdp, vertical = 3.sdp)
                        } else {
                            Modifier
                        },
                        color = appManagerSecondaryText,
                        fontSize = 22.ssp,
                        lineHeight = if (isCompact) 30.ssp else TextUnit.Unspecified,
                        fontWeight = FontWeight.Normal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // In this branch the package name appears only for installed apps. On wide
                    // screens the update line sits between the description and the package name.
                    if (app.installedVersionCode != null) {
                        if (!isCompact && updateVersionText != null) {
                            Spacer(Modifier.height(8.sdp))
                            Text(
                                text = updateVersionText,
                                modifier = Modifier.fillMaxWidth(),
                                color = appManagerAccent,
                                fontSize = 21.ssp,
                                fontWeight = FontWeight.Medium,
                                lineHeight = 29.ssp,
                            )
                        }
                        Spacer(Modifier.height(if (isCompact) 4.sdp else 6.sdp))
                        Text(
                            text = app.packageName,
                            color = appManagerSecondaryText,
                            fontSize = 19.ssp,
                            lineHeight = if (isCompact) 26.ssp else TextUnit.Unspecified,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
            // With the download panel shown, the uninstall and action buttons are omitted here and
            // the panel below the row becomes the way to trigger onActionClick.
            if (!showDownloadPanel) {
                Spacer(Modifier.width(if (isCompact) 16.sdp else 30.sdp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(if (isCompact) 8.sdp else 14.sdp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Compact screens get a square icon-only uninstall target sized through
                    // sdpAtLeast. Wider screens use a labelled pill instead. Without canUninstall,
                    // neither is drawn.
                    if (canUninstall && isCompact) {
                        val touchTargetSize = 44.sdpAtLeast(44f)
                        Box(
                            modifier = Modifier
                                .size(touchTargetSize)
                                .border(1.sdp, appManagerDivider, RoundedCornerShape(12.sdp))
                                .clip(RoundedCornerShape(12.sdp))
                                .clickable { onUninstallClick(app) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = Icons.Outlined.DeleteOutline,
                                contentDescription = stringResource(R.string.manager_uninstall),
                                modifier = Modifier.size(22.sdpAtLeast(22f)),
                                tint = appManagerSecondaryText,
                            )
                        }
                    } else if (canUninstall) {
                        AppManagerPillButton(
                            text = stringResource(R.string.manager_uninstall),
                            contentColor = appManagerSecondaryText,
                            onClick = { onUninstallClick(app) },
                        )
                    }
                    // The main button is hidden only when checking for updates is off, the state
                    // is INSTALLED, and the app cannot be opened. Every other combination shows
                    // it.
                    if (app.canCheckUpdate || app.installState != AppManagerInstallState.INSTALLED || app.canOpen) {
                        // canCheckUpdate outranks the install state. For example, a NOT_INSTALLED
                        // app with canCheckUpdate shows the check-updates label and gets the fixed
                        // 180.sdp width. The when covers every install state, so a label is always
                        // chosen.
                        val actionLabel = if (app.canCheckUpdate) {
                            stringResource(CoreCommonR.string.core_common_check_updates)
                        } else when (app.installState) {
                            AppManagerInstallState.NOT_INSTALLED -> stringResource(R.string.manager_download)
                            AppManagerInstallState.INSTALLED -> stringResource(R.string.manager_open)
                            AppManagerInstallState.UPDATE_AVAILABLE -> stringResource(R.string.manager_update)
                        }
                        // isLoading reaches only this main button. The uninstall control stays
                        // clickable while it spins.
                        AppManagerPillButton(
                            text = actionLabel,
                            contentColor = Color.White,
                            containerColor = appManagerAccent,
                            width = if (app.canCheckUpdate) 180.sdp else null,
                            onClick = { onActionClick(app) },
                            isLoading = isLoading,
                        )
                    }
                }
            }
        }
        // Compact screens place the update line under the whole header row at full card width
        // instead of inside the narrow text column.
        if (isCompact && updateVersionText != null) {
            Spacer(Modifier.height(10.sdp))
            Text(
                text = updateVersionText,
                modifier = Modifier.fillMaxWidth(),
                color = appManagerAccent,
                fontSize = 21.ssp,
                fontWeight = FontWeight.Medium,
                lineHeight = 29.ssp,
            )
        }
        if (showDownloadPanel) {
            Spacer(Modifier.height(if (isCompact) 14.sdp else 22.sdp))
            // downloadProgress is passed as is, possibly null. The panel's trailing action reuses
            // onActionClick, so the same handler serves both the button and the panel.
            AppManagerDownloadPanel(downloadProgress) {
                onActionClick(app)
            }
        }
        // Status text appears only when it is non-blank and is capped at two lines.
        if (statusText.isNotBlank()) {
            Spacer(Modifier.height(if (isCompact) 14.sdp else 22.sdp))
            Text(
                text = statusText,
                color = appManagerPrimaryText,
                fontSize = 22.ssp,
                lineHeight = 32.ssp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * A fixed-width rounded button whose height grows from a touch-target minimum. A white container
 * gets a divider-coloured border; any other container gets a border matching its fill. While
 * loading, taps are ignored and a spinner replaces the label.
 */
@Composable
fun AppManagerPillButton(
    text: String,
    contentColor: Color,
    modifier: Modifier = Modifier,
    containerColor: Color = Color.White,
    width: Dp? = null,
    minHeight: Dp? = null,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    onClick: () -> Unit
) {
        // Without explicit values, the button is 118.sdp wide with a 40.sdp minimum height. A
        // caller-supplied width, such as 180.sdp for check-updates, replaces the default.
        val resolvedWidth = width ?: 118.sdp
        val resolvedMinHeight = minHeight ?: 40.sdp
    // The larger of the requested minimum and the touch-target value wins. A smaller minHeight is
    // raised to the touch-target value, while a larger one passes through unchanged.
    val touchTargetHeight = maxOf(resolvedMinHeight, 44.sdpAtLeast(44f))
    Box(
        modifier = modifier
            .width(resolvedWidth)
            .heightIn(min = touchTargetHeight)
            .clip(RoundedCornerShape(12.sdp))
            .background(containerColor)
            .border(
                width = 1.sdp,
                color = if (containerColor == Color.White) appManagerDivider else containerColor,
                shape = RoundedCornerShape(12.sdp)
            )
            .clickable(enabled = enabled && !isLoading) { onClick() }
            .padding(horizontal = 10.sdp, vertical = 6.sdp),
        contentAlignment = Alignment.Center
    ) {
        // The spinner takes the button text as its content description, so accessibility services
        // still announce the action while the visible label is hidden.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier
                    .size(22.sdpAtLeast(16f))
                    .semantics { contentDescription = text },
                color = contentColor,
                strokeWidth = 3.sdpAtLeast(2f),
                trackColor = contentColor.copy(alpha = 0.25f)
            )
        } else {
            // Two lines are allowed so longer labels can wrap within the fixed width instead of
            // being cut off after one line.
            CoreActionButtonText(
                text = text,
                color = contentColor,
                fontSize = 22.ssp,
                weight = FontWeight.Medium,
                maxLines = 2
            )
        }
    }
}
