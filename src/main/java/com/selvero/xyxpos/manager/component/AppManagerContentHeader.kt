/*
 * Draws app manager list headers: a title with an optional count badge, and a library variant that
 * adds a refresh button. The library header wraps the content header and switches the button
 * between an icon and a spinner based on the caller's isLoading flag. The caller owns both the
 * loading state and the refresh action.
 */
package com.selvero.xyxpos.manager.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.manager.R

@Composable
fun AppManagerContentHeader(
    title: String,
    count: Int?,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(18.sdp()),
    ) {
        // With fill = false, a short title stays only as wide as its text, so the badge sits right
        // after it, while a long title gives up width to the badge.
        Text(
            text = title,
            modifier = Modifier.weight(1f, fill = false),
            color = appManagerPrimaryText,
            fontSize = 36.ssp(),
            fontWeight = FontWeight.SemiBold,
        )
        // A null count hides the badge, but zero still shows "0".
        count?.let {
            Text(
                text = it.toString(),
                modifier = Modifier
                    .background(appManagerDivider, RoundedCornerShape(10.sdp()))
                    .padding(horizontal = 14.sdp(), vertical = 5.sdp()),
                color = appManagerSecondaryText,
                fontSize = 22.ssp(),
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

@Composable
fun AppManagerLibraryHeader(
    title: String,
    count: Int?,
    isLoading: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This is read here because stringResource is composable and can't be called inside the
    // semantics block below.
    val refreshLabel = stringResource(R.string.manager_refresh_apps)
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.sdp()),
    ) {
        // Weight 1f gives the header all the width left over, which pushes the button to the row's
        // end.
        AppManagerContentHeader(
            title = title,
            count = count,
            modifier = Modifier.weight(1f),
        )
        // The button is disabled while loading, so a refresh can't be started again before the
        // current one ends.
        IconButton(
            onClick = onRefresh,
            modifier = Modifier
                .size(64.sdpAtLeast(48f))
                .semantics { contentDescription = refreshLabel },
            enabled = !isLoading,
        ) {
            // The spinner and the icon share this size, so the button's content keeps its size
            // when loading toggles.
            val indicatorSize = 32.sdpAtLeast(24f)
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(indicatorSize),
                    color = appManagerAccent,
                    strokeWidth = 4.sdpAtLeast(2f),
                )
            } else {
                // The description is null because the button's semantics already carry the refresh
                // label.
                Icon(
                    imageVector = Icons.Filled.Refresh,
                    contentDescription = null,
                    modifier = Modifier.size(indicatorSize),
                    tint = appManagerAccent,
                )
            }
        }
    }
}
