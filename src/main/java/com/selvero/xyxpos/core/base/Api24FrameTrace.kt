/*
 * Streams the per-frame rendering timings of a window into a CoreFlowTrace as one "window.frame"
 * event per frame, on API 24 and up. install registers a frame-metrics listener that runs on a
 * shared background handler thread and converts each duration to milliseconds. It returns a
 * closure that unregisters that listener.
 */
package com.selvero.xyxpos.core.base

import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.view.FrameMetrics
import android.view.Window
import androidx.annotation.RequiresApi

import com.selvero.xyxpos.core.log.CoreFlowTrace

@RequiresApi(Build.VERSION_CODES.N)
internal object Api24FrameTrace {
    /**
     * Created on the first install and shared by every window afterwards, so callbacks from all
     * windows run one at a time on this thread instead of the main thread.
     */
    private val handler: Handler by lazy {
        HandlerThread("FlowFrameLog").apply { start() }.looper.let(::Handler)
    }

    fun install(
        window: Window,
        trace: CoreFlowTrace,
    ): () -> Unit {
        // dropped is how many reports the platform skipped before this one; FIRST_DRAW_FRAME is a
        // flag rather than a duration, so it is logged raw.
        val listener = Window.OnFrameMetricsAvailableListener { _, metrics, dropped ->
            trace.event(
                "window.frame",
                "totalMs=${metricMs(metrics, FrameMetrics.TOTAL_DURATION)} " +
                    "inputMs=${metricMs(metrics, FrameMetrics.INPUT_HANDLING_DURATION)} " +
                    "animationMs=${metricMs(metrics, FrameMetrics.ANIMATION_DURATION)} " +
                    "layoutMs=${metricMs(metrics, FrameMetrics.LAYOUT_MEASURE_DURATION)} " +
                    "drawMs=${metricMs(metrics, FrameMetrics.DRAW_DURATION)} " +
                    "syncMs=${metricMs(metrics, FrameMetrics.SYNC_DURATION)} " +
                    "commandMs=${metricMs(metrics, FrameMetrics.COMMAND_ISSUE_DURATION)} " +
                    "swapMs=${metricMs(metrics, FrameMetrics.SWAP_BUFFERS_DURATION)} " +
                    "unknownDelayMs=${metricMs(metrics, FrameMetrics.UNKNOWN_DELAY_DURATION)} " +
                    "firstDraw=${metrics.getMetric(FrameMetrics.FIRST_DRAW_FRAME)} " +
                    "droppedReports=$dropped",
            )
        }
        window.addOnFrameMetricsAvailableListener(listener, handler)
        // Removal needs the same listener instance, so it is captured in the returned closure.
        return { window.removeOnFrameMetricsAvailableListener(listener) }
    }

    /**
     * Duration ids report nanoseconds, so 16_600_000 becomes 16.6.
     */
    private fun metricMs(
        metrics: FrameMetrics,
        id: Int,
    ): Double = metrics.getMetric(id) / 1_000_000.0
}
