/*
 * Maps each card background level to concrete colors for neutral cards, product states and table
 * states, and exposes the current level through a static composition local that defaults to
 * DEFAULT. Every mapping is an exhaustive when over the three levels, so adding a level stops
 * compilation until each function handles it.
 */
package com.selvero.xyxpos.core.ui.card

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Being a static local, a change to the provided value recomposes the whole subtree under the
 * provider, not only the places that read it.
 */
val LocalAppCardBackgroundLevel = staticCompositionLocalOf { AppCardBackgroundLevel.DEFAULT }

fun AppCardBackgroundLevel.neutralCardColor(): Color = when (this) {
    AppCardBackgroundLevel.DEFAULT -> Color(0xFFFFFFFF)
    AppCardBackgroundLevel.DEEP -> Color(0xFFF1F3F5)
    AppCardBackgroundLevel.DEEPEST -> Color(0xFFE1E5EA)
}

/**
 * These mappings take the level from the caller; inside composition, read
 * LocalAppCardBackgroundLevel.current to pass it in.
 */
fun AppCardBackgroundLevel.soldOutProductCardColor(): Color = when (this) {
    AppCardBackgroundLevel.DEFAULT -> Color(0xFFF3F4F6)
    AppCardBackgroundLevel.DEEP -> Color(0xFFE2E5E9)
    AppCardBackgroundLevel.DEEPEST -> Color(0xFFCDD2D9)
}

fun AppCardBackgroundLevel.disabledProductCardColor(): Color = when (this) {
    AppCardBackgroundLevel.DEFAULT -> Color(0xFFF8F8F8)
    AppCardBackgroundLevel.DEEP -> Color(0xFFE8EAED)
    AppCardBackgroundLevel.DEEPEST -> Color(0xFFD4D8DE)
}

fun AppCardBackgroundLevel.pendingOrderTableColor(): Color = when (this) {
    AppCardBackgroundLevel.DEFAULT -> Color(0xFFFFF5EE)
    AppCardBackgroundLevel.DEEP -> Color(0xFFFFE1CC)
    AppCardBackgroundLevel.DEEPEST -> Color(0xFFFFC7A3)
}

fun AppCardBackgroundLevel.inUseTableColor(): Color = when (this) {
    AppCardBackgroundLevel.DEFAULT -> Color(0xFFECF6FF)
    AppCardBackgroundLevel.DEEP -> Color(0xFFD3E9FD)
    AppCardBackgroundLevel.DEEPEST -> Color(0xFFB8D9F7)
}

fun AppCardBackgroundLevel.reservedTableColor(): Color = when (this) {
    AppCardBackgroundLevel.DEFAULT -> Color(0xFFEAFCE7)
    AppCardBackgroundLevel.DEEP -> Color(0xFFD2F3CC)
    AppCardBackgroundLevel.DEEPEST -> Color(0xFFB4E8AA)
}

fun AppCardBackgroundLevel.mutedTableColor(): Color = when (this) {
    AppCardBackgroundLevel.DEFAULT -> Color(0xFFF2F5F9)
    AppCardBackgroundLevel.DEEP -> Color(0xFFE0E6EE)
    AppCardBackgroundLevel.DEEPEST -> Color(0xFFC8D2DE)
}
