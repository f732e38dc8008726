package com.selvero.xyxpos.manager

/**
 * 清空已下载安装包动作。
 *
 * 把清空缓存 APK 的事件转交给 Activity 处理。
 */
internal class DeleteCachedApksAction(
    private val activity: AppManagerActivity
) : () -> Unit {
    /**
     * Forwards the request; which cached files get removed is decided by the activity.
     */
    override fun invoke() {
        activity.deleteCachedApks()
    }
}
