/*
 * Keeps one AutoSizeDialogHost per activity, created on the first obtain call; weak keys let the
 * entry for a collected activity drop out.
 */
package com.selvero.xyxpos.core.ui.dialog

import android.app.Activity
import java.util.WeakHashMap

internal object AutoSizeDialogHostRegistry {
    private val hosts = WeakHashMap<Activity, AutoSizeDialogHost>()

    fun obtain(activity: Activity): AutoSizeDialogHost {
        return hosts[activity] ?: AutoSizeDialogHost(activity).also { hosts[activity] = it }
    }

    fun remove(activity: Activity, host: AutoSizeDialogHost) {
        // The identity check leaves a newer host for the same activity in place.
        if (hosts[activity] === host) {
            hosts.remove(activity)
        }
    }
}
