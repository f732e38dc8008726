/*
 * Paces only requests whose Retrofit method carries CoreBasicDataRequest; every other request
 * passes straight through.
 */
package com.selvero.xyxpos.core.network

import okhttp3.Interceptor
import okhttp3.Response
import retrofit2.Invocation

/**
 * 在 OkHttp 网络层限制基础数据请求的发射节奏。
 *
 * 这里只根据 Retrofit Invocation 上的显式业务注解执行节流。
 */
class CoreBasicDataRequestInterceptor(
    private val pacer: CoreRequestStartPacer = sharedPacer,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // A request without a Retrofit Invocation tag counts as unannotated.
        val annotatedBasicDataRequest = request.tag(Invocation::class.java)
            ?.method()
            ?.isAnnotationPresent(CoreBasicDataRequest::class.java)
            ?: false

        if (annotatedBasicDataRequest) {
            // awaitTurn is given a predicate that reports whether this call has been cancelled.
            pacer.awaitTurn {
                chain.call().isCanceled()
            }
        }
        return chain.proceed(request)
    }

    private companion object {
        /**
         * All default-constructed interceptors share this one pacer, so pacing spans all of them.
         */
        val sharedPacer = CoreRequestStartPacer()
    }
}
