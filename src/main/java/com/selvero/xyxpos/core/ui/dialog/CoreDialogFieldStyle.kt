/*
 * Supplies the shared shape and colors for outlined text fields in dialogs. The corner radius goes
 * through sdp, so it follows the current scale.
 */
package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.ui.adapt.sdp

internal object CoreDialogFieldStyle {
    @Composable
    fun shape() = RoundedCornerShape(sdp(14))

    /**
     * Focus shows as an orange cursor, border and label on a tinted container. Unfocused and
     * disabled fields share the grey container and border.
     */
    @Composable
    fun colors() = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color(0xFF19191C),
        unfocusedTextColor = Color(0xFF19191C),
        focusedContainerColor = Color(0xFFFFF5EC),
        unfocusedContainerColor = Color(0xFFF5F6F8),
        disabledContainerColor = Color(0xFFF5F6F8),
        cursorColor = Color(0xFFFF6A00),
        focusedBorderColor = Color(0xFFFF6A00),
        unfocusedBorderColor = Color(0xFFE8EAEE),
        disabledBorderColor = Color(0xFFE8EAEE),
        focusedLabelColor = Color(0xFFFF6A00),
        unfocusedLabelColor = Color(0xFF667085),
    )
}
