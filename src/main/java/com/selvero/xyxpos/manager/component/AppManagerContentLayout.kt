/*
 * Places a header at the top and a content area below it that fills the remaining height, or a
 * shorter area when centerContent is set, so centred content sits higher. The header and content
 * are wrapped in a Column and a Box so that the measure policy always gets exactly two children
 * and can read them by index.
 */
package com.selvero.xyxpos.manager.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy

@Composable
internal fun AppManagerContentLayout(
    centerContent: Boolean,
    modifier: Modifier = Modifier,
    header: @Composable () -> Unit,
    content: @Composable () -> Unit
) {
    // The policy reads no other outside value, so it only needs rebuilding when centerContent
    // changes.
    val measurePolicy = remember(centerContent) {
        MeasurePolicy { measurables, constraints ->
            val headerPlaceable = measurables[0].measure(
                constraints.copy(minHeight = 0)
            )
            // Clamped at zero because a header taller than the maximum height would otherwise give
            // negative constraints.
            val remainingHeight = (constraints.maxHeight - headerPlaceable.height).coerceAtLeast(0)
            // When centering, the content area gives up space (at most the header height,
            // at most a third of the remaining height) so the content sits higher.
            val contentHeight = if (centerContent) {
                // Example: a 100 px header with 900 px remaining gives 900 - min(100, 300) = 800
                // px for the content.
                remainingHeight - minOf(headerPlaceable.height, remainingHeight / 3)
            } else {
                remainingHeight
            }

            // Equal min and max heights force the content to exactly contentHeight.
            val contentPlaceable = measurables[1].measure(
                constraints.copy(
                    minHeight = contentHeight,
                    maxHeight = contentHeight
                )
            )

            // The full maximum size is always claimed, so any space cut from the content area
            // stays empty below it.
            layout(constraints.maxWidth, constraints.maxHeight) {
                headerPlaceable.placeRelative(0, 0)
                contentPlaceable.placeRelative(0, headerPlaceable.height)
            }
        }
    }

    Layout(
        modifier = modifier,
        measurePolicy = measurePolicy,
        content = {
            Column {
                header()
            }
            Box {
                content()
            }
        }
    )
}
