/*
 * Tracks the bounds and current candidate of a binary search over whole-sp font sizes. create
 * starts the search at the largest allowed size. The caller measures each candidate and passes the
 * overflow result to next, which narrows the range until the bounds meet.
 */
package com.selvero.xyxpos.core.ui.widght

import androidx.compose.ui.unit.TextUnit
import kotlin.math.ceil
import kotlin.math.floor

internal data class AutoSizeSearchState(
    val minimumSp: Int,
    val maximumSp: Int,
    val candidateSp: Int,
) {
    val isAtMinimumCandidate: Boolean
        get() = candidateSp <= minimumSp

    val isAtMaximumCandidate: Boolean
        get() = candidateSp >= maximumSp

    // One binary-search step: on overflow lower the upper bound, otherwise raise the lower bound.
    fun next(overflow: Boolean): AutoSizeSearchState {
        // Once the bounds have met the search is finished, so the same state is returned.
        if (minimumSp >= maximumSp) return this

        return if (overflow) {
            // The overflowing candidate is excluded. For example, min 10, max 20, candidate 20
            // gives max 19 and candidate 14.
            val nextMaximum = (candidateSp - 1).coerceAtLeast(minimumSp)
            copy(
                maximumSp = nextMaximum,
                candidateSp = (minimumSp + nextMaximum) / 2
            )
        } else {
            // A fitting candidate becomes the new floor, and the +1 rounds the midpoint up so the
            // candidate moves; for example, 14 fitting with max 19 gives candidate 17.
            val nextMinimum = candidateSp.coerceAtMost(maximumSp)
            copy(
                minimumSp = nextMinimum,
                candidateSp = (nextMinimum + maximumSp + 1) / 2
            )
        }
    }

    companion object {
        fun create(
            fontSize: TextUnit,
            minFontSize: TextUnit,
        ): AutoSizeSearchState? {
            // With either size unspecified there is nothing to search, so null is returned.
            if (fontSize == TextUnit.Unspecified || minFontSize == TextUnit.Unspecified) return null

            // Rounding the minimum up and the maximum down keeps both bounds inside the requested
            // range, and the maximum is raised to the minimum if the font size is smaller.
            val minimum = ceil(minFontSize.value).toInt()
            val maximum = floor(fontSize.value).toInt().coerceAtLeast(minimum)

            return AutoSizeSearchState(
                minimumSp = minimum,
                maximumSp = maximum,
                candidateSp = maximum
            )
        }
    }
}
