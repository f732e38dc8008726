/*
 * Works out a dialog scale, falling back to parentScale for a non-positive width, a landscape
 * window unless portraitHost is set, full width, or a missing designWidth.
 */
package com.selvero.xyxpos.core.ui.dialog

fun resolveCoreDialogScale(
    windowWidth: Float,
    windowHeight: Float,
    parentScale: Float,
    designWidth: Float?,
    horizontalMargin: Float,
    fullWidth: Boolean,
    portraitHost: Boolean = false
): Float =
    run {
        if (windowWidth <= 0f) {
            return parentScale
        }
        if (!portraitHost && windowHeight <= windowWidth) {
            return parentScale
        }
        if (fullWidth || designWidth == null) {
            return parentScale
        }
        val maxWidth = designWidth.coerceAtLeast(1f) +
            horizontalMargin.coerceAtLeast(0f) * 2f
        // The window width is divided by the design width plus both margins, e.g. 1080 / (760 +
        // 2·40) ≈ 1.286.
        windowWidth / maxWidth
    }
