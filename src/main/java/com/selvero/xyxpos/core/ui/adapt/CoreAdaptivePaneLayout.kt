/*
 * Chooses between portrait and landscape arrangements of Compose content and, in portrait,
 * rescales the auto-size settings to the width a pane actually receives. isPortraitWindow is the
 * single orientation test the other functions call. CorePortraitContentScope measures its own box
 * and provides a replaced LocalComposeAutoSize and LocalTextStyle to its children. CorePortraitBox
 * and CoreAdaptiveSplitLayout wrap content or each pane in that scope. In landscape, the current
 * auto-size and text style pass through unchanged.
 */
package com.selvero.xyxpos.core.ui.adapt

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.TextUnit
import com.selvero.xyxpos.core.ui.button.CoreButtonDefaults

/**
 * A non-null portraitHost from the window metrics takes priority. Only when it is null does the
 * device configuration orientation decide, so a host can force either answer regardless of
 * rotation.
 */
@Composable
fun isPortraitWindow(): Boolean {
    val metrics = LocalComposeWindowMetrics.current
    return metrics.portraitHost ?: (LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT)
}

/**
 * Fills the measured box under the portrait scale. With the default 720 reference, a 360dp-wide
 * box yields a scale of 0.5.
 */
@Composable
fun CorePortraitBox(
    modifier: Modifier = Modifier.fillMaxSize(),
    portraitReferenceDp: Float = 720f,
    content: @Composable BoxScope.() -> Unit
) {
    CorePortraitContentScope(
        portraitReferenceDp = portraitReferenceDp,
        modifier = modifier
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            content = content
        )
    }
}

/**
 * Only the portrait branch wraps items onto new lines. In landscape every item stays on one Row,
 * and itemSpacing and maxItemsInEachRow are ignored.
 */
@Composable
fun CoreAdaptiveFlowRow(
    modifier: Modifier = Modifier,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    itemSpacing: Float = 12f,
    maxItemsInEachRow: Int = Int.MAX_VALUE,
    verticalAlignment: Alignment.Vertical = Alignment.CenterVertically,
    content: @Composable RowScope.() -> Unit
) {
    // itemSpacing becomes the vertical gap between wrapped lines. Horizontal spacing comes from
    // horizontalArrangement alone.
    if (isPortraitWindow()) {
        FlowRow(
            modifier = modifier,
            horizontalArrangement = horizontalArrangement,
            verticalArrangement = Arrangement.spacedBy(itemSpacing.sdp()),
            maxItemsInEachRow = maxItemsInEachRow,
            itemVerticalAlignment = verticalAlignment
        ) {
            content()
        }
    } else {
        Row(
            modifier = modifier,
            horizontalArrangement = horizontalArrangement,
            verticalAlignment = verticalAlignment,
            content = content
        )
    }
}

/**
 * 縦向き内容領域用のサイズ補正。
 *
 * - 縦画面では内容領域の実幅 / portraitReferenceDp を scaleFactor とした ComposeAutoSize を提供し、
 *   テキストの行高を Unspecified にする。
 * - 横画面では現在の ComposeAutoSize と TextStyle をそのまま使う。
 */
@Composable
fun CorePortraitContentScope(
    portraitReferenceDp: Float = 720f,
    modifier: Modifier = Modifier.fillMaxSize(),
    content: @Composable () -> Unit
) {
    val current = currentComposeAutoSize()
    val portraitWindow = isPortraitWindow()

    // BoxWithConstraints is needed because the scale depends on this box's incoming maxWidth, not
    // on the screen width.
    BoxWithConstraints(modifier = modifier) {
        val portraitContentScale = if (portraitWindow) {
            // coerceAtLeast(1f) keeps a zero or negative reference from dividing by zero. For
            // example, maxWidth 540 with reference 720 gives 0.75.
            maxWidth.value / portraitReferenceDp.coerceAtLeast(1f)
        } else {
            current.scaleFactor
        }
        // The copied auto-size records the pane width and reference, so anything reading it sees a
        // 540/720 layout instead of the window's own values.
        val effectiveAutoSize = if (portraitWindow) {
            current.copy(
                screenWidthDp = maxWidth.value,
                designWidthDp = portraitReferenceDp.coerceAtLeast(1f),
                scaleFactor = portraitContentScale
            )
        } else {
            current
        }
    val textStyle = if (portraitWindow) {
        // 縦画面では行高を Unspecified にする
        LocalTextStyle.current.copy(lineHeight = TextUnit.Unspecified)
    } else {
        LocalTextStyle.current
    }

    // Both providers cover only this subtree. Sibling panes each get their own scale from their
    // own width.
    CompositionLocalProvider(
        LocalComposeAutoSize provides effectiveAutoSize,
        LocalTextStyle provides textStyle
    ) {
        content()
    }
    }
}

/**
 * Lays out two panes. In landscape they sit side by side. In portrait they are either stacked or
 * reduced to one pane when isSecondaryCollapsed is non-null. Each portrait pane gets its own
 * content scope, while landscape panes inherit the caller's.
 */
@Composable
fun CoreAdaptiveSplitLayout(
    modifier: Modifier = Modifier.fillMaxSize(),
    primarySizeDp: Float,
    landscapePrimaryWidthDp: Float? = primarySizeDp,
    landscapePrimaryWeight: Float = 0.5f,
    landscapeSecondaryWidthDp: Float? = null,
    portraitSecondarySizeDp: Float = 720f,
    portraitPrimaryWeight: Float = 0.4f,
    itemSpacing: Float = 16f,
    isSecondaryCollapsed: Boolean? = null,
    onCollapsedHeaderClick: () -> Unit = {},
    primary: @Composable (Modifier) -> Unit,
    secondary: @Composable (Modifier) -> Unit
) {
    // A null isSecondaryCollapsed means both panes are stacked. true or false means only one pane
    // is shown.
    if (isPortraitWindow()) {
        if (isSecondaryCollapsed != null) {
            Column(
                modifier = modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The header button appears only in the true case, and it sits above the pane.
                if (isSecondaryCollapsed) {
                    TextButton(
                        onClick = onCollapsedHeaderClick,
                        modifier = Modifier.heightIn(min = 44.sdpAtLeast(44f)),
                        contentPadding = CoreButtonDefaults.textContentPadding()
                    ) {
                        Text(
                            text = "ドロワーやパネルを展開する。"
                        )
                    }
                }
                // The reference width follows whichever pane is shown: portraitSecondarySizeDp
                // when true, primarySizeDp when false.
                CorePortraitContentScope(
                    portraitReferenceDp = if (isSecondaryCollapsed) portraitSecondarySizeDp else primarySizeDp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                ) {
                    if (isSecondaryCollapsed) {
                        secondary(Modifier.fillMaxSize())
                    } else {
                        primary(Modifier.fillMaxSize())
                    }
                }
            }
        } else {
            // Height left after itemSpacing is split by weight. With 0.4, the primary pane takes
            // 40% and the secondary pane takes 60%.
            Column(
                modifier = modifier,
                verticalArrangement = Arrangement.spacedBy(itemSpacing.sdp()),
                horizontalAlignment = Alignment.Start
            ) {
                CorePortraitContentScope(
                    portraitReferenceDp = primarySizeDp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(portraitPrimaryWeight)
                ) {
                    primary(Modifier.fillMaxSize())
                }

                CorePortraitContentScope(
                    portraitReferenceDp = portraitSecondarySizeDp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f - portraitPrimaryWeight)
                ) {
                    secondary(Modifier.fillMaxSize())
                }
            }
        }
    } else {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(itemSpacing.sdp()),
            verticalAlignment = Alignment.Top
        ) {
            // landscapePrimaryWidthDp defaults to primarySizeDp, so the weighted branch runs only
            // when the caller passes null explicitly.
            Box(
                modifier = if (landscapePrimaryWidthDp != null) {
                    Modifier
                        .width(landscapePrimaryWidthDp.sdp())
                        .fillMaxHeight()
                } else {
                    Modifier
                        .weight(landscapePrimaryWeight)
                        .fillMaxHeight()
                }
            ) {
                primary(Modifier.fillMaxSize())
            }

            Box(
                modifier = if (landscapeSecondaryWidthDp != null) {
                    Modifier
                        .width(landscapeSecondaryWidthDp.sdp())
                        .fillMaxHeight()
                } else {
                    // A fixed-width primary leaves the secondary pane weight 1, so it takes all
                    // remaining width. A weighted primary of 0.5 gives the secondary 1 − 0.5 =
                    // 0.5. A non-null landscapeSecondaryWidthDp skips weights entirely.
                    Modifier
                        .weight(if (landscapePrimaryWidthDp != null) 1f else 1f - landscapePrimaryWeight)
                        .fillMaxHeight()
                }
            ) {
                secondary(Modifier.fillMaxSize())
            }
        }
    }
}
