/*
 * Connects a Drawable's callbacks to Compose state, so each invalidation bumps drawVersion and
 * readers recompose. Animation frames run on one shared main-thread Handler, with the drawable as
 * the message token. replace detaches the old drawable and applies the stored started flag to the
 * new one.
 */
package com.selvero.xyxpos.core.ui.image

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class GlideDrawableDrawingState : Drawable.Callback {
    companion object {
        private val handler = Handler(Looper.getMainLooper())
    }

    private var started = false

    var drawable: Drawable? by mutableStateOf(null)
        private set

    var drawVersion by mutableIntStateOf(0)
        private set

    fun replace(next: Drawable?) {
        if (drawable === next) return
        drawable?.let { current ->
            (current as? Animatable)?.stop()
            current.callback = null
            // Messages posted for the old drawable through scheduleDrawable carry it as the token,
            // so this drops its pending frames.
            handler.removeCallbacksAndMessages(current)
        }
        drawable = next
        next?.callback = this
        // A drawable swapped in while started becomes visible and begins animating at once.
        setStarted(started)
    }

    fun setStarted(value: Boolean) {
        started = value
        drawable?.setVisible(value, false)
        (drawable as? Animatable)?.let { animated ->
            if (value) animated.start() else animated.stop()
        }
    }

    override fun invalidateDrawable(who: Drawable) {
        // Only the change matters, not the count itself.
        drawVersion++
    }

    override fun scheduleDrawable(who: Drawable, what: Runnable, time: Long) {
        handler.postAtTime(what, who, time)
    }

    override fun unscheduleDrawable(who: Drawable, what: Runnable) {
        handler.removeCallbacks(what, who)
    }
}
