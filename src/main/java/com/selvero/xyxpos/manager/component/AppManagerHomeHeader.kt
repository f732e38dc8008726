/*
 * Builds the white top header of the app manager home screen in Compose. It picks one of two Row
 * layouts from the current device orientation. Both layouts place the brand first, then the
 * network-config button, then the exit button. Only the landscape layout adds a search box. The
 * caller owns the search state: the header shows searchKeyword and passes each edit back through
 * onSearchChange. The network-config button is left out whenever the dialog launcher reports it
 * unavailable for the current context.
 */
package com.selvero.xyxpos.manager.component

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SettingsEthernet
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.network.env.CoreHttpEnvConfigDialogLauncher
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.manager.R

@Composable
fun AppManagerHomeHeader(
    searchKeyword: String,
    onSearchChange: (String) -> Unit,
    onNetworkConfigClick: () -> Unit,
    onExitClick: () -> Unit
) {
    // Reading LocalConfiguration ties this composable to configuration changes, so rotating the
    // device recomposes it and switches the layout branch.
    val isPortrait = LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT
    // Portrait header has no search box; the brand takes the remaining width instead.
    if (isPortrait) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = sdp(28), vertical = sdp(10)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(space = sdp(16))
        ) {
            // weight(1f) gives the brand all width left after the two fixed-size buttons, which
            // pushes the buttons to the right edge.
            AppManagerHomeBrand(modifier = Modifier.weight(1f))
            AppManagerDebugNetworkConfig(onNetworkConfigClick)
            AppManagerExitButton(onExitClick)
        }
    } else {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = sdp(32), vertical = sdp(22)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(space = sdp(24))
        ) {
            AppManagerHomeBrand()
            // In landscape the search box takes the weight instead, so the brand keeps its natural
            // width and the search box stretches between it and the buttons.
            AppManagerSearchBox(
                keyword = searchKeyword,
                onKeywordChange = onSearchChange,
                modifier = Modifier.weight(1f)
            )
            AppManagerDebugNetworkConfig(onNetworkConfigClick)
            AppManagerExitButton(onExitClick)
        }
    }
}

@Composable
private fun AppManagerDebugNetworkConfig(onClick: () -> Unit) {
    val context = LocalContext.current
    // Returning before emitting anything leaves no child in the parent Row, so spacedBy adds no
    // empty gap where the button would have been.
    if (!CoreHttpEnvConfigDialogLauncher.isAvailable(context)) return

    Box(
        modifier = Modifier
            .size(sdpAtLeast(68, 48f))
            .background(appManagerBackground, RoundedCornerShape(sdp(12)))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Outlined.SettingsEthernet,
            contentDescription = stringResource(R.string.manager_network_config),
            modifier = Modifier.size(sdpAtLeast(32, 24f)),
            tint = appManagerSecondaryText
        )
    }
}

@Composable
private fun AppManagerHomeBrand(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val appName = stringResource(R.string.manager_app_store)
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sdp(14))
    ) {
        // localUri is an android.resource URI built from the app's package name and the brand
        // drawable's resource id, so the icon is loaded from the packaged image.
        AppManagerRemoteAppIcon(
            imageUrl = "",
            appName = appName,
            modifier = Modifier.size(sdpAtLeast(54, 36f)),
            localUri = "android.resource://${context.packageName}/${R.drawable.app_manager_brand}",
            placeholderBackground = Color.White
        )
        Text(
            text = appName,
            modifier = Modifier.weight(1f, fill = false),
            color = appManagerPrimaryText,
            fontSize = ssp(36),
            fontWeight = FontWeight.Bold,
        )
    }
}
