/*
 * Turns an RxJava2 Single of an HTTP response body into a suspending call that returns the body
 * text. The Single is subscribed on a scheduler backed by the coroutine IO dispatcher, and its
 * body is read and closed inside map.
 */
package com.selvero.xyxpos.core.network

import com.selvero.xyxpos.core.log.CoreLogger
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.disposables.SerialDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.ResponseBody
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * 把 RxJava2 [Single] 返回的响应文本暴露为协程返回值。
 */
suspend fun Single<ResponseBody>.awaitNetworkText(): String {
    return suspendCancellableCoroutine { continuation ->
        val disposable = SerialDisposable()
        // Cancelling the coroutine disposes the subscription; an exception thrown while disposing
        // is logged, not rethrown from the cancellation handler.
        continuation.invokeOnCancellation {
            try {
                disposable.dispose()
            } catch (error: Exception) {
                CoreLogger.w(
                    tag = "CoreNetworkQuery",
                    message = "取消网络订阅释放失败\n${error.stackTraceToString()}",
                )
            }
        }
        disposable.set(
            subscribeOn(networkQueryScheduler)
                .map { responseBody ->
                    responseBody.use(ResponseBody::string)
                }
                .subscribe(
                    { responseText ->
                        continuation.resume(responseText)
                    },
                    { error ->
                        if (continuation.isActive) {
                            // A CancellationException from the stream cancels the coroutine; any
                            // other error resumes it with whatever CoreNetworkErrorHandler.handle
                            // returns for that error.
                            if (error is CancellationException) {
                                continuation.cancel(error)
                            } else {
                                continuation.resumeWithException(
                                    CoreNetworkErrorHandler.handle(error),
                                )
                            }
                        } else if (error !is CancellationException) {
                            // Once the coroutine is no longer active, an error can't be delivered,
                            // so errors other than cancellation are only logged.
                            CoreLogger.w(
                                tag = "CoreNetworkQuery",
                                message = "网络查询取消后收到迟到异常\n${error.stackTraceToString()}",
                            )
                        }
                    },
                )
        )
    }
}

/**
 * Subscriptions run on Dispatchers.IO threads through an executor adapter.
 */
private val networkQueryScheduler: Scheduler = Schedulers.from(Dispatchers.IO.asExecutor())
