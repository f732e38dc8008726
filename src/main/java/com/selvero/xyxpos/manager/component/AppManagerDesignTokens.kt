/*
 * Defines the shared colours for the app manager screens as ARGB hex literals, except the accent,
 * which reuses the core theme's BrandOrange so it follows the brand colour.
 */
package com.selvero.xyxpos.manager.component

import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.ui.theme.BrandOrange

internal val AppManagerBackground: Color = Color(0xFFF5F6F9)

internal val AppManagerPrimaryText: Color = Color(0xFF202329)

internal val AppManagerSecondaryText: Color = Color(0xFF747A86)
internal val AppManagerDivider: Color = Color(0xFFE8EBF0)
internal val AppManagerAccent: Color = BrandOrange
internal val AppManagerAccentSurface: Color = Color(0xFFFFF0E7)
internal val AppManagerDanger: Color = Color(0xFFE65054)
internal val AppManagerSuccess: Color = Color(0xFF319579)
internal val AppManagerPlaceholder: Color = Color(0xFFD9D9D9)
