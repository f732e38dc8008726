/*
 * Keeps one process-wide copy of the last app manager state. Because the field is volatile, peek
 * on any thread sees the latest update.
 */
package com.selvero.xyxpos.manager

import com.selvero.xyxpos.manager.bean.AppManagerUiState

/**
 * 保存最近一次的界面状态，写入时重置部分瞬时字段
 */
object AppManagerRuntimeCache {
    @Volatile
    private var cachedUiState: AppManagerUiState? = null

    fun peek(): AppManagerUiState? = cachedUiState

    fun update(uiState: AppManagerUiState) {
        cachedUiState = uiState.copy(
            searchKeyword = "",
            errorMessage = "",
        )
    }
}
