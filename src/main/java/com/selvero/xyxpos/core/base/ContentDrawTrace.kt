/*
 * Reports when a screen's content is first drawn: once ready is true, it emits a wait event,
 * suspends on view.awaitNextDraw, then emits a drawn event and a PageTrace perf log with
 * elapsedRealtime.
 */
package com.selvero.xyxpos.core.base

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect

@Composable
fun ContentDrawTrace(
    ready: Boolean,
    name: String,
    detail: String = "",
) {
    val view = LocalView.current
    val trace = LocalFlowTrace.current
    // Keyed on name, so a new name resets the flag and can report once more, while the same name
    // reports only once.
    val reported = remember(name) { mutableStateOf(false) }

    CoreLaunchedEffect(ready, name) {
        if (!ready || reported.value) return@CoreLaunchedEffect
        trace?.event("$name.content_ready_wait_draw", detail)
        view.awaitNextDraw()
        reported.value = true
        trace?.event("$name.content_drawn", detail)
        CoreLogger.perf(
            tag = "PageTrace",
            message = "${name}_content_drawn $detail elapsedRealtimeMs=${SystemClock.elapsedRealtime()}",
        )
    }
}
