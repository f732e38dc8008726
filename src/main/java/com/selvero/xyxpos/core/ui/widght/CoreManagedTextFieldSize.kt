/*
 * Groups four constant Float minimum heights, named in dp, for single-line and multi-line
 * variants.
 */
package com.selvero.xyxpos.core.ui.widght

object CoreManagedTextFieldSize {
    const val SingleLineMinHeightDp: Float = 88f
    const val CompactSingleLineMinHeightDp: Float = 56f
    const val DenseSingleLineMinHeightDp: Float = 64f
    const val MultiLineMinHeightDp: Float = 144f
}
