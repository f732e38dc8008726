/*
 * Works out how far a software keyboard covers the bottom of the window, as a Dp padding for
 * dialogs. A composable effect reads the root window insets and the visible display frame on each
 * global layout pass, and once more through a posted call. It passes these to a pure resolver and
 * keeps the pixel result in remembered state. A second resolver applies the same
 * one-fifth-of-height test to an activity-level bottom inset.
 */
package com.selvero.xyxpos.core.ui.dialog

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.math.max

@Composable
internal fun rememberCoreDialogImeBottomPadding(): Dp {
    val view = LocalView.current
    val density = LocalDensity.current
    // The state is keyed to the view, so a new host view starts again at zero, and writes from the
    // layout listener cause recomposition.
    val imeBottomPx = remember(view) { mutableIntStateOf(0) }

    DisposableEffect(view) {
        // The root view is used so that the insets and the visible frame cover the whole window,
        // not just this composable.
        val rootView = view.rootView
        val visibleFrame = Rect()
        fun updateInsets() {
            val insets = ViewCompat.getRootWindowInsets(rootView)
            val imeInsetBottom = insets?.getInsets(WindowInsetsCompat.Type.ime())?.bottom ?: 0
            val systemBarsBottom =
                insets?.getInsets(WindowInsetsCompat.Type.systemBars())?.bottom ?: 0
            val imeVisible = insets?.isVisible(WindowInsetsCompat.Type.ime()) ?: false
            // The reused Rect is filled here; the obscured part is the root height minus the frame
            // bottom, e.g. root 2000 and frame bottom 1200 give 800.
            rootView.getWindowVisibleDisplayFrame(visibleFrame)
            // A zero height or an empty frame means the view is not laid out yet, so 0 is used
            // instead of treating the full height as covered.
            val obscuredBottom = if (rootView.height <= 0 || visibleFrame.isEmpty) {
                0
            } else {
                (rootView.height - visibleFrame.bottom).coerceAtLeast(0)
            }

            imeBottomPx.intValue = resolveCoreDialogImeBottomInsetPx(
                imeInsetBottomPx = imeInsetBottom,
                systemBarBottomPx = systemBarsBottom,
                obscuredBottomPx = obscuredBottom,
                rootHeightPx = rootView.height,
                windowInsetsAvailable = insets != null,
                imeVisible = imeVisible
            )
        }

        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            updateInsets()
        }
        rootView.viewTreeObserver.addOnGlobalLayoutListener(listener)
        // The posted call runs one update after the current layout, so the padding is set even if
        // no further layout pass happens.
        rootView.post { updateInsets() }

        onDispose {
            // A dead observer throws IllegalStateException on removal, so the listener is only
            // removed while it is alive.
            if (rootView.viewTreeObserver.isAlive) {
                rootView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
            }
        }
    }

    return with(density) {
        val value = imeBottomPx.intValue
        if (value <= 0) 0.dp else value.toDp()
    }
}

internal fun resolveCoreDialogImeBottomInsetPx(
    imeInsetBottomPx: Int,
    systemBarBottomPx: Int,
    obscuredBottomPx: Int,
    rootHeightPx: Int,
    windowInsetsAvailable: Boolean,
    imeVisible: Boolean
): Int {
    // When insets are known and report the IME hidden, the result is 0 whatever the visible frame
    // shows.
    if (windowInsetsAvailable && !imeVisible) {
        return 0
    }

    // An obscured area larger than a fifth of the root height is taken to be the keyboard.
    val hasEnoughHeightToTrustVisibleFrame =
        rootHeightPx > 0 && obscuredBottomPx > rootHeightPx / 5
    // Without insets only the visible frame is left, e.g. root 2000 with 300 obscured is at most
    // 400, so this returns 0.
    if (!windowInsetsAvailable && !hasEnoughHeightToTrustVisibleFrame) {
        return 0
    }

    val windowReportedBottom = max(imeInsetBottomPx, obscuredBottomPx).coerceAtLeast(0)
    val systemBarReportedBottom = systemBarBottomPx.coerceAtLeast(0)

    // Ime 900, obscured 800 and bars 100 give max 900 minus 100, which is 800.
    return (windowReportedBottom - systemBarReportedBottom).coerceAtLeast(0)
}

internal fun resolveCoreActivityBottomInsetPx(
    rawVisibleFrameBottomInsetPx: Int,
    systemBarBottomPx: Int,
    rootHeightPx: Int,
    imeVisible: Boolean
): Int {
    val rawBottom = rawVisibleFrameBottomInsetPx.coerceAtLeast(0)
    val hasEnoughHeightToTrustVisibleFrame = rootHeightPx > 0 && rawBottom > rootHeightPx / 5
    // With the IME hidden and at most a fifth obscured, the raw inset is returned; otherwise only
    // the system bar bottom is returned, e.g. root 2000 with raw 900.
    if (!imeVisible && !hasEnoughHeightToTrustVisibleFrame) return rawBottom
    return systemBarBottomPx.coerceAtLeast(0)
}
