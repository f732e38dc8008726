/*
 * Implements (AppManagerAppUiState) -> Unit; each invocation hands the given app state to the
 * Activity's requestUninstall.
 */
package com.selvero.xyxpos.manager

import com.selvero.xyxpos.manager.bean.AppManagerAppUiState

/**
 * 卸载请求监听器。
 *
 * 把应用状态转交给 Activity 发起卸载。
 */
internal class UninstallRequestHandler(
    private val activity: AppManagerActivity
) : (AppManagerAppUiState) -> Unit {
    override fun invoke(app: AppManagerAppUiState) {
        activity.requestUninstall(app)
    }
}
