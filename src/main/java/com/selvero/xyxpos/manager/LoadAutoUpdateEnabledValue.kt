/*
 * A suspend wrapper that returns loadAutoUpdateEnabled() unchanged.
 */
package com.selvero.xyxpos.manager

/**
 * 在协程中读取自动更新开关。
 */
internal suspend fun AppManagerActivity.loadAutoUpdateEnabledValue(): Boolean {
    return loadAutoUpdateEnabled()
}
