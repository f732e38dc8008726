/*
 * Keeps an activity window's soft input mode changed while one or more dialogs hold it. The first
 * acquire records the window's mode and applies resolveCoreStableSoftInputMode to it; later calls
 * only raise a count. Release restores the recorded mode once the count reaches zero, so each
 * acquire needs a matching release. All methods lock the object.
 */
package com.selvero.xyxpos.core.ui.dialog

import android.app.Activity
import com.selvero.xyxpos.core.ui.ime.resolveCoreStableSoftInputMode
import java.util.WeakHashMap

internal object CoreDialogImeWindowController {
    private data class WindowState(
        val originalSoftInputMode: Int,
        var dialogCount: Int
    )

    /**
     * Weak keys keep a finished activity from being held through this map.
     */
    private val states = WeakHashMap<Activity, WindowState>()

    @Synchronized
    fun acquire(activity: Activity) {
        val current = states[activity]
        if (current != null) {
            current.dialogCount += 1
            return
        }

        val originalMode = activity.window.attributes.softInputMode
        states[activity] = WindowState(originalMode, dialogCount = 1)
        activity.window.setSoftInputMode(resolveCoreStableSoftInputMode(originalMode))
    }

    @Synchronized
    fun release(activity: Activity) {
        // A release with no earlier acquire is ignored.
        val current = states[activity] ?: return
        current.dialogCount -= 1
        if (current.dialogCount > 0) return

        states.remove(activity)
        activity.window.setSoftInputMode(current.originalSoftInputMode)
    }

    @Synchronized
    fun isActive(activity: Activity): Boolean {
        return (states[activity]?.dialogCount ?: 0) > 0
    }
}
