/*
 * Pointer handler that runs the given callback on each tap. Because it implements
 * PointerInputEventHandler, it can be passed to pointerInput.
 */
package com.selvero.xyxpos.manager

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 点击时调用 dismissSearchKeyboard 收起搜索键盘
 */
internal class DismissSearchKeyboardHandler(
    private val dismissSearchKeyboard: () -> Unit,
) : PointerInputEventHandler {
    /**
     * detectTapGestures suspends and keeps handling taps until the pointer input scope is
     * cancelled.
     */
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { dismissSearchKeyboard() })
    }
}
