@file:JvmName("CoreImeWindowBehaviorKt")

package com.selvero.xyxpos.core.ui.ime

import android.view.WindowManager

internal fun resolveCoreStableSoftInputMode(currentMode: Int): Int {
    // Clears only the adjust bits, then sets ADJUST_NOTHING; visibility bits pass through
    // unchanged.
    return (currentMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST.inv()) or
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
}
