/*
 * A () -> Unit holding just the controller; every invocation calls its confirm().
 */
package com.selvero.xyxpos.manager

/**
 * 应用更新确认动作。
 *
 * 把确认更新事件转交给自更新控制器。
 */
internal class ConfirmUpdateAction(
    private val controller: AppManagerSelfUpdateController
) : () -> Unit {
    override fun invoke() {
        controller.confirm()
    }
}
