/*
 * Shows a loading dialog the user cannot close. An AutoSizeDialog with back-press and
 * outside-click dismissal turned off wraps a BaseDialog capped at width 480 with a white,
 * 18-radius background, which holds a spinner next to the message. The dialog stays up for as long
 * as the caller keeps composing it, so hiding it means dropping the call from composition.
 */
package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.window.DialogProperties
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.BrandOrange
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

@Composable
fun CoreBlockingLoadingDialog(
    message: String,
    color: Color = BrandOrange
) {
    // Both dismiss callbacks are empty lambdas and the properties block back and outside clicks,
    // so no user gesture ends the blocking state.
    AutoSizeDialog(
        onDismissRequest = { },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
    ) {
        BaseDialog(onDismissRequest = { }, config = BaseDialogConfig(
            maxWidth = 480f,
            background = DialogBackground.ColorBackground(Color.White),
            cornerRadius = 18f
        )) {
            CoreBlockingLoadingDialogContent(
                message = message,
                color = color
            )
        }
    }
}

@Composable
private fun CoreBlockingLoadingDialogContent(
    message: String,
    color: Color
) {
    // The Surface repeats the white colour and 18 corner radius of the BaseDialog config, so the
    // content fills the same rounded card.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .consumeDialogContentClicks(),
        shape = RoundedCornerShape(18.sdp()),
        color = Color.White
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 36.sdp(), vertical = 30.sdp()),
            horizontalArrangement = Arrangement.spacedBy(22.sdp()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The color parameter, BrandOrange by default, tints only the spinner, while the
            // message keeps its fixed text colour.
            CircularProgressIndicator(
                modifier = Modifier.size(42.sdp()),
                color = color,
                strokeWidth = 4.sdp()
            )
            Text(
                text = message,
                color = Color(0xFF344054),
                fontSize = 20.ssp(),
                fontWeight = FontWeight.Medium
            )
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun CoreBlockingLoadingDialogPreview() {
    OrderSystemTheme {
        CoreBlockingLoadingDialog(message = "正在处理中...")
    }
}
