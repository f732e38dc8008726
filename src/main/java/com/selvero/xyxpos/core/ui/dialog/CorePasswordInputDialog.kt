/*
 * Shows a modal password-entry dialog with a title, a prompt line, a row of dots for entered
 * characters, an optional error line and an on-screen numeric keypad. The caller owns the password
 * string. The dialog never stores input: it draws password.length filled dots and reports digit,
 * delete, clear and close taps through callbacks, so the caller must append to, trim or reset the
 * string and recompose. CorePasswordInputDialog puts the layer inside an AutoSizeDialog window.
 * CorePasswordInputDialogLayer sizes the panel through BaseDialog and screens each callback by the
 * enabled state and the length limit. The private composables below lay out the header, the dots
 * and the keypad inside that panel.
 */
package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.window.DialogProperties
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.corebase.R

/**
 * The width is passed as the panel's maxWidth to BaseDialogConfig, and the height is used only
 * when the window is not portrait.
 */
private const val CORE_PASSWORD_DIALOG_WIDTH_DP = 661f
private const val CORE_PASSWORD_DIALOG_HEIGHT_DP = 780f
private const val CORE_PASSWORD_BODY_HORIZONTAL_PADDING_DP = 40f
/**
 * This is the default dot count and the upper bound for accepted digits; callers may pass a
 * different length.
 */
private const val CORE_PASSWORD_LENGTH = 6

/**
 * These are the keypad rows above the last one; the bottom row of clear, 0 and backspace is built
 * separately in CorePasswordNumericKeypad.
 */
private val CorePasswordDigitRows = listOf(
    listOf("1", "2", "3"),
    listOf("4", "5", "6"),
    listOf("7", "8", "9"),
)

//密码输入弹窗
@Composable
fun CorePasswordInputDialog(
    title: String,
    password: String,
    onDigitClick: (String) -> Unit,
    onDeleteClick: () -> Unit,
    onClearClick: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    errorMessage: String? = null,
    length: Int = CORE_PASSWORD_LENGTH,
    enabled: Boolean = true,
    closable: Boolean = true,
    cancelable: Boolean = true,
    prompt: String? = null,
) {
    // Back press dismisses the dialog only while it is both enabled and closable, and tapping
    // outside never dismisses it. usePlatformDefaultWidth = false stops the platform's default
    // dialog width from capping the panel, so BaseDialog's own width settings decide.
    AutoSizeDialog(
        onDismissRequest = {
            if (enabled && closable) onDismiss()
        },
        properties = DialogProperties(
            dismissOnBackPress = enabled && closable,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Every argument, including modifier, is passed through unchanged; all input filtering
        // happens inside the layer.
        CorePasswordInputDialogLayer(
            title = title,
            password = password,
            onDigitClick = onDigitClick,
            onDeleteClick = onDeleteClick,
            onClearClick = onClearClick,
            onDismiss = onDismiss,
            modifier = modifier,
            errorMessage = errorMessage,
            length = length,
            enabled = enabled,
            closable = closable,
            cancelable = cancelable,
            prompt = prompt,
        )
    }
}

/**
 * Draws the panel without opening its own window, so a host that already provides one can embed it
 * directly; CorePasswordInputDialog wraps it in AutoSizeDialog.
 */
@Composable
fun CorePasswordInputDialogLayer(
    title: String,
    password: String,
    onDigitClick: (String) -> Unit,
    onDeleteClick: () -> Unit,
    onClearClick: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    errorMessage: String? = null,
    length: Int = CORE_PASSWORD_LENGTH,
    enabled: Boolean = true,
    closable: Boolean = true,
    cancelable: Boolean = true,
    prompt: String? = null,
) {
    // Any length of 0 or below becomes 1. Without this, no dots would be drawn, and every digit
    // would be blocked because password.length < 0 is never true.
    val safeLength = length.coerceAtLeast(1)

    val metrics = LocalComposeWindowMetrics.current
    // Orientation comes from the available window area, not the device, and a square area counts
    // as landscape because the comparison is strict.
    val isPortrait =
        metrics.availableHeight > metrics.availableWidth
    // The enabled && closable check is repeated here so that a dismissal coming from BaseDialog is
    // also ignored while the dialog is disabled or shows no close button.
    BaseDialog(
        onDismissRequest = {
            if (enabled && closable) onDismiss()
        },
        modifier = modifier,
        config = BaseDialogConfig(
            scrimColor = Color(0x9919191C),
            maxWidth = CORE_PASSWORD_DIALOG_WIDTH_DP,
            heightDp = if (isPortrait) {
                // In portrait the panel gets a height of 1020 (700 + 320) instead of the 780 used
                // otherwise.
                700f + 320f
            } else {
                CORE_PASSWORD_DIALOG_HEIGHT_DP
            },
            horizontalWindowMarginDp = 24f,
            verticalWindowMarginDp = 24f,
            background = DialogBackground.ColorBackground(Color.White),
        ),
    ) {
        // The content receives safeLength rather than length, so the number of dots drawn and the
        // digit limit always agree.
        CorePasswordInputDialogContent(
            prompt = prompt,
            title = title,
            password = password,
            errorMessage = errorMessage,
            length = safeLength,
            enabled = enabled,
            closable = closable,
            onDigitClick = { digit ->
                if (enabled && password.length < safeLength) {
                    // A digit is reported only while the password is shorter than safeLength. With
                    // length 6 and password "123456", further taps are dropped until delete or
                    // clear shortens the string.
                    onDigitClick(digit)
                }
            },
            onDeleteClick = {
                if (enabled && password.isNotEmpty()) {
                    // Delete and clear are not reported when the password is already empty, so the
                    // caller never receives an edit that changes nothing.
                    onDeleteClick()
                }
            },
            onClearClick = {
                if (enabled && password.isNotEmpty()) {
                    onClearClick()
                }
            },
            onDismiss = onDismiss,
        )
    }
}

@Composable
private fun CorePasswordInputDialogContent(
    prompt: String?,
    title: String,
    password: String,
    errorMessage: String?,
    length: Int,
    enabled: Boolean,
    closable: Boolean,
    onDigitClick: (String) -> Unit,
    onDeleteClick: () -> Unit,
    onClearClick: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The disabled state fades the whole panel to 62% opacity. The keys stay clickable, but the
    // wrappers built in the layer ignore their taps.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .alpha(if (enabled) 1f else 0.62f),
    ) {
        CorePasswordDialogHeader(
            title = title,
            showClose = closable,
            closeEnabled = enabled,
            onClose = onDismiss,
        )

        // The body takes all the height under the header. The keypad inside it also uses
        // weight(1f), so it absorbs whatever space remains after the prompt, the dots and the
        // error row.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(
                    start = CORE_PASSWORD_BODY_HORIZONTAL_PADDING_DP.sdp,
                    top = (18).sdp,
                    end = CORE_PASSWORD_BODY_HORIZONTAL_PADDING_DP.sdp,
                    bottom = (18 * 3).sdp,
                ),
        ) {
            // Only a null prompt falls back to the built-in authorization text; any non-null
            // prompt is shown as given.
            val shownText = prompt ?: stringResource(R.string.core_base_enter_password_to_authorize)
            CoreAutoSizeText(
                text = shownText,
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xB319191C),
                fontSize = 26.ssp,
                minFontSize = 21.sspAtLeast(8f),
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                minLines = 2,
               style = TextStyle(lineHeight = 38.ssp),
            )

            Spacer(modifier = Modifier.height(12.sdp))

            // If the caller's string is longer than length, only length dots are drawn, all of
            // them filled, and the extra characters leave no visible trace.
            CorePasswordDotsField(
                filledCount = password.length,
                length = length,
            )

            // The error row keeps its fixed height even when it is empty, so showing or hiding an
            // error does not shift the keypad.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(36.sdpAtLeast(30f)),
                contentAlignment = Alignment.Center,
            ) {
                // A message that is empty or contains only whitespace is treated as no error, and
                // the row stays blank.
                val displayError = errorMessage?.takeIf { it.isNotBlank() }
                if (displayError != null) {
                    CoreAutoSizeText(
                        text = displayError,
                        modifier = Modifier.fillMaxWidth(),
                        color = Color(0xFFDC2626),
                        fontSize = 22.ssp,
                        minFontSize = 18.sspAtLeast(8f),
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        minLines = 2,
                        style = TextStyle(lineHeight = 28.ssp),
                    )
                }
            }

            CorePasswordNumericKeypad(
                onDigitClick = onDigitClick,
                onClearClick = onClearClick,
                onDeleteClick = onDeleteClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            )
        }
    }
}

@Composable
private fun CorePasswordDialogHeader(
    title: String,
    showClose: Boolean,
    closeEnabled: Boolean,
    onClose: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 80.sdp)
                .padding(start = 40.sdp, end = 8.sdp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            CoreAutoSizeText(
                text = title,
                modifier = Modifier.weight(1f),
                color = Color(0xFF19191C),
                fontSize = 36.ssp,
                minFontSize = 26.sspAtLeast(8f),
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                minLines = 2,
                style = TextStyle(lineHeight = 46.ssp),
            )
            // The close button is shown only when closable is true. Otherwise a 48-wide spacer
            // takes its place, so the title's weighted width is reduced in both cases.
            if (showClose) {
                CoreDialogCloseButton(
                    onClick = onClose,
                    enabled = closeEnabled,
                    containerColor = Color.Transparent,
                    contentColor = Color(0xFF19191C),
                    touchSize = 40f,
                    iconSize = 32f,
                )
            } else {
                Spacer(modifier = Modifier.width(48.sdpAtLeast(48f)))
            }
        }

        // Padding is applied before background, so the grey divider is inset by 40 on each side
        // instead of spanning the full header width.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.sdp)
                .padding(horizontal = 40.sdp)
                .background(Color(0xFFE4E4E4)),
        )
    }
}

@Composable
private fun CorePasswordDotsField(
    filledCount: Int,
    length: Int,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(78.sdpAtLeast(48f))
            .background(Color.White, CircleShape)
            .border(1.sdp, Color(0xFFE4E4E4), CircleShape),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Dot i is filled when i < filledCount. With length 6 and password "1234", dots 0 to 3 are
        // solid in the theme's primary colour, and dots 4 and 5 are transparent with a grey ring.
        repeat(length) { index ->
            val filled = index < filledCount
            val primary = MaterialTheme.colorScheme.primary
            val borderColor = if (filled) {
                primary
            } else {
                Color(0xFF9A9A9A)
            }
            Box(
                modifier = Modifier
                    .size(20.sdpAtLeast(16f))
                    .background(
                        color = if (filled) primary else Color.Transparent,
                        shape = CircleShape,
                    )
                    .border(2.sdp, borderColor, CircleShape),
            )
        }
    }
}

@Composable
private fun CorePasswordNumericKeypad(
    onDigitClick: (String) -> Unit,
    onClearClick: () -> Unit,
    onDeleteClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // There are three digit rows plus the bottom row, each with weight(1f), so the keypad forms
    // four equal-height rows separated by 20.
    Column(
        modifier = modifier.padding(horizontal = 14.sdp),
        verticalArrangement = Arrangement.spacedBy(20.sdp),
        horizontalAlignment = Alignment.Start,
    ) {
        CorePasswordDigitRows.forEach { row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.spacedBy(20.sdp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each key passes its own label string to onDigitClick, so the caller receives "1"
                // to "9" exactly as written in CorePasswordDigitRows.
                row.forEach { digit ->
                    CorePasswordKey(
                        label = digit,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        onClick = { onDigitClick(digit) },
                    )
                }
            }
        }
        // The bottom row holds clear, 0 and backspace. Clear uses a smaller label size of 28 so
        // its word fits, and 0 goes through the same digit callback as the other keys.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            horizontalArrangement = Arrangement.spacedBy(20.sdp),
            verticalAlignment = Alignment.Top,
        ) {
            CorePasswordKey(
                label = stringResource(R.string.core_base_clear),
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                textSize = 28,
                onClick = onClearClick,
            )
            CorePasswordKey(
                label = "0",
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                onClick = { onDigitClick("0") },
            )
            // Backspace is a separate Box rather than a CorePasswordKey because it shows an icon
            // with its own background colour. Color.Unspecified leaves the drawable's own colours
            // untinted.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .background(Color(0xFFFFF1EF), CircleShape)
                    .clickable(role = Role.Button, onClick = onDeleteClick),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(R.drawable.core_password_backspace),
                    contentDescription = stringResource(R.string.core_base_delete),
                    modifier = Modifier.size(40.sdp, 30.sdp),
                    tint = Color.Unspecified,
                )
            }
        }
    }
}

/**
 * textSize is a plain number converted with ssp, and the line height is 1.25 times it. For
 * example, the default 42 gives 52.5, and the clear key's 28 gives 35.
 */
@Composable
private fun CorePasswordKey(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    textSize: Int = 42,
) {
    // Background is applied before clickable, so the circular fill covers the whole weighted cell
    // that the caller's modifier gives the key.
    Box(
        modifier = modifier
            .background(Color(0xFFF8F9FD), CircleShape)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = Color(0xFF1E2939),
            fontSize = textSize.ssp,
            fontWeight = FontWeight.Medium,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            lineHeight = (textSize * 1.25f).ssp,
        )
    }
}

/**
 * The preview shows four of six dots filled together with an error line, so both the dots and the
 * error row can be checked at once.
 */
@Preview(showBackground = true, backgroundColor = 0xFFFFFFFF, widthDp = 1300, heightDp = 1000)
@Composable
private fun CorePasswordInputDialogPreview() {
    OrderSystemTheme {
        CorePasswordInputDialog(
            title = "请输入管理员密码",
            password = "1234",
            errorMessage = "密码错误，请重新输入",
            onDigitClick = {},
            onDeleteClick = {},
            onClearClick = {},
            onDismiss = {},
        )
    }
}
