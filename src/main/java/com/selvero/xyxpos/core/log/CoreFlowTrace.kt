/*
 * Records one business flow as numbered log lines, each tagged with the flow id, a per-trace
 * sequence number and the elapsed time, for runs started with startDiagnostic. Nested synchronous
 * stages use sync or span, overlapping work pairs beginSpan with endSpan, and suspending stages
 * use run. The current trace lives in a thread-local; run and contextElement carry it across
 * coroutine thread switches, and sync restores it afterwards. Traces made with start are not
 * diagnostic, so every recording method on them just runs its block or returns.
 */
package com.selvero.xyxpos.core.log

import android.os.Debug
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.withContext

/**
 * Cross-layer business-flow trace used by high-cost diagnostic runs.
 *
 * The active trace is kept in a thread-local that coroutines carry through
 * [contextElement] and [run].
 */
class CoreFlowTrace private constructor(
    val id: String,
    private val started: Long,
    private val diagnostic: Boolean
) {
    companion object {
        private const val ENABLED = false

        /**
         * Holds the trace for the current thread; current and sync read it.
         */
        private val active = ThreadLocal<CoreFlowTrace>()
        private val ids = AtomicLong()

        fun isEnabled(): Boolean = ENABLED

        fun start(name: String, detail: String = ""): CoreFlowTrace = create(name, detail, false)
        fun startDiagnostic(name: String, detail: String = ""): CoreFlowTrace = create(name, detail, true)

        private fun create(name: String, detail: String, diagnostic: Boolean): CoreFlowTrace {
            return CoreFlowTrace(
                id = "${System.nanoTime().toString(36)}-${ids.incrementAndGet()}",
                started = System.nanoTime(),
                diagnostic = diagnostic
            ).also { trace ->
                if (diagnostic) {
                    diagnosticOrNull("flow=${trace.id} stage=$name.click_or_start detail=$detail") {
                        trace.event("$name.click_or_start", detail)
                    }
                }
            }
        }

        fun current(): CoreFlowTrace? = active.get()

        /** Runs a synchronous stage as a span of the current diagnostic flow, if there is one. */
        fun <T> sync(stage: String, detail: String = "", block: () -> T): T {
            // Tracing happens only when this thread already has a diagnostic trace; otherwise the
            // block runs with no logging and the thread-local is left untouched.
            if (active.get()?.diagnostic != true) return block()
            val previous = active.get()
            val trace = previous ?: start(stage, detail)
            active.set(trace)
            return try {
                trace.span(stage, detail) {
                    block()
                }
            } finally {
                // Restores whatever trace was active before, even when the block throws, so a
                // stage never leaks its trace to later work on the same thread.
                active.set(previous)
            }
        }
    }

    /**
     * Shared by event sequence numbers and span ids, so both draw from one increasing order within
     * a flow.
     */
    private val sequence = AtomicLong()

    /** Whether this trace writes diagnostic events. */
    val isRecording: Boolean get() = diagnostic

    /**
     * Hand this to a coroutine builder so the launched code sees this trace through current.
     */
    fun contextElement(): ThreadContextElement<CoreFlowTrace> = active.asContextElement(this)

    fun event(stage: String, detail: String = "") {
        // Non-diagnostic traces write nothing.
        if (!diagnostic) return
        diagnosticOrNull("flow=$id stage=$stage detail=$detail") {
            writeEvent(stage, detail)
        }
    }

    private fun writeEvent(stage: String, detail: String) {
        val prefix = buildString {
            append("flow=").append(id)
            append(" seq=").append(sequence.incrementAndGet())
            append(" elapsedMs=").append((System.nanoTime() - started) / 1_000_000)
            append(" uptimeNs=").append(SystemClock.elapsedRealtimeNanos())
            append(" tid=").append(android.os.Process.myTid())
            append(" ")
        }
        val body = "thread=${Thread.currentThread().name} stage=$stage $detail"
        // Long bodies are split into numbered parts; a 1300-character body gives parts of 600, 600
        // and 100, with last=true only on the third.
        val chunkSize = 600
        var index = 0
        var part = 0
        while (index < body.length) {
            var endExclusive = (index + chunkSize).coerceAtMost(body.length)
            // Do not split a surrogate pair across two parts.
            if (endExclusive < body.length &&
                body[endExclusive - 1].isHighSurrogate()
            ) {
                // If character 599 of a chunk is a high surrogate, the chunk ends at 599 and the
                // pair starts the next part.
                endExclusive -= 1
            }
            part += 1
            val isLast = endExclusive == body.length
            val line = "$prefix part=$part last=$isLast ${body.substring(index, endExclusive)}"
            if (diagnostic) {
                CoreLogger.i("FlowTrace", line)
            } else {
                CoreLogger.perf("FlowTrace", line)
            }
            // Each pass moves forward by at least 599 characters, so the loop ends.
            index = endExclusive
        }
    }

    fun <T> span(stage: String, detail: String = "", block: () -> T): T {
        if (!diagnostic) return block()
        val fingerprint = "flow=$id stage=$stage detail=$detail"
        val timing = diagnosticOrNull(fingerprint) { beginSpan(stage, detail) }
        // Kept so the finally block can report the exception's simple class name instead of ok.
        var failure: Throwable? = null
        try {
            return block()
        } catch (error: Throwable) {
            failure = error
            // The block's exception is always rethrown; tracing only observes it.
            throw error
        } finally {
            diagnosticOrNull(fingerprint) {
                val result = failure?.javaClass?.simpleName ?: "ok"
                // A null timing means beginSpan produced nothing, so an end_without_timing event
                // is written with no durations.
                if (timing != null) {
                    endSpan(timing, result)
                } else {
                    event("$stage.end_without_timing", "result=$result $detail")
                }
            }
            failure?.let { error ->
                diagnosticOrNull("$fingerprint businessFailure=${error.stackTraceToString()}") {
                    // Logs the failure with its stack trace after the span end line.
                    CoreLogger.e("FlowTrace", fingerprint, error)
                }
            }
        }
    }

    /**
     * Begins a span that may overlap other spans, unlike [span], which assumes
     * synchronous nesting. Pair with [endSpan].
     */
    fun beginSpan(stage: String, detail: String = ""): Timing {
        if (!diagnostic) {
            // Placeholder with spanId -1 and tid -1; endSpan ignores it on this same
            // non-diagnostic trace.
            return Timing(
                spanId = -1L,
                stage = stage,
                startNs = System.nanoTime(),
                cpuNs = -1L,
                tid = -1,
                beginLogNs = 0L
            )
        }
        val spanId = sequence.incrementAndGet()
        val beginStartedAt = System.nanoTime()
        event("$stage.begin", "span=$spanId $detail")
        // Measures how long writing the begin event took; startNs is read afterwards, so this cost
        // stays out of costMs and is reported as beginLogMs.
        val beginLogNs = System.nanoTime() - beginStartedAt
        return diagnosticOrNull("flow=$id stage=$stage.begin_span detail=$detail") {
            val cpuNs = Debug.threadCpuTimeNanos()
            Timing(
                spanId = spanId,
                stage = stage,
                startNs = System.nanoTime(),
                cpuNs = cpuNs,
                tid = android.os.Process.myTid(),
                beginLogNs = beginLogNs
            )
        } ?: Timing(
            spanId = spanId,
            stage = stage,
            startNs = System.nanoTime(),
            cpuNs = -1L,
            tid = -1,
            beginLogNs = beginLogNs
        )
    }

    fun endSpan(timing: Timing, result: String = "ok") {
        if (!diagnostic) return
        diagnosticOrNull(
            "flow=$id stage=${timing.stage}.end_span result=$result span=${timing.spanId}"
        ) {
            val wallNs = System.nanoTime() - timing.startNs
            // Thread CPU time is only comparable when the span ends on the thread that began it.
            val sameThread = timing.tid >= 0 && timing.tid == android.os.Process.myTid()
            // Example: a span with 10 ms wall time and 4 ms of thread CPU time gives cpuMs 4.0 and
            // nonCpuMs 6.0.
            val cpuNs = if (sameThread) Debug.threadCpuTimeNanos() - timing.cpuNs else -1L
            val cpuMs = if (sameThread) cpuNs / 1_000_000.0 else -1.0
            val nonCpuMs = if (sameThread) {
                (wallNs - cpuNs).coerceAtLeast(0L) / 1_000_000.0
            } else {
                -1.0
            }
            event(
                "${timing.stage}.end",
                "span=${timing.spanId} result=$result costMs=${wallNs / 1_000_000.0} " +
                    "cpuMs=$cpuMs nonCpuMs=$nonCpuMs beginLogMs=${timing.beginLogNs / 1_000_000.0} " +
                    "sameThread=$sameThread"
            )
        }
    }

    /** Start state of a span opened by [beginSpan]. */
    class Timing(
        internal val spanId: Long,
        internal val stage: String,
        internal val startNs: Long,
        internal val cpuNs: Long,
        internal val tid: Int,
        internal val beginLogNs: Long,
    )

    /**
     * Unlike span, the block may suspend and resume on other threads; the context element keeps
     * this trace in the thread-local on whichever thread runs it.
     */
    suspend fun <T> run(stage: String, block: suspend () -> T): T {
        if (!diagnostic) return block()
        return withContext(active.asContextElement(this)) {
            val started = System.nanoTime()
            diagnosticOrNull("flow=$id stage=$stage.begin") {
                event("$stage.begin")
            }
            try {
                block().also {
                    diagnosticOrNull("flow=$id stage=$stage.end result=ok") {
                        // costMs here is whole milliseconds, unlike the fractional values from
                        // endSpan.
                        event("$stage.end", "result=ok costMs=${(System.nanoTime() - started) / 1_000_000}")
                    }
                }
            } catch (error: Throwable) {
                diagnosticOrNull("flow=$id stage=$stage.end businessFailure=${error.stackTraceToString()}") {
                    event(
                        "$stage.end",
                        "result=${error.javaClass.simpleName} costMs=${(System.nanoTime() - started) / 1_000_000}"
                    )
                }
                // The error is logged in a second step, after the end event.
                diagnosticOrNull("flow=$id stage=$stage businessFailure=${error.stackTraceToString()}") {
                    CoreLogger.e("FlowTrace", "flow=$id stage=$stage", error)
                }
                throw error
            }
        }
    }
}
