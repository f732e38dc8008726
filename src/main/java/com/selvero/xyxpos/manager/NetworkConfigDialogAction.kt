/*
 * A () -> Unit holding just the Activity; every invocation calls showNetworkConfigDialog().
 */
package com.selvero.xyxpos.manager

/**
 * 网络配置弹窗入口动作。
 *
 * 打开 Activity 上的网络配置弹窗。
 */
internal class NetworkConfigDialogAction(
    private val activity: AppManagerActivity
) : () -> Unit {
    override fun invoke() {
        activity.showNetworkConfigDialog()
    }
}
