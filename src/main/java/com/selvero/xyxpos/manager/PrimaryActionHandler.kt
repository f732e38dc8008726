/*
 * Implements (AppManagerAppUiState) -> Unit; each invocation hands the given app state to the
 * Activity's handlePrimaryAction.
 */
package com.selvero.xyxpos.manager

import com.selvero.xyxpos.manager.bean.AppManagerAppUiState

/**
 * 应用主动作监听器。
 *
 * 把应用状态转交给 Activity 处理主动作。
 */
internal class PrimaryActionHandler(
    private val activity: AppManagerActivity
) : (AppManagerAppUiState) -> Unit {
    override fun invoke(app: AppManagerAppUiState) {
        activity.handlePrimaryAction(app)
    }
}
