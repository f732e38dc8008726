/*
 * Holds left, top, right and bottom insets as integers, and Zero has every edge set to 0.
 */
package com.selvero.xyxpos.core.base

data class ActivityVisibleInsets(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int
) {
    companion object {
        val Zero = ActivityVisibleInsets(left = 0, top = 0, right = 0, bottom = 0)
    }
}
