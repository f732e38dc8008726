/*
 * Shows a non-cancellable-by-outside-tap progress dialog naming the app an action is running on,
 * and tells the caller once its content has been drawn. The caller supplies the title resource and
 * app name, and gets the onDrawn and onDismiss callbacks. The dialog's width depends on
 * orientation. Inside, a title row holds a spinner tile beside a title and app-name column.
 * onDrawn fires from an effect that waits for the hosting view's next draw, so the caller learns
 * when the dialog is actually on screen rather than merely composed.
 */
package com.selvero.xyxpos.manager.component

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.base.awaitNextDraw
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect

@Composable
fun AppManagerActionWaitingDialog(
    @StringRes titleRes: Int,
    appName: String,
    onDrawn: () -> Unit,
    onDismiss: () -> Unit
) {
    AppManagerAdaptiveLayout {
        BackHandler(enabled = false, onBack = onDismiss)
        // Orientation is read from the current configuration, so a rotation recomposes the dialog
        // with the matching width.
        val configuration = LocalConfiguration.current
        val isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // Portrait gets a maximum width of 520 and any other orientation gets 680; for example,
        // rotating a tablet to landscape widens the limit from 520 to 680.
        val contentWidth = if (isPortrait) 520f else 680f
            // Outside taps are switched off, so leaving the dialog goes through onDismissRequest
            // or the title row's onDismiss only.
            BaseDialog(
                onDismissRequest = onDismiss,
                config = BaseDialogConfig(
                    maxWidth = contentWidth,
                    cornerRadius = 24f,
                    background = DialogBackground.ColorBackground(Color.White),
                    dismissOnClickOutside = false
                )
            ) {
                // The view hosting this dialog content is captured here so the wait below targets
                // the dialog's own drawing, and the effect is given this view so it is tied to it.
                val contentView = LocalView.current
                // Report back once the dialog content has actually been drawn
                CoreLaunchedEffect(contentView) {
                    // This suspends until that view draws again, so onDrawn runs after a frame
                    // containing the dialog has been drawn, not at first composition.
                    contentView.awaitNextDraw()
                    onDrawn()
                }

                // onDismiss is handed to the title row as well, together with 28 scaled padding
                // around the row's content.
                CoreDialogTitleRow(
                    onDismiss = onDismiss,
                    modifier = Modifier.padding(28.sdp())
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(20.sdp()),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The 66-sized tile, with 42f passed to sdpAtLeast, frames a 30-sized
                        // spinner, leaving a margin of accent surface around it.
                        Box(
                            modifier = Modifier
                                .size(66.sdpAtLeast(42f))
                                .background(
                                    color = appManagerAccentSurface,
                                    shape = RoundedCornerShape(16.sdp())
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            // The track uses the accent colour at 0.18 alpha, so the ring stays
                            // visible behind the moving arc.
                            CircularProgressIndicator(
                                modifier = Modifier.size(30.sdpAtLeast(20f)),
                                color = appManagerAccent,
                                strokeWidth = 3.sdpAtLeast(2f),
                                trackColor = appManagerAccent.copy(alpha = 0.18f)
                            )
                        }
                        Column(
                            verticalArrangement = Arrangement.spacedBy(6.sdp())
                        ) {
                            Text(
                                text = stringResource(titleRes),
                                color = appManagerPrimaryText,
                                fontSize = 28.sspAtLeast(16f),
                                fontWeight = FontWeight.SemiBold
                            )
                            // The app name is held to a single ellipsized line, so a long name
                            // cannot wrap and make the dialog taller.
                            Text(
                                text = appName,
                                color = appManagerSecondaryText,
                                fontSize = 22.sspAtLeast(13f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
    }
}
