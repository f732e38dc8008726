/*
 * Records the status code and path of a response with the availability monitor, or marks the
 * backend unavailable on an IOException and rethrows it, so callers still see the failure.
 */
package com.selvero.xyxpos.core.network

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 记录后端可用性：请求成功时上报状态码和路径，IO 异常时标记不可用。
 */
class CoreNetworkAvailabilityInterceptor : Interceptor {
  override fun intercept(chain: Interceptor.Chain): Response {
    return try {
      chain.proceed(chain.request()).also { response ->
        CoreApiAvailabilityMonitor.markAvailable(
          httpCode = response.code,
          requestPath = chain.request().url.encodedPath
        )
      }
    } catch (error: IOException) {
      CoreApiAvailabilityMonitor.markUnavailable(error)
      throw error
    }
  }
}
