/*
 * Shows a description paragraph, a white rounded card, and a pill button. The card's headline, the
 * card's body text and the button label each switch on whether the permission is granted. The
 * composable keeps no state: the caller passes `granted` and `onAction`, and a click goes straight
 * to `onAction`, so the caller decides what continuing or requesting access does. Every size and
 * font goes through the `sdp` and `ssp` scaling helpers.
 */
package com.selvero.xyxpos.manager.permission

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.manager.R
import com.selvero.xyxpos.manager.component.AppManagerPillButton
import com.selvero.xyxpos.manager.component.appManagerAccent
import com.selvero.xyxpos.manager.component.appManagerPrimaryText
import com.selvero.xyxpos.manager.component.appManagerSecondaryText

/**
 * The caller's `modifier` is applied only to the outer column. The card, spacers and button each
 * build their own modifier from a fresh `Modifier`, so any sizing the caller passes does not reach
 * them.
 */
@Composable
fun AppManagerPermissionIntro(
    granted: Boolean,
    onAction: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.manager_install_permission_description),
            color = appManagerSecondaryText,
            fontSize = 26.ssp(),
            lineHeight = 38.ssp()
        )
        Spacer(modifier = Modifier.height(28.sdp()))
        // The background is applied before the padding, so the white rounded shape covers the 30
        // sdp inset and the text sits inside it. Swapping the two would draw the white only behind
        // the text.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(20.sdp()))
                .padding(30.sdp()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // For example, with `granted = true` the headline reads "all permissions are enabled";
            // with `false` it reads "still not enabled".
            Text(
                text = stringResource(
                    if (granted) {
                        R.string.manager_all_permissions_are_enabled
                    } else {
                        R.string.manager_permissions_are_still_not_enabled
                    }
                ),
                color = appManagerPrimaryText,
                fontSize = 30.ssp(),
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(14.sdp()))
            Text(
                text = stringResource(
                    if (granted) {
                        R.string.manager_you_can_continue_to_the_app_store
                    } else {
                        R.string.manager_please_click_to_apply_for_permission_or_enter_the_system
                    }
                ),
                color = appManagerSecondaryText,
                fontSize = 24.ssp()
            )
        }
        Spacer(modifier = Modifier.height(28.sdp()))
        // The label switches between continue and install access, but both states call the same
        // `onAction`. The caller must check the grant state itself to choose what to do.
        AppManagerPillButton(
            text = stringResource(
                if (granted) R.string.manager_continue else R.string.manager_install_access
            ),
            containerColor = Color.White,
            contentColor = appManagerAccent,
            width = 166.sdp(),
            onClick = onAction
        )
    }
}
