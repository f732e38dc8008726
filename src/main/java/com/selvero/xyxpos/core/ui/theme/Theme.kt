/*
 * Wraps app content in a Material light theme whose sizing follows app-level settings. It reads
 * font and card background levels from two stores and clamps the system font scale. It then passes
 * the adjusted Density, an auto-size object and the card level to descendants through composition
 * locals, with MaterialTheme nested inside. A change in either store recomposes the theme.
 */
package com.selvero.xyxpos.core.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeDefaults
import com.selvero.xyxpos.core.ui.adapt.LocalComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.rememberComposeAutoSize
import com.selvero.xyxpos.core.ui.card.LocalAppCardBackgroundLevel
import com.selvero.xyxpos.core.ui.card.AppCardBackgroundStore
import com.selvero.xyxpos.core.ui.font.AppFontScaleStore

private const val MIN_SYSTEM_FONT_SCALE = 1f

private val LightColors = lightColorScheme(
    primary = BrandOrange,
    onPrimary = Mist,
    background = Mist,
    onBackground = Color.Black,
    surface = Mist,
    onSurface = Color.Black,
    surfaceVariant = SoftSky,
    onSurfaceVariant = Color(0xFF6B7180),
)

@Composable
fun OrderSystemTheme(
    designWidthDp: Float = ComposeAutoSizeDefaults.DesignWidthDp,
    content: @Composable () -> Unit,
) {
    // Lifecycle-aware collection stops reading the store while the host lifecycle is below
    // STARTED.
    val fontLevel by AppFontScaleStore.level.collectAsStateWithLifecycle()
    val cardLevel by AppCardBackgroundStore.level.collectAsStateWithLifecycle()

    val baseDensity = LocalDensity.current
    // System font scaling below 1.0 is ignored so text never shrinks under the design size
    val normalizedFontScale = normalizeSystemFontScale(baseDensity.fontScale)
    // Keyed on density and clamped scale, so a new Density is built only when either changes.
    val normalizedDensity = remember(baseDensity.density, normalizedFontScale) {
        Density(
            density = baseDensity.density,
            fontScale = normalizedFontScale
        )
    }

    // Combines the design width with the selected font level's scale factor for descendant sizing.
    val appAutoSize = rememberComposeAutoSize(designWidthDp, fontLevel.scaleFactor)

    CompositionLocalProvider(
        LocalDensity provides normalizedDensity,
        LocalComposeAutoSize provides appAutoSize,
        LocalAppCardBackgroundLevel provides cardLevel
    ) {
        MaterialTheme(
            colorScheme = LightColors,
            typography = Typography,
            content = content
        )
    }
}

/**
 * Clamps from below only: 0.85 returns 1.0, while 1.3 is returned unchanged.
 */
fun normalizeSystemFontScale(systemFontScale: Float): Float =
    systemFontScale.coerceAtLeast(MIN_SYSTEM_FONT_SCALE)
