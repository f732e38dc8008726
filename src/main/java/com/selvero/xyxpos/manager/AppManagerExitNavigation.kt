/*
 * Finishes the activity, removing the whole task when it's root.
 */
package com.selvero.xyxpos.manager

import android.app.Activity

fun Activity.exitAppManager() {
    if (isTaskRoot) finishAndRemoveTask() else finish()
}
