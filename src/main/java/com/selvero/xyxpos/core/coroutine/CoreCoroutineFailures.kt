/*
 * Keeps failures of independent coroutines from spreading to their parents. runIsolatedOperation
 * catches and reports a suspend block's exceptions in place. launchIsolated starts a job under its
 * own supervisor, with a handler that reports uncaught failures. Both report through
 * CoreCoroutineFailures.report, which uses the installed reporter or falls back to Logcat.
 */
package com.selvero.xyxpos.core.coroutine

import android.util.Log
import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal object CoreCoroutineFailures {
    /**
     * Volatile so that a reporter installed on one thread is seen by coroutines failing on other
     * threads; while it is null, reports go to Logcat.
     */
    @Volatile
    private var reporter: ((tag: String, message: String, throwable: Throwable) -> Unit)? = null

    fun installReporter(reporter: (tag: String, message: String, throwable: Throwable) -> Unit) {
        this.reporter = reporter
    }

    fun report(owner: String, context: CoroutineContext, failure: Throwable) {
        val message = "独立协程执行失败 owner=$owner context=$context"
        try {
            // Read once into a local so that the null check and the call use the same reporter.
            val currentReporter = reporter
            // Failures owned by the logger itself go straight to Logcat.
            if (owner == "CoreLogger" || currentReporter == null) {
                Log.e(owner, message, failure)
            } else {
                currentReporter(owner, message, failure)
            }
        } catch (loggingFailure: Exception) {
            Log.e(owner, message, failure)
            Log.e(owner, "记录协程异常失败 owner=$owner", loggingFailure)
        }
    }

    fun handler(owner: String): CoroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // Cancellation is a normal stop, not a failure, so it is not reported.
            if (exception !is CancellationException) {
                report(owner, context, exception)
            }
        }
    }
}

suspend fun runIsolatedOperation(
    owner: () -> String,
    block: suspend CoroutineScope.() -> Unit
) {
    try {
        // coroutineScope waits for the block and all of its children, so a failure in any child
        // arrives here as one exception.
        coroutineScope(block)
    } catch (cancellation: CancellationException) {
        // Rethrown so that the caller's cancellation still propagates; other Exceptions are
        // reported and swallowed, and Errors pass through.
        throw cancellation
    } catch (failure: Exception) {
        CoreCoroutineFailures.report(owner(), coroutineContext, failure)
    }
}

fun CoroutineScope.launchIsolated(
    context: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend CoroutineScope.() -> Unit
): Job {
    // The supervisor's parent is the Job in context, or else the scope's Job. Cancelling that
    // parent still cancels this launch, but a failure of the launch stops at the supervisor.
    val supervisor = SupervisorJob(context[Job] ?: coroutineContext[Job])
    val isolatedContext = coroutineContext + context
    val hasOwnHandler = context[CoroutineExceptionHandler] != null
    val ownerContext = if (hasOwnHandler) {
        context
    } else {
        // Example: a scope with CoroutineName("Cart") and an empty context gives a handler that
        // reports under owner "Cart".
        val owner = isolatedContext[CoroutineName]?.name ?: "PageCoroutine"
        context + CoreCoroutineFailures.handler(owner)
    }
    return launch(
        context = ownerContext + supervisor,
        start = start,
        block = block
    ).apply {
        // The per-launch supervisor is released once the launched job finishes.
        invokeOnCompletion {
            // Otherwise the supervisor would stay an active child and keep its parent from
            // completing.
            supervisor.complete()
        }
    }
}
