/*
 * Fixed dp sizes for dialog window margins, header, horizontal padding and action rows, with
 * compact variants of two spacings.
 */
package com.selvero.xyxpos.core.ui.dialog

object CoreDialogLayout {
    const val WindowHorizontalMarginDp = 32f
    const val WindowVerticalMarginDp = 32f
    const val HeaderHeightDp = 72f
    const val HeaderTopPaddingDp = 4f
    const val HorizontalPaddingDp = 40f
    const val BodyTopSpacingDp = 24f
    const val CompactBodyTopSpacingDp = 12f
    const val ContentToActionsSpacingDp = 24f
    const val CompactContentToActionsSpacingDp = 16f
    const val ActionHeightDp = 72f
    const val ActionSpacingDp = 16f
}
