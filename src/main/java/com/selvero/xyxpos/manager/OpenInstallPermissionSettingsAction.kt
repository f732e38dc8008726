/*
 * A () -> Unit holding just the Activity; every invocation calls
 * openInstallPermissionSettingsFromPrompt() on it.
 */
package com.selvero.xyxpos.manager

/**
 * 安装权限弹窗跳转设置动作。
 *
 * 把跳转系统设置的事件转交给 Activity 处理。
 */
internal class OpenInstallPermissionSettingsAction(
    private val activity: AppManagerActivity
) : () -> Unit {
    override fun invoke() {
        activity.openInstallPermissionSettingsFromPrompt()
    }
}
