/*
 * Builds button content padding from dp constants, passing each through sdp before use, which is
 * why both functions are @Composable. Text buttons keep the standard vertical padding but use a
 * narrower horizontal one.
 */
package com.selvero.xyxpos.core.ui.button

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import com.selvero.xyxpos.core.ui.adapt.sdp

object CoreButtonDefaults {
    private const val ButtonHorizontalPaddingDp = 24f
    private const val ButtonVerticalPaddingDp = 8f
    private const val TextButtonHorizontalPaddingDp = 12f

    @Composable
    fun contentPadding(
        horizontalPaddingDp: Float = ButtonHorizontalPaddingDp,
        verticalPaddingDp: Float = ButtonVerticalPaddingDp
    ): PaddingValues = PaddingValues(
        horizontal = sdp(horizontalPaddingDp),
        vertical = sdp(verticalPaddingDp)
    )

    @Composable
    fun textContentPadding(): PaddingValues = PaddingValues(
        horizontal = sdp(TextButtonHorizontalPaddingDp),
        vertical = sdp(ButtonVerticalPaddingDp)
    )
}
