package com.selvero.xyxpos.core.coroutine

import java.util.concurrent.CancellationException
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

suspend fun runIsolatedOperation(
    owner: () -> String,
    block: suspend CoroutineScope.() -> Unit
) {
    // Any failure other than cancellation is reported and swallowed, so the caller keeps running;
    // the owner text is built only on failure.
    try {
        coroutineScope(block)
    } catch (cancellation: CancellationException) {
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
    // A child of the explicit or scope job, so parent cancellation reaches the launch, but as a
    // supervisor its failure does not cancel the parent.
    val supervisor = SupervisorJob(context[Job] ?: coroutineContext[Job])
    val isolatedContext = coroutineContext + context
    // A caller-supplied handler wins; otherwise failures are reported under the coroutine name, or
    // "PageCoroutine".
    val hasOwnHandler = context[CoroutineExceptionHandler] != null
    val ownerContext = if (hasOwnHandler) {
        context
    } else {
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
            // Without this the supervisor stays an active child and the parent could never
            // complete.
            supervisor.complete()
        }
    }
}
