/*
 * Builds a permission screen with a title above a body whose layout depends on the device
 * orientation. In portrait, one scrolling list shows the intro and then one card for each entry of
 * items. In landscape, the intro sits beside its own scrolling list of cards. Both layouts pass
 * the same granted flag and onAction callback to the intro.
 */
package com.selvero.xyxpos.manager.permission

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.manager.R
import com.selvero.xyxpos.manager.component.AppManagerAdaptiveLayout
import com.selvero.xyxpos.manager.component.AppManagerBackground
import com.selvero.xyxpos.manager.component.AppManagerPrimaryText

/**
 * `granted` is passed to the intro as its `granted`.
 */
@Composable
fun AppManagerPermissionScreen(
    items: List<AppManagerPermissionUiState>,
    granted: Boolean,
    onAction: () -> Unit,
) {
    AppManagerAdaptiveLayout {
        // This value comes from LocalConfiguration, so rotating the device recomposes the body
        // into the other branch. Any orientation other than portrait, including an undefined one,
        // uses the landscape layout.
        val portraitLayout = LocalConfiguration.current.orientation ==
            Configuration.ORIENTATION_PORTRAIT
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(AppManagerBackground)
                .padding(32.sdp()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.manager_permission_acquisition),
                    modifier = Modifier.weight(1f),
                    color = AppManagerPrimaryText,
                    fontSize = 36.ssp(),
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.height(28.sdp()))
            // Portrait puts the intro inside the list, so it scrolls away with the cards instead
            // of holding a fixed height.
            if (portraitLayout) {
                // weight(1f) gives the list the height left below the title and spacer, and the
                // list scrolls within that space.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(20.sdp()),
                ) {
                    item {
                        AppManagerPermissionIntro(
                            granted = granted,
                            onAction = onAction,
                        )
                    }
                    // Each key comes from a state's key and must be unique across items, because
                    // LazyColumn does not accept duplicate keys.
                    items(items, key = { it.key }) { state ->
                        AppManagerPermissionCard(state)
                    }
                }
            } else {
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weights 0.86 and 1 split the width left after the 48.sdp spacer. With
                    // 930 units left, the intro gets about 430 and the card list about 500.
                    AppManagerPermissionIntro(
                        granted = granted,
                        onAction = onAction,
                        modifier = Modifier.weight(0.86f),
                    )
                    Spacer(Modifier.width(48.sdp()))
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(24.sdp()),
                    ) {
                        // This is the same keyed card list as in portrait, but with 24.sdp spacing
                        // instead of 20, and the intro stays fixed beside it.
                        items(items, key = { it.key }) { state ->
                            AppManagerPermissionCard(state)
                        }
                    }
                }
            }
        }
    }
}
