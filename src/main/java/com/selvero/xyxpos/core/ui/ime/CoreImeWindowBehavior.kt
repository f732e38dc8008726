/*
 * Sets a window's soft-input adjust mode to adjust-nothing, using a pure helper that computes the
 * new flags.
 */
package com.selvero.xyxpos.core.ui.ime

import android.view.Window
import android.view.WindowManager

object CoreImeWindowBehavior {
    /**
     * 将软键盘调整模式改为 ADJUST_NOTHING，保留其余软键盘状态位，
     * 输入法弹出时窗口内容既不缩放也不平移。
     */
    @JvmStatic
    fun keepActivityContentStable(window: Window) {
        window.setSoftInputMode(resolveCoreStableSoftInputMode(window.attributes.softInputMode))
    }
}

internal fun resolveCoreStableSoftInputMode(currentMode: Int): Int {
    // Masking with the inverted adjust mask keeps the state bits, so only the resize or pan choice
    // changes.
    return (currentMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST.inv()) or
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
}
