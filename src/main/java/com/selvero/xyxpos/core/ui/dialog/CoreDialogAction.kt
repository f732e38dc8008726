/*
 * Holds one dialog button's label, click callback, primary flag and dismiss-on-click choice.
 */
package com.selvero.xyxpos.core.ui.dialog

data class CoreDialogAction @JvmOverloads constructor(
    val text: String,
    val onClick: Runnable,
    val primary: Boolean = false,
    val dismissOnClick: Boolean = true
)
