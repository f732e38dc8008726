/*
 * A () -> Unit holding just the controller; every invocation calls its dismiss().
 */
package com.selvero.xyxpos.manager

/**
 * 应用更新稍后动作。
 *
 * 把稍后更新事件转交给自更新控制器。
 */
internal class DismissUpdateAction(
    private val controller: AppManagerSelfUpdateController
) : () -> Unit {
    override fun invoke() {
        controller.dismiss()
    }
}
