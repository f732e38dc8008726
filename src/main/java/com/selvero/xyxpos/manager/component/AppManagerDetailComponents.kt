/*
 * Renders an app's detail screen in the manager: a top bar with a back icon and centred name, a
 * hero card with icon, summary, optional download progress and one action button, a horizontal
 * screenshot strip, and a body card with release notes and information fields. Every public
 * composable reads an AppManagerAppUiState. The hero also takes an optional
 * AppManagerDownloadProgressUiState, which sets both the button label (detailActionText) and the
 * progress text and bar (detailStatusText). Clicks go back to the caller through callbacks. Apart
 * from remembered derived values, none of these composables keeps state of its own.
 */
package com.selvero.xyxpos.manager.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.corebase.R as CoreR
import com.selvero.xyxpos.manager.R as Res
import com.selvero.xyxpos.manager.bean.AppManagerAppUiState
import com.selvero.xyxpos.manager.bean.AppManagerDownloadProgressUiState
import com.selvero.xyxpos.manager.bean.AppManagerDownloadStatus
import com.selvero.xyxpos.manager.bean.AppManagerInstallState

/**
 * Overlays the back icon and the title row in one Box. The icon sits at the start edge and the row
 * spans the full width, centred, so the title stays centred on the bar whatever the icon's size.
 */
@Composable
fun AppManagerDetailTopBar(
    app: AppManagerAppUiState,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .height(108.sdp())
                .background(Color.White),
    ) {
        // The modifier order matters: padding comes before size and clickable, so only the sized
        // icon area responds to taps, not the 16 start padding.
        Icon(
            imageVector = Icons.Outlined.ArrowBack,
            contentDescription = stringResource(CoreR.string.core_action_back),
            modifier =
                Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 16.sdp())
                    .size(42.sdpAtLeast(44f))
                    .clickable(onClick = onBackClick),
            tint = Color.Black,
        )
        // The same horizontal padding on both sides keeps the title centred on the bar while
        // leaving space on the start side for the back icon.
        Row(
            modifier =
                Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .padding(horizontal = 96.sdpAtLeast(56f)),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = app.displayNameText(),
                modifier = Modifier.weight(1f, fill = false),
                color = AppManagerPrimaryText,
                fontSize = 28.ssp(),
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

@Composable
fun AppManagerDetailHero(
    app: AppManagerAppUiState,
    downloadProgressState: AppManagerDownloadProgressUiState?,
    onActionClick: (AppManagerAppUiState) -> Unit,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
) {
    val title = app.displayNameText()
    val compact = LocalConfiguration.current.screenWidthDp < 600
    // Installed apps show no download progress.
    val progressState =
        if (app.installState == AppManagerInstallState.INSTALLED) null else downloadProgressState
    // No action button for an installed app that can neither be opened nor checked for updates.
    val actionText =
        if (!app.canCheckUpdate && app.installState == AppManagerInstallState.INSTALLED && !app.canOpen) {
            null
        } else {
            // Any other case gets its label from the progress state. The result can still be null,
            // for example while the APK is being verified, and then no button is shown.
            progressState.detailActionText(app)
        }
    // Declared once so that both layout branches render the same button. orEmpty only satisfies
    // the type, because this lambda is called only when actionText is non-null. The button is 180
    // wide when canCheckUpdate is true and 156 otherwise.
    val actionContent: @Composable () -> Unit = {
        AppManagerPillButton(
            text = actionText.orEmpty(),
            contentColor = Color.White,
            containerColor = AppManagerAccent,
            width = if (app.canCheckUpdate) 180.sdp() else 156.sdp(),
            minHeight = 54.sdp(),
            isLoading = isLoading,
            onClick = { onActionClick(app) },
        )
    }
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(20.sdp()))
                .padding(32.sdp()),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            AppManagerRemoteAppIcon(
                imageUrl = app.logo,
                appName = title,
                modifier = Modifier.size(128.sdp()),
                localUri = app.localIconUri,
            )
            Spacer(modifier = Modifier.width(32.sdp()))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = title,
                    color = AppManagerPrimaryText,
                    fontSize = 36.ssp(),
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                Spacer(modifier = Modifier.height(16.sdp()))
                Text(
                    text =
                        if (app.id == null) {
                            stringResource(
                                Res.string.manager_installed_version_format,
                                app.installedVersionName.ifBlank { "--" },
                            )
                        } else {
                            app.displayIntroductionText()
                        },
                    color = AppManagerSecondaryText,
                    fontSize = 24.ssp(),
                    fontWeight = FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                if (progressState != null) {
                    Spacer(modifier = Modifier.height(20.sdp()))
                    AppManagerDetailDownloadProgress(
                        downloadProgressState = progressState,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            if (!compact && actionText != null) {
                Spacer(modifier = Modifier.width(28.sdp()))
                actionContent()
            }
        }
        if (compact && actionText != null) {
            Spacer(modifier = Modifier.height(24.sdp()))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                actionContent()
            }
        }
    }
}

/**
 * Shows the status line with a percentage and a thin track with a fill. Whether any progress is
 * shown depends on totalBytes, not on the percent value.
 */
@Composable
private fun AppManagerDetailDownloadProgress(
    downloadProgressState: AppManagerDownloadProgressUiState,
    modifier: Modifier = Modifier,
) {
    // Clamps the percentage so the fill fraction stays between 0 and 1, e.g. 130 becomes 100 and
    // -5 becomes 0.
    val progress = downloadProgressState.progressPercent.coerceIn(0, 100)
    // If totalBytes is 0 the size is unknown: the label shows "--" and the track stays empty, even
    // when progressPercent is set.
    val hasProgress = downloadProgressState.totalBytes > 0L
    // A corner radius far larger than half the 10 height gives the track and the fill fully
    // rounded pill ends.
    val shape = RoundedCornerShape(999.sdp())
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = downloadProgressState.detailStatusText(),
                modifier = Modifier.weight(1f),
                color = AppManagerPrimaryText,
                fontSize = 22.ssp(),
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.width(18.sdp()))
            Text(
                text = if (hasProgress) "$progress%" else "--",
                color = AppManagerAccent,
                fontSize = 22.ssp(),
                fontWeight = FontWeight.Black,
            )
        }
        Spacer(modifier = Modifier.height(10.sdp()))
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(10.sdp())
                    .background(AppManagerDivider, shape),
        ) {
            if (hasProgress) {
                // The fill width is a fraction of the track, e.g. progress 45 gives
                // fillMaxWidth(0.45f). At 0 percent it collapses to zero width.
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth(progress / 100f)
                            .height(10.sdp())
                            .background(AppManagerAccent, shape),
                )
            }
        }
    }
}

@Composable
fun AppManagerScreenshotStrip(
    app: AppManagerAppUiState,
    modifier: Modifier = Modifier,
) {
    val screenshotUrls =
        remember(app.resources) {
            // Trims the URLs, drops blank ones and removes duplicates before they are used as
            // LazyRow keys. Compose requires keys to be unique, so a repeated URL would otherwise
            // fail, e.g. [" a ", "a", ""] becomes ["a"]. The list is rebuilt only when
            // app.resources changes.
            app.resources.map { it.url.trim() }.filter { it.isNotBlank() }.distinct()
        }
    // Returns early without emitting anything, so an app with no usable screenshots leaves no
    // empty row or spacing.
    if (screenshotUrls.isEmpty()) return
    LazyRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(40.sdp()),
    ) {
        items(
            items = screenshotUrls,
            key = { it },
        ) { url ->
            screenshotItem(url)
        }
    }
}

/**
 * Lays out the body card. The introduction, release notes, version and category appear only for
 * apps with an id. Package name, size and a non-blank developer appear for every app.
 */
@Composable
fun AppManagerDetailBody(
    app: AppManagerAppUiState,
    modifier: Modifier = Modifier,
) {
    // Worked out again only when app.size changes. If the normalized size comes back blank, "--"
    // is shown.
    val apkSize = remember(app.size) { normalizeAppManagerApkSize(app.size).ifBlank { "--" } }
    val bodyPadding = 32.sdp()

    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(20.sdp()))
                .padding(bodyPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (app.id != null) {
            // The introduction is skipped when blank, so the "no description" fallback in
            // displayIntroductionText never shows here. It can still show in the hero subtitle.
            if (app.introduction.isNotBlank()) {
                Text(
                    text = app.displayIntroductionText(),
                    color = AppManagerPrimaryText.copy(alpha = 0.86f),
                    fontSize = 26.ssp(),
                    fontWeight = FontWeight.Normal,
                    lineHeight = 38.ssp(),
                )
            }

            AppManagerSectionDivider()

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = stringResource(Res.string.manager_new_features),
                        color = Color.Black,
                        fontSize = 30.ssp(),
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(modifier = Modifier.height(34.sdp()))
                    // Blank release notes are replaced by a localized "no release notes" message,
                    // so this column is never empty.
                    Text(
                        text = app.remark.ifBlank { stringResource(Res.string.manager_no_release_notes) },
                        color = AppManagerPrimaryText,
                        fontSize = 28.ssp(),
                        fontWeight = FontWeight.Medium,
                    )
                }
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.End,
                ) {
                    Text(
                        text = stringResource(Res.string.manager_version_format, app.displayVersion),
                        color = AppManagerSecondaryText,
                        fontSize = 26.ssp(),
                        fontWeight = FontWeight.Medium,
                    )
                }
            }

            AppManagerSectionDivider()
        }

        Text(
            text = stringResource(Res.string.manager_information),
            color = Color.Black,
            fontSize = 30.ssp(),
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(modifier = Modifier.height(36.sdp()))
        AppManagerInfoColumn(
            label = stringResource(Res.string.manager_package_name),
            value = app.packageName.ifBlank { "--" },
        )
        // Needs both an installed version code and an id. Apps without an id already show their
        // installed version in the hero subtitle.
        if (app.installedVersionCode != null && app.id != null) {
            Spacer(modifier = Modifier.height(28.sdp()))
            Text(
                text =
                    stringResource(
                        Res.string.manager_installed_version_format,
                        app.installedVersionName.ifBlank { "--" },
                    ),
                color = AppManagerPrimaryText,
                fontSize = 26.ssp(),
            )
        }
        Spacer(modifier = Modifier.height(36.sdp()))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            AppManagerInfoColumn(
                modifier = Modifier.weight(1f),
                label = stringResource(Res.string.manager_size),
                value = apkSize,
            )
            // Without an id no classification column is emitted, so the size column, weighted 1f,
            // takes the whole row width.
            if (app.id != null) {
                AppManagerInfoColumn(
                    modifier = Modifier.weight(1f),
                    label = stringResource(Res.string.manager_classification),
                    value = categoryPathText(app),
                )
            }
        }
        if (app.developer.isNotBlank()) {
            Spacer(modifier = Modifier.height(32.sdp()))
            AppManagerInfoColumn(
                label = stringResource(Res.string.manager_developer),
                value = app.developer,
            )
        }
    }
}

// "primary > secondary", falling back to distribution info and type description.
private val AppManagerAppUiState.categoryPath: String
    get() {
        // Falls back from primary category to distribution product to distribution scope. For
        // example, a blank primary and product "P" with a blank secondary and typeDesc "T" give "P
        // > T".
        val main = primaryCategoryName.ifBlank { distributionProduct.ifBlank { distributionScope } }
        val sub = secondaryCategoryName.ifBlank { typeDesc }
        // Returns "" only when both parts are blank. categoryPathText then puts the localized
        // "uncategorized" text in its place.
        return when {
            main.isNotBlank() && sub.isNotBlank() -> "$main > $sub"
            main.isNotBlank() -> main
            sub.isNotBlank() -> sub
            else -> ""
        }
    }

/**
 * A composable wrapper, because the extension property getter cannot call stringResource for the
 * fallback.
 */
@Composable
private fun categoryPathText(state: AppManagerAppUiState): String {
    return state.categoryPath.ifBlank { stringResource(Res.string.manager_uncategorized) }
}

/**
 * Emits a spacer, a 1-high line and a spacer directly into the caller's layout, so it stacks
 * vertically only when called inside a Column, as both uses here are.
 */
@Composable
private fun AppManagerSectionDivider() {
    Spacer(modifier = Modifier.height(32.sdp()))
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(1.sdp())
                .background(AppManagerDivider),
    )
    Spacer(modifier = Modifier.height(28.sdp()))
}

@Composable
private fun AppManagerInfoColumn(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    // TextAlign.Left and Right are absolute directions, so choosing between them by layout
    // direction keeps label and value aligned to the start side in both LTR and RTL.
    val textAlign =
        if (LocalLayoutDirection.current == LayoutDirection.Rtl) {
            TextAlign.Right
        } else {
            TextAlign.Left
        }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            modifier = Modifier.fillMaxWidth(),
            text = label,
            color = AppManagerSecondaryText,
            fontSize = 22.ssp(),
            fontWeight = FontWeight.Normal,
            textAlign = textAlign,
        )
        Spacer(modifier = Modifier.height(14.sdp()))
        Text(
            modifier = Modifier.fillMaxWidth(),
            text = value,
            color = AppManagerPrimaryText,
            fontSize = 26.ssp(),
            fontWeight = FontWeight.Medium,
            textAlign = textAlign,
        )
    }
}

/**
 * Chooses the hero button label. It returns null only for VERIFYING_APK, and the hero then hides
 * the button. For installed apps the hero passes a null receiver, so the label is either
 * check-updates or open.
 */
@Composable
private fun AppManagerDownloadProgressUiState?.detailActionText(state: AppManagerAppUiState): String? {
    // With no download state, check-updates takes precedence over every install state, including
    // NOT_INSTALLED.
    if (this == null && state.canCheckUpdate) {
        return stringResource(CoreR.string.core_common_check_updates)
    }
    // A null receiver and an IDLE status are handled alike: the label follows the install state
    // (download, open or update).
    return when (this?.status) {
        null, AppManagerDownloadStatus.IDLE ->
            when (state.installState) {
                AppManagerInstallState.NOT_INSTALLED -> stringResource(Res.string.manager_download)
                AppManagerInstallState.INSTALLED -> stringResource(Res.string.manager_open)
                AppManagerInstallState.UPDATE_AVAILABLE -> stringResource(Res.string.manager_update)
            }
        AppManagerDownloadStatus.DOWNLOADING -> stringResource(Res.string.manager_pause)
        AppManagerDownloadStatus.VERIFYING_APK -> null
        AppManagerDownloadStatus.APK_VALIDATION_FAILED -> stringResource(Res.string.manager_retry)
        AppManagerDownloadStatus.INSTALL_UNCONFIRMED -> stringResource(Res.string.manager_retry)
        AppManagerDownloadStatus.PAUSED -> stringResource(Res.string.manager_continue)
        // A completed download that carries a non-blank message gets a retry label instead of
        // install. detailStatusText shows that same message as the status line.
        AppManagerDownloadStatus.COMPLETED ->
            if (this?.message.isNullOrBlank()) {
                stringResource(Res.string.manager_install)
            } else {
                stringResource(Res.string.manager_retry)
            }
        AppManagerDownloadStatus.FAILED -> stringResource(Res.string.manager_retry)
    }
}

/**
 * Maps each download status to the line above the progress bar. For COMPLETED and FAILED a
 * non-blank message from the state replaces the default text.
 */
@Composable
private fun AppManagerDownloadProgressUiState.detailStatusText(): String {
    return when (status) {
        AppManagerDownloadStatus.IDLE -> stringResource(Res.string.manager_waiting_for_download)
        AppManagerDownloadStatus.DOWNLOADING -> stringResource(Res.string.manager_downloading)
        AppManagerDownloadStatus.VERIFYING_APK -> stringResource(Res.string.manager_verifying_apk)
        AppManagerDownloadStatus.APK_VALIDATION_FAILED -> stringResource(Res.string.manager_apk_validation_failed)
        AppManagerDownloadStatus.INSTALL_UNCONFIRMED -> stringResource(Res.string.manager_backend_install_unconfirmed)
        AppManagerDownloadStatus.PAUSED -> stringResource(Res.string.manager_paused_click_to_continue)
        AppManagerDownloadStatus.COMPLETED ->
            message.ifBlank {
                stringResource(Res.string.manager_download_is_complete_click_to_install)
            }
        AppManagerDownloadStatus.FAILED ->
            message.ifBlank {
                stringResource(Res.string.manager_download_failed_click_to_try_again)
            }
    }
}

/**
 * Falls back to a localized generic application name when the name is blank, so the top bar and
 * hero never show an empty title.
 */
@Composable
private fun AppManagerAppUiState.displayNameText(): String = name.ifBlank { stringResource(Res.string.manager_application_name) }

/**
 * Composable only because the blank fallback needs stringResource. Both the hero subtitle and the
 * body call it.
 */
@Composable
private fun AppManagerAppUiState.displayIntroductionText(): String = introduction.ifBlank { stringResource(Res.string.manager_no_description) }
