/*
 * Draws the app manager's version cards, the remote-version row and a port field in Compose.
 * AppManagerActionCard is the shared frame: its content lambda runs in its Column under the title
 * row, so other pieces can sit inside it. None of these composables holds state. Values arrive as
 * parameters and user actions leave through callbacks, so the caller owns what is shown.
 */
package com.selvero.xyxpos.manager.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.manager.R
import com.selvero.xyxpos.manager.bean.AppManagerRemoteVersionUiState
import androidx.compose.ui.res.stringResource

/**
 * White rounded card with a title row; actionTitle, when given, is shown at the row's end.
 */
@Composable
internal fun AppManagerActionCard(
    title: String,
    modifier: Modifier = Modifier,
    actionTitle: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The background is applied before the padding, so the 28 padding falls inside the white
    // shape. The 20 spacing also separates the title row from the content.
    Column(
        modifier = modifier
            .background(Color.White, RoundedCornerShape(20.sdp()))
            .padding(28.sdp()),
        verticalArrangement = Arrangement.spacedBy(20.sdp()),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title all the width the action text leaves, which pushes the
            // action text to the row's end.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = appManagerPrimaryText,
                fontSize = 30.ssp(),
                fontWeight = FontWeight.SemiBold,
            )
            if (actionTitle != null) {
                Text(text = actionTitle, color = appManagerAccent, fontSize = 24.ssp())
            }
        }
        // The content runs in the Column's scope, so its children get the same 20 spacing and can
        // use ColumnScope modifiers.
        content()
    }
}

/** Current installed version and its publish date. */
@Composable
internal fun AppManagerCurrentVersionCard(
    currentVersion: String,
    publishedAt: String,
    modifier: Modifier = Modifier,
) {
    // This is the same frame as AppManagerActionCard, but with tighter 10 spacing and no title
    // row.
    Column(
        modifier = modifier
            .background(Color.White, RoundedCornerShape(20.sdp()))
            .padding(28.sdp()),
        verticalArrangement = Arrangement.spacedBy(10.sdp()),
    ) {
        Text(
            text = stringResource(R.string.manager_version_format, currentVersion),
            color = appManagerPrimaryText,
            fontSize = 30.ssp(),
            fontWeight = FontWeight.SemiBold,
        )
        Text(text = publishedAt, color = appManagerSecondaryText, fontSize = 22.ssp())
    }
}

/**
 * The remote version block with a check button; the button is disabled while busy, checking or
 * offline.
 */
@Composable
internal fun AppManagerCheckUpdateContent(
    remoteState: AppManagerRemoteVersionUiState,
    isBusy: Boolean,
    isCheckingUpdate: Boolean,
    isOnline: Boolean,
    onCheckUpdateClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(20.sdp()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the two texts whatever width the button leaves, keeping the button at
        // its own size on the right.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.sdp())) {
            Text(remoteState.title, color = appManagerPrimaryText, fontSize = 24.ssp(), fontWeight = FontWeight.Medium)
            Text(remoteState.message, color = appManagerSecondaryText, fontSize = 22.ssp())
        }
        // enabled is computed from isOnline and isBusy alone. Online and not busy gives true,
        // while offline or busy gives false. isCheckingUpdate is passed only as isLoading.
        AppManagerPillButton(
            text = stringResource(com.selvero.xyxpos.corebase.R.string.core_common_check_updates),
            contentColor = Color.White,
            containerColor = appManagerAccent,
            enabled = isOnline && !isBusy,
            isLoading = isCheckingUpdate,
            onClick = onCheckUpdateClick,
        )
    }
}

/** A single-line port field. */
@Composable
internal fun AppManagerPortForm(
    port: String,
    onPortChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The field shows port exactly as passed and only reports edits, so its text changes only when
    // the caller feeds the new value back.
    OutlinedTextField(
        value = port,
        onValueChange = onPortChange,
        modifier = modifier.fillMaxWidth(),
        singleLine = true,
    )
}
