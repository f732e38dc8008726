package com.selvero.xyxpos.core.coroutine

import android.util.Log
import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal object CoreCoroutineFailures {
    /**
     * Volatile so a reporter installed on one thread is seen by coroutines reporting from other
     * threads.
     */
    @Volatile
    private var reporter: ((tag: String, message: String, throwable: Throwable) -> Unit)? = null

    fun installReporter(reporter: (tag: String, message: String, throwable: Throwable) -> Unit) {
        this.reporter = reporter
    }

    fun report(owner: String, context: CoroutineContext, failure: Throwable) {
        val message = "独立协程执行失败 owner=$owner context=$context"
        try {
            // Read once so a concurrent install cannot change the reporter between the null check
            // and the call.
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
            // Cancellation is normal shutdown, not a failure, so it is never reported.
            if (exception !is CancellationException) {
                report(owner, context, exception)
            }
        }
    }
}
