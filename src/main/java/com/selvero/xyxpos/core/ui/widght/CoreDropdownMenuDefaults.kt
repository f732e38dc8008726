/*
 * Holds the colors shared by the dropdown menu and its items, and picks an item's text color from
 * its state.
 */
package com.selvero.xyxpos.core.ui.widght

import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.ui.theme.BrandOrange

object CoreDropdownMenuDefaults {
    val ContainerColor: Color = Color.White
    val BorderColor: Color = Color(0xFFE5E5E5)
    val SelectedBackground: Color = Color(0xFFFFF5EE)
    val BodyTextColor: Color = Color(0xFF19191C)
    val DisabledTextColor: Color = Color(0xFFB8B8B8)

    fun textColor(
        selected: Boolean = false,
        enabled: Boolean = true,
    ): Color {
        // Disabled is checked first, so selected=true, enabled=false yields DisabledTextColor, not
        // BrandOrange.
        return when {
            !enabled -> DisabledTextColor
            selected -> BrandOrange
            else -> BodyTextColor
        }
    }
}
