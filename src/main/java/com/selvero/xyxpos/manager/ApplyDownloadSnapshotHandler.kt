/*
 * Implements the function type (AppManagerDownloadSnapshot) -> Unit, so an instance can be passed
 * wherever a snapshot callback lambda is expected.
 */
package com.selvero.xyxpos.manager

import com.selvero.xyxpos.manager.bean.AppManagerDownloadSnapshot

/**
 * 下载快照分发监听器。
 *
 * 把下载快照转交给 Activity 应用。
 */
internal class ApplyDownloadSnapshotHandler(
    private val activity: AppManagerActivity
) : (AppManagerDownloadSnapshot) -> Unit {
    override fun invoke(snapshot: AppManagerDownloadSnapshot) {
        activity.applyDownloadSnapshot(snapshot)
    }
}
