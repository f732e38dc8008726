/*
 * Implements (Boolean) -> Unit so it can be handed to a toggle as its change callback.
 */
package com.selvero.xyxpos.manager

/**
 * 自动更新开关切换监听器。
 *
 * 它只把布尔值转交给 AppManagerActivity 处理。
 */
internal class AutoUpdateChangeListener(
    private val activity: AppManagerActivity
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        activity.handleAutoUpdateChange(enabled)
    }
}
