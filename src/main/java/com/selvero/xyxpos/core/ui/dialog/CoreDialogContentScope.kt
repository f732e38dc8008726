/*
 * Measures the space a dialog is given, turns it into a scale with resolveCoreDialogScale, and
 * republishes the auto-size and window-metric locals for content. The parent auto-size is copied,
 * so only screen width, design width and scale change for the subtree.
 */
package com.selvero.xyxpos.core.ui.dialog

import android.content.res.Configuration
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.TextUnit
import com.selvero.xyxpos.core.ui.adapt.ComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.LocalComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.currentComposeAutoSize
import androidx.compose.runtime.CompositionLocalProvider

/**
 * 统一弹窗内容的工程级缩放上下文。
 *
 * 业务弹窗只需要使用普通 dp/sp 写布局，缩放由这里根据可用尺寸重新计算并注入，
 * 避免每个弹窗重复处理横竖屏缩放。
 */
@Composable
fun CoreDialogContentScope(
    widthDp: Float?,
    modifier: Modifier = Modifier,
    horizontalWindowMarginDp: Float = 32f,
    fillMaxWidth: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Read before BoxWithConstraints so the caller's scale is passed in as parentScale. The
    // dialog's own value replaces it only inside the provider below.
    val autoSize = currentComposeAutoSize()
    val orientation = LocalConfiguration.current.orientation
    // Only an explicit portrait orientation counts. Landscape, square and undefined all give
    // false.
    val isPortraitApp = orientation == Configuration.ORIENTATION_PORTRAIT
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val availableWidth = maxWidth
        val availableHeight = maxHeight
        val resolvedScale = resolveCoreDialogScale(
            windowWidth = availableWidth.value,
            windowHeight = availableHeight.value,
            parentScale = autoSize.scaleFactor,
            designWidth = widthDp,
            horizontalMargin = horizontalWindowMarginDp,
            fullWidth = fillMaxWidth,
            portraitHost = isPortraitApp,
        )
        // Design width is derived back from the scale, so the width-to-design ratio equals the
        // scale. For example, 400 dp available at scale 1.25 gives a design width of 320.
        val dialogAutoSize = autoSize.copy(
            screenWidthDp = availableWidth.value,
            designWidthDp = availableWidth.value / resolvedScale,
            scaleFactor = resolvedScale,
        )
        // Clearing lineHeight lets text in content fall back to font metrics instead of a fixed
        // inherited line height.
        CompositionLocalProvider(
            LocalComposeAutoSize provides dialogAutoSize,
            LocalComposeWindowMetrics provides ComposeWindowMetrics(
                availableWidth = availableWidth,
                availableHeight = availableHeight,
                portraitHost = isPortraitApp,
            ),
            LocalTextStyle provides LocalTextStyle.current.copy(lineHeight = TextUnit.Unspecified),
            content = content,
        )
    }
}
