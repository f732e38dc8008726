/*
 * Picks a design width from the screen's orientation and width, and provides a matching auto-size
 * scale to the content it wraps.
 */
package com.selvero.xyxpos.manager.component

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalConfiguration
import com.selvero.xyxpos.core.ui.adapt.LocalComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.rememberComposeAutoSize

@Composable
fun AppManagerAdaptiveLayout(
    content: @Composable () -> Unit
) {
    val configuration = LocalConfiguration.current
    val defaultAutoSize = LocalComposeAutoSize.current
    val isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    // Landscape always uses 1808. Portrait uses 1120 when the screen is at least 600 dp wide, else
    // 640. So a 411 dp-wide portrait phone gets 640.
    val designWidthDp = when {
        !isPortrait -> 1808f
        configuration.screenWidthDp >= 600 -> 1120f
        else -> 640f
    }
    val autoSize = rememberComposeAutoSize(
        designWidthDp = designWidthDp,
        fontScaleFactor = defaultAutoSize.fontScaleFactor * if (isPortrait) 1f else 1.12f
    )

    // The override applies only inside content.
    CompositionLocalProvider(LocalComposeAutoSize provides autoSize, content = content)
}
