/*
 * Implements (AppManagerAppUiState) -> Unit, so a click callback can pass one app's state straight
 * to openDetail.
 */
package com.selvero.xyxpos.manager

import com.selvero.xyxpos.manager.bean.AppManagerAppUiState

/**
 * 打开应用详情的点击动作。
 *
 * 它把单个应用状态转交给 Activity 处理。
 */
internal class OpenDetailAction(
    private val activity: AppManagerActivity
) : (AppManagerAppUiState) -> Unit {
    override fun invoke(app: AppManagerAppUiState) {
        activity.openDetail(app)
    }
}
